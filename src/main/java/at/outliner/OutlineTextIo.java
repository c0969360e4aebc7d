/*
 * Writes an outline's entries as tab-indented plain text and reads such text back into entries.
 * Nesting depth maps to the count of leading tabs. Notes are converted from HTML and written one
 * level deeper than their entry. Reading turns every line, note lines included, into a separate
 * entry.
 */
package at.outliner;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.onegravity.rteditor.converter.ConverterHtmlToText;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class OutlineTextIo {
	Context context;
	// for notifications
	private NotificationManager notificationManager = null;
	private NotificationCompat.Builder notificationBuilder = null;
	private Notification notification = null;
	private PendingIntent pendingIntent = null;

	private SharedPreferences preferences;


	/**
	 * Read once in the constructor from the "dropboxConflictResolution" preference, with
	 * "overwrite" as the default.
	 */
	private String conflictResolution;


	OutlineTextIo(Context context){
		this.context = context;

		// notification manager
		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		conflictResolution = preferences
				.getString("dropboxConflictResolution", "overwrite");
	}


	public boolean writeOutline(long outlineId, OutputStream targetStream,
			String encoding, boolean updateNotification, ArrayList activityItems) throws IOException {

		// A null list returns false without wrapping or closing targetStream. In every other case
		// the stream is closed when the method ends.
		if (activityItems == null)
			return false;

		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
				targetStream, Charset.forName(encoding)), 8192);

		try {
			for (int ci = 0; ci < activityItems.size(); ci++) {
				ActivityItem activityItem = (ActivityItem) activityItems
						.get(ci);

				String indentStr = "";
				StringBuffer line = new StringBuffer("");
				// Adds intentionPos - 1 tabs. For example, position 1 gets none and position 3
				// gets "\t\t". Positions of 0 or less also get none.
				for (int i = 2; i <= activityItem.getIntentionPos(); i++) {
					line.append("\t");
					indentStr += "\t";
				}

				if (activityItem.getActivityName() != null)
					line.append(activityItem.getActivityName());
				// A null name still produces an empty line, so each item uses at least one line of
				// output.
				line.append("\n");
				bw.write(line.toString());

				if (activityItem.getActivityNote() != null
						&& (activityItem.getActivityNote().length() > 0)) {
					// The note's HTML is turned into plain text. StringTokenizer skips empty
					// tokens, so blank lines inside the note are dropped and each remaining line
					// gets the entry's indent plus one tab.
					String parsedNote = ConverterHtmlToText
							.convert(activityItem.getActivityNote());
					line = new StringBuffer();
					String noteIndentStr = indentStr + "\t";
					StringTokenizer strTokenizer = new StringTokenizer(parsedNote,
							"\n");
					while (strTokenizer.hasMoreTokens()) {
						line.append(noteIndentStr);
						line.append(strTokenizer.nextToken());
						line.append("\n");
					}
					bw.write(line.toString());
				}
			}
			bw.flush();
		} finally {
			// Closing the writer also closes targetStream, including when a write throws.
			bw.close();
		}

		return true;
	}

	public ArrayList readOutline(long outlineId, OutlineSettings parent,
			InputStream sourceStream, String encoding,
			boolean updateNotification, ArrayList activityItems) throws IOException {

		// New entries are appended to the given list, so passing a filled list adds to it rather
		// than replacing it.
		if (activityItems == null)
			activityItems = new ArrayList();

		BufferedReader reader = new BufferedReader(new InputStreamReader(
				sourceStream, Charset.forName(encoding)), 8192);
		String line;
		int indent = 0;

		try {
			while ((line = reader.readLine()) != null) {
				// Each line gets a fresh entry with a negative row id, so the results are treated
				// as unsaved when later converted with toContentValues.
				ActivityItem activityItem = new ActivityItem("");
				activityItem.setOutlineId(outlineId);
				activityItem.setCollapsed(true);

				// leading tabs define the indentation level
				indent = 1;
				for (int i = 0; i < line.length(); i++) {
					if (line.substring(i, i + 1).equals("\t"))
						indent++;
					else
						break;
				}
				activityItem.setIntentionPos(indent);
				indent--;

				// An empty line yields an entry at position 1 with an empty name.
				activityItem.setActivityName(line.substring(indent));
				activityItems.add(activityItem);

			}
		} finally {
			// Closing the reader also closes sourceStream.
			reader.close();
		}

		return activityItems;
	}

}
