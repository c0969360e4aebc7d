/*
 * Converts an outline and its activities to and from HJT text and keeps that text in step with the
 * local database for sync types whose names start with "treepad". exportTreepad writes a header
 * node and then one node per activity. parseTreepad reads the same layout back and keeps the
 * header and each node's extra lines, so a later export can write them again. exportSync and
 * importSync choose the path from the outline's sync type, copy the result to or from Dropbox or a
 * document tree, and store lastSyncDt and syncInfo through TreepadDatabase. Preferences read in
 * the constructor apply to every later call on the instance.
 */
package at.outliner;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import app.util.AppUtil;
import app.util.DocumentFileHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Several error paths cast the context to Activity to show toasts, so the sync and import calls
 * that can report errors need an Activity context.
 */
public class TreepadSync {
	Context context;
	/**
	 * Fetched once in the constructor. importSync cancels and posts this outline's notification
	 * through it, using the outline id as the notification id.
	 */
	private NotificationManager notificationManager = null;
	/**
	 * This field and the two below are rebuilt for each download notification in importSync and
	 * carry nothing between calls.
	 */
	private NotificationCompat.Builder notificationBuilder = null;
	private Notification notification = null;
	private PendingIntent pendingIntent = null;
	private SharedPreferences prefs;
	/**
	 * Read once, with "overwrite" as the default, and passed unchanged to every Dropbox upload, so
	 * a changed preference only takes effect on a new instance.
	 */
	private String conflictResolution;
	/**
	 * When true, "treepadUsb" outlines are also copied to and from the document tree whose URI is
	 * stored under "documentsDirectoryUri".
	 */
	private boolean useDocumentsDirectory;

	TreepadSync(Context context) {
		this.context = context;
		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		conflictResolution = prefs
				.getString("dropboxConflictResolution", "overwrite");
		useDocumentsDirectory = prefs.getBoolean("useDocumentsDirectory", false);
	}

	/**
	 * Folder for the "treepadDropBox" copy. exportSync and importSync also build the default path
	 * from the same folder and the trimmed outline name, so all three must change together.
	 */
	public static String getSyncDirectory(Context context) {
		return AppUtil.getWritableStorageDirectory(context)
				.getAbsolutePath() + "/outliner/sync/treepad";
	}

	/**
	 * Writes the outline as HJT to out and closes the writer, which also closes out. Returns
	 * false, writing nothing, when activities is null; otherwise it returns true or throws on an
	 * I/O error.
	 */
	public boolean exportTreepad(long outlineId, OutputStream out,
			String charSet, boolean keepSyncInfo,
			ArrayList activities) throws IOException {
		SimpleDateFormat treepadSdfUtcInput = new SimpleDateFormat(
				"dd MMM yyyy HH:mm", Locale.US);

		// With the 2.x preference set, the finished flag ("chk=1") is left out of every node.
		boolean exportTpd2x = prefs.getBoolean("exportTreepad2x", false);
		// A null charSet falls back to the stored preference, with ISO-8859-1 as the default.
		// Charset.forName throws for a name it does not know.
		if (charSet == null) {
			charSet = new String(prefs.getString("treepadCharSets",
					"ISO-8859-1"));
		}

		// The database is opened here only to read the outline's name, note and saved header.
		TreepadDatabase mDbHelper = new TreepadDatabase(context);
		mDbHelper.openDatabase();
		OutlineSettings outline = mDbHelper.getOutline(outlineId);

		if (activities == null) {
			return false;
		}

		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out,
				Charset.forName(charSet)), 8192);

		// The saved header is written as is. parseTreepad stores it with a newline after every
		// line, including the end marker, so no separator is needed before the first activity.
		if (keepSyncInfo && outline.getLastSyncInfo1() != null
				&& outline.getLastSyncInfo1().startsWith("<Tree")) {
			bw.write(outline.getLastSyncInfo1());
		} else {
			bw.write("<Treepad version 3.0>\n");
			bw.write("dt=Text\n");
			bw.write("<node>\n");
			bw.write(outline.getOutlineName() + "\n");
			bw.write("0\n");
			bw.write(outline.getOutlineNote() + "\n");
			bw.write("<end node> 5P9i0s8y19Z\n");
		}

		ActivityItem activity;
		// Each node is written as: an optional chk=1, one extra line (the saved color field or
		// "dt=Text"), "<node>", the name, the depth, the note if it has text, and the end marker.
		// Example: an unfinished "Buy milk" at depth 2 with no note and no saved field gives
		// dt=Text, <node>, Buy milk, 2, end marker.
		for (int i = 0; i < activities.size(); i++) {
			activity = (ActivityItem) activities.get(i);
			if (activity.isFinished() && !exportTpd2x) {
				bw.write("chk=1\n");
			}
			// getColor holds the lines that came before "<node>" on import, apart from chk=1
			// lines, with trailing newlines stripped. Writing it back restores those lines in
			// their order.
			if (keepSyncInfo && activity.getColor() != null) {
				bw.write(activity.getColor() + "\n");
			} else {
				bw.write("dt=Text\n");
			}
			bw.write("<node>\n");
			bw.write(activity.getActivityName() + "\n");
			bw.write(activity.getIntentionPos() + "\n");
			// An empty or null note writes no line at all, and parseTreepad then reads an empty
			// note.
			if (activity.getActivityNote() != null
					&& activity.getActivityNote().length() > 0) {
				bw.write(activity.getActivityNote() + "\n");
			}
			bw.write("<end node> 5P9i0s8y19Z\n");
		}
		bw.flush();
		bw.close();
		return true;
	}

	/**
	 * Creates or truncates the file at filepath and then delegates. The finally closes the stream
	 * even when the export returns false early or throws.
	 */
	public boolean exportToFile(long outlineId, String filepath,
			String charSet, boolean keepSyncInfo, ArrayList activities)
			throws IOException {

		File file = new File(filepath);
		FileOutputStream out = new FileOutputStream(file);
		try {
			return exportTreepad(outlineId, out, charSet,
					keepSyncInfo, activities);
		} finally {
			out.close();
		}
	}

	/**
	 * Writes the outline's sync file and passes it on. Returns true when there is nothing to do
	 * (the package check fails or the type is not "treepad…"), and false only when the write
	 * fails. A failed Dropbox upload still returns true but marks syncInfo so the next export or
	 * import retries it.
	 */
	public boolean exportSync(long outlineId, ArrayList activities) {

		if (!AppUtil.verifyPackage("at.ff.outliner", context, false)) {
			return true;
		}
		String filepath;
		TreepadDatabase mDbHelper = new TreepadDatabase(context);
		mDbHelper.openDatabase();
		OutlineSettings outline = mDbHelper.getOutline(outlineId);
		if (!outline.getSyncType().matches(new String("treepad.*"))) {
			return true;
		}

		try {
			String syncDirectory = getSyncDirectory(context);
			// By default, and also for "treepadDropBox", the path is the trimmed outline name plus
			// ".hjt" in the sync folder. Types ending in "File" use the path stored in syncInfo
			// instead.
			String internalSyncHjtFile = AppUtil.getWritableStorageDirectory(
					context).getAbsolutePath()
					+ "/outliner/sync/treepad/"
					+ outline.getOutlineName().trim() + ".hjt";
			filepath = internalSyncHjtFile;

			if (outline.getSyncType().equals(new String("treepadDropBox"))) {
				filepath = syncDirectory + "/"
						+ outline.getOutlineName().trim() + ".hjt";
			}

			// For these types syncInfo holds a file path, not a revision id.
			if (outline.getSyncType().matches(new String(".*File"))) {
				filepath = outline.getSyncInfo();
			}

			boolean exportSuccessful = exportToFile(outlineId, filepath, null,
					true, activities);
			if (!exportSuccessful) {
				return false;
			}
			String oldRevision = outline.getLastSyncInfo1();

			// The document-tree copy is best effort. Its result is only logged, and the local file
			// still sets the sync date below.
			if (useDocumentsDirectory
					&& outline.getSyncType().equals(new String("treepadUsb"))) {
				String treeUriStr = prefs.getString("documentsDirectoryUri",
						null);
				Uri treeUri = Uri.parse(treeUriStr);
				DocumentFileHelper documentPackage = new DocumentFileHelper(
						context, treeUri);
				boolean copySuccess = documentPackage.copyFileToDocument(
						new File(filepath), "outliner/sync/treepad/",
						outline.getOutlineName().trim() + ".hjt");
				if (copySuccess) {
					Log.i("outliner.SyncTreepad",
							"exportSync(), export to DocumentsDirectory successful");
				} else {
					Log.e("outliner.SyncTreepad",
							"exportSync(), export to DocumentsDirectory failed");
				}
			}
			// importSync compares this date with the file time to skip an unchanged file.
			// ".*File" types store epoch zero instead, so the next import reads the file again.
			File newFile = new File(filepath);
			Date newLastSyncDt = new Date(newFile.lastModified());
			if (outline.getSyncType().matches(new String(".*File"))) {
				// file sync types reset the sync date
				newLastSyncDt = new Date(0);
			}
			outline.setLastSyncDt(newLastSyncDt);

			Log.i("outliner.SyncTreepad", "export sync: exporting to card successful "
					+ newLastSyncDt + " " + filepath);

			if (outline.getSyncType() != null
					&& outline.getSyncType().equals(
							new String("treepadDropBox"))) {
				// check if we have a failed last upload
				if (outline.getSyncInfo() != null
						&& (outline.getSyncInfo().endsWith("-failed"))) {
					Log.i("outliner.SyncTreepad",
							"export sync: " + outline.getSyncType() + " - "
									+ filepath + " try to upload failed last upload "
									+ outline.getSyncInfo());
					outline.setSyncInfo(outline.getSyncInfo()
							.substring(
									0,
									outline.getSyncInfo()
											.length()
											- new String("-failed").length()));
				}

				// upload to DropBox
				AppUtil.showNotification(context, "NOTIFICATION_CHANNEL_ID_SYNC", (int) outline.getOutlineId(), 
						context.getString(R.string.dropBoxUpload),
						context.getString(R.string.dropBoxUpload), true, false, -1);
				// A non-null result is stored as the new revision id; null is treated as failure.
				String newRevisionId = AppUtil.uploadToDropbox(context,
						"at.ff.outliner", "treepad", null, newFile,
						outline.getSyncInfo(), conflictResolution);
				if (newRevisionId != null) {
					Log.i("outliner.SyncTreepad",
							"export sync: upload to Dropbox successfull "
									+ newRevisionId + " " + filepath);
					outline.setSyncInfo(newRevisionId);
					AppUtil.showNotification(context, "NOTIFICATION_CHANNEL_ID_SYNC", (int) outline.getOutlineId(), 
							context.getString(R.string.dropBoxUploadSuccessful),
							context.getString(R.string.dropBoxUploadSuccessful), true, true, -1);
				} else {
					// On failure the previous id is kept and "-failed" is appended once. A null
					// syncInfo stays null, so a failed first upload leaves no retry mark.
					if (outline.getSyncInfo() != null
							&& !outline.getSyncInfo().endsWith("-failed")) {
						outline.setSyncInfo(outline.getSyncInfo() + "-failed");
					}
					Log.i("outliner.SyncTreepad",
							"export sync: upload to Dropbox failed "
									+ outline.getSyncInfo() + " " + filepath);
					AppUtil.showNotification(context, "NOTIFICATION_CHANNEL_ID_ERROR", (int) outline.getOutlineId(), 
							context.getString(R.string.dropBoxUploadFailedShort),
							"Outliner: " + context.getString(R.string.dropBoxUploadFailedShort), true, false, (int) outline.getOutlineId());
					// Posting to the main looper lets the toast appear even when exportSync runs
					// on a background thread.
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context,
									context.getString(R.string.dropBoxUploadFailed),
									Toast.LENGTH_LONG).show();
							Toast.makeText(context,
									context.getString(R.string.dropBoxUploadFailed),
									Toast.LENGTH_LONG).show();
						}
					}, 0);
				}
			}
			// Saves the sync date and syncInfo in one update. When an IOException is caught below,
			// the outline row keeps its old values.
			mDbHelper.updateOutline(outline);
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("outliner.SyncTreepad", "export sync: IOException");
			((Activity) context).runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(context,
							"export sync failed, IOException \n"
							+ "Please check if your SD-card is available. \n"
							+ "Change something and save again to force an export.", Toast.LENGTH_LONG)
							.show();
					Toast.makeText(context,
							"export sync failed, IOException \n"
							+ "Please check if your SD-card is available. \n"
							+ "Change something and save again to force an export.", Toast.LENGTH_LONG)
							.show();
					Toast.makeText(context,
							"export sync failed, IOException \n"
							+ "Please check if your SD-card is available. \n"
							+ "Change something and save again to force an export.", Toast.LENGTH_LONG)
							.show();
				}
			});
			return false;
		}
		return true;
	}

	/**
	 * Reads HJT text into ActivityItems, appends them to activities (a new list when null) and
	 * returns it. Returns null when the first line lacks "<Tree". Every node after the header
	 * becomes one item, in file order. The reader, and with it in, is closed on both return paths.
	 */
	public ArrayList parseTreepad(long outlineId, OutlineSettings outline,
			InputStream in, String charSet, boolean keepSyncInfo,
			ArrayList activities) throws IOException {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		SimpleDateFormat treepadSdfUtcInput = new SimpleDateFormat(
				"dd MMM yyyy HH:mm", Locale.US);
		treepadSdfUtcInput.setTimeZone(TimeZone.getTimeZone("UTC"));
		StringBuffer node = new StringBuffer("");
		StringBuffer item = new StringBuffer("");
		// preSyncInfo first aliases node to collect the header. It is then replaced by a fresh
		// buffer that collects each node's extra lines.
		StringBuffer preSyncInfo = node;

		int intentionPos;

		if (charSet == null) {
			charSet = new String(prefs.getString("treepadCharSets",
					"ISO-8859-1"));
		}

		if (activities == null) {
			activities = new ArrayList();
		}
		BufferedReader br = new BufferedReader(new InputStreamReader(in,
				Charset.forName(charSet)), 8192);
		// An empty stream skips the header check. It stores an empty header when asked and returns
		// the list unchanged.
		String line = br.readLine();
		// first node with program data
		if (line != null) {
			// The only check is whether "<Tree" appears anywhere on the first line.
			if (line.indexOf("<Tree") < 0) {
				((Activity) context).runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(context,
								"import HJT failed, File is not a Treepad file.",
								Toast.LENGTH_LONG).show();
						Toast.makeText(context,
								"import HJT failed, File is not a Treepad file.",
								Toast.LENGTH_LONG).show();
						Toast.makeText(context,
								"import HJT failed, File is not a Treepad file.",
								Toast.LENGTH_LONG).show();
					}
				});
				Log.e("outliner.SyncTreepad",
						"import HJT failed, File is not a Treepad file.");
				br.close();
				return null;
			}
			preSyncInfo.append(line);
			preSyncInfo.append("\n");
		}
		// The header runs up to and including the first line that contains the end marker. So the
		// root node's name and note go into lastSyncInfo1, not into an activity.
		while ((line = br.readLine()) != null) {
			if (line.indexOf("<end node> 5P9i0s8y19Z") >= 0) {
				preSyncInfo.append(line);
				preSyncInfo.append("\n");
				break;
			}
			preSyncInfo.append(line);
			preSyncInfo.append("\n");
		}
		if (keepSyncInfo && outline != null) {
			outline.setLastSyncInfo1(preSyncInfo.toString());
		}
		preSyncInfo = new StringBuffer("");
		ActivityItem activity = new ActivityItem("");
		activity.setOutlineId(outlineId);
		// imported nodes start collapsed
		activity.setCollapsed(true);
		// After the header, a line containing "chk=1" marks the pending item finished, a "<node>"
		// line starts its body, and any other line is kept as one of its extra lines.
		while ((line = br.readLine()) != null) {
			if (line.indexOf("chk=1") >= 0) {
				activity.setFinished(true);
			} else if (line.indexOf("<node>") >= 0) {
				// The two lines after "<node>" are the name and the depth. A depth that is not an
				// integer leaves the depth the new item already had.
				if ((line = br.readLine()) != null) {
					activity.setActivityName(line);
				}
				if ((line = br.readLine()) != null) {
					try {
						intentionPos = Integer.parseInt(line);
						activity.setIntentionPos(intentionPos);
					} catch (NumberFormatException e) {
					}
				}
				// Every line up to the end marker is part of the note, with trailing newlines
				// stripped, so note lines "a" and "b" become "a\nb". A node with no end marker
				// before the end of input is never added.
				while ((line = br.readLine()) != null) {
					if (line.indexOf("<end node> 5P9i0s8y19Z") >= 0) {
						if (keepSyncInfo) {
							// The extra lines are kept as the color field only when keepSyncInfo
							// is set. exportTreepad writes them back in place of "dt=Text".
							activity.setColor(preSyncInfo.toString().replaceAll("[\\n]+$", ""));
						}
						activity.setActivityNote(item.toString()
								.replaceAll("[\\n]+$", ""));
						// After the item is stored, a new one starts with the same outline id and
						// collapsed flag, so no chk=1 flag or extra line carries over to the next
						// node.
						activities.add(activity);
						activity = new ActivityItem("");
						activity.setOutlineId(outlineId);
						activity.setCollapsed(true);
						preSyncInfo = new StringBuffer("");
						item = new StringBuffer("");
						break;
					} else {
						item.append(line);
						item.append("\n");
					}
				}
			} else {
				preSyncInfo.append(line);
				preSyncInfo.append("\n");
			}
		}
		br.close();
		return activities;
	}

	/**
	 * Opens the file and passes the stream to parseTreepad. If the file is missing, empty, or
	 * cannot be checked or opened, it shows toasts on the UI thread and returns null, the same
	 * value parseTreepad gives for non-HJT input.
	 */
	public ArrayList importFromFile(long outlineId, OutlineSettings outline,
			String filepath, String charSet, boolean keepSyncInfo,
			ArrayList activities) throws IOException {
		FileInputStream in;
		try {
			File file = new File(filepath);
			if (!file.exists() || file.length() == 0) {
				((Activity) context).runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(context,
								"import HJT failed, File does not exist or is empty.",
								Toast.LENGTH_LONG).show();
						Toast.makeText(context,
								"import HJT failed, File does not exist or is empty.",
								Toast.LENGTH_LONG).show();
						Toast.makeText(context,
								"import HJT failed, File does not exist or is empty.",
								Toast.LENGTH_LONG).show();
					}
				});
				Log.e("outliner.SyncTreepad", "import HJT failed, File does not exist or is empty. " + filepath);
				return null;
			}
			in = new FileInputStream(filepath);
		} catch (Exception e) {
			e.printStackTrace();
			((Activity) context).runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(context,
							"import HJT failed, IOException \n"
									+ "Please check if your SD-card is available.",
							Toast.LENGTH_LONG).show();
					Toast.makeText(context,
							"import HJT failed, IOException \n"
									+ "Please check if your SD-card is available.",
							Toast.LENGTH_LONG).show();
					Toast.makeText(context,
							"import HJT failed, IOException \n"
									+ "Please check if your SD-card is available.",
							Toast.LENGTH_LONG).show();
				}
			});
			Log.e("outliner.SyncTreepad",
					"import HJT failed, IOException. " + filepath);
			return null;
		}
		return parseTreepad(outlineId, outline, in, charSet,
				keepSyncInfo, activities);
	}

	/**
	 * Brings the outline up to date from its sync file and returns true only when the activities
	 * were replaced. The steps run in this order: choose the path, for "treepadDropBox" retry a
	 * failed upload and then download, for "treepadUsb" with a document tree copy the file in,
	 * then compare the file time with lastSyncDt and import.
	 */
	public boolean importSync(long outlineId) {
		String filepath;
		ArrayList activities;

		if (!AppUtil.verifyPackage("at.ff.outliner", context, false)) {
			return false;
		}
		TreepadDatabase mDbHelper = new TreepadDatabase(context);
		mDbHelper.openDatabase();
		OutlineSettings outline = mDbHelper.getOutline(outlineId);
		if (!outline.getSyncType().matches(new String("treepad.*"))) {
			return false;
		}

		try {
			String internalSyncHjtFile = AppUtil.getWritableStorageDirectory(
					context).getAbsolutePath()
					+ "/outliner/sync/treepad/"
					+ outline.getOutlineName().trim() + ".hjt";
			filepath = internalSyncHjtFile;
			// This is the revision before the call. It decides whether a download counts as new
			// and whether the first-sync guard applies.
			String lastRevisionId = outline.getSyncInfo();

			if (outline.getSyncType().equals(new String("treepadDropBox"))) {

				filepath = getSyncDirectory(context) + "/"
						+ outline.getOutlineName().trim() + ".hjt";

			}
			if (outline.getSyncType().matches(new String(".*File"))) {
				filepath = outline.getSyncInfo();
			}
			File file = new File(filepath);

			if (outline.getSyncType().equals(new String("treepadDropBox"))) {
				String newRevisionId = null;
				// check if we have a failed last upload
				if (outline.getSyncInfo() != null
						&& (outline.getSyncInfo().endsWith("-failed"))) {
					Log.i("outliner.SyncTreepad", "import sync: " + outline.getSyncType() + " - " + filepath
							+ " try to upload failed last upload " + outline.getSyncInfo());
					newRevisionId = AppUtil.uploadToDropbox(context,
							"at.ff.outliner", "treepad", null, file,
							outline.getSyncInfo()
									.substring(
											0,
											outline.getSyncInfo()
													.length()
													- new String("-failed").length()),
							conflictResolution);
					if (newRevisionId != null) {
						outline.setSyncInfo(newRevisionId);
						mDbHelper.updateOutline(outline);
						Log.i("outliner.SyncTreepad", "import sync: " + outline.getSyncType() + " - " + filepath
								+ " upload of failed last upload successful " + outline.getSyncInfo());
					}
				}

				// download from DropBox
				notificationManager.cancel((int)outline.getOutlineId());
				newRevisionId = AppUtil.downloadFromDropbox(context,
						"at.ff.outliner", "treepad", file, outline.getSyncInfo());
				// First sync: there is no stored revision and the download failed with a message
				// containing "not_found". The local activities are exported, which uploads them,
				// and then downloaded again. Setting lastRevisionId to "-1" makes the new id count
				// as a change and keeps the first-sync guard below from blocking the import.
				if (newRevisionId == null
						&& lastRevisionId == null
						&& AppUtil.getDropboxException() != null
						&& AppUtil.getDropboxException().getMessage()
								.contains("not_found")) {
					// we do first sync but dropbox file is not found
					// --> export file to dropbox
					Log.i("outliner.SyncTreepad", "first import sync, upload to Dropbox: " + outline.getSyncType()
							+ " - " + outlineId);
					activities = mDbHelper.fetchActivities(outlineId, "rowPos");
					boolean exportSuccessful = exportSync(outlineId, activities);
					if (exportSuccessful) {
						// download again from dropbox
						newRevisionId = AppUtil.downloadFromDropbox(context,
								"at.ff.outliner", "treepad", file, outline.getSyncInfo());
						lastRevisionId = "-1";
					}
				}
				// Equal revision ids mean nothing changed, so the method returns false without
				// importing.
				if (newRevisionId != null) {
					// When lastRevisionId is null (a first sync whose download worked), no success
					// notification is shown, but the id is still stored below.
					if (lastRevisionId != null) {
						if (newRevisionId.equals(lastRevisionId)) {
							return false;
						}
						Log.i("outliner.SyncTreepad", "import sync: " + outline.getSyncType() + " - " + filepath
							+ " download new revision from Dropbox successful " + newRevisionId);
						notificationBuilder = new NotificationCompat.Builder(context,
								"NOTIFICATION_CHANNEL_ID_SYNC");
						pendingIntent = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
						notification = notificationBuilder
								.setContentIntent(pendingIntent)
								.setSmallIcon(R.drawable.ic_format_list_bulleted_white_24dp)
								.setTicker(
										context.getString(R.string.dropBoxDownloadSuccessful))
								.setContentTitle(
										context.getString(R.string.dropBoxDownloadSuccessful))
								.setAutoCancel(true)
								.setContentText(
										context.getString(R.string.dropBoxDownloadSuccessful))
								.build();
						notificationManager.notify((int)outline.getOutlineId(), notification);
			            // The Handler is created inside runOnUiThread, so it uses the UI looper
			            // and removes the success notification after 2000 ms.
			            final int notificationId = (int) outline.getOutlineId();
						((Activity) context).runOnUiThread(new Runnable() {
							public void run() {
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										notificationManager.cancel(notificationId);
									}
								},2000);
							}
						});
						
					}
					// This only changes the in-memory outline. It reaches the database only if the
					// import below replaces the activities.
					outline.setSyncInfo(newRevisionId);
				} else {
					// For a failed download, the error notification opens ActivityList for this
					// outline. The outline id is the request code, so each outline keeps its own
					// PendingIntent.
					notificationBuilder = new NotificationCompat.Builder(context,
							"NOTIFICATION_CHANNEL_ID_ERROR");
					Intent intent = new Intent(context, ActivityList.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("outline_id",
							outline.getOutlineId());
					pendingIntent = PendingIntent
							.getActivity(context, (int) outline.getOutlineId(),
									intent, PendingIntent.FLAG_UPDATE_CURRENT + PendingIntent.FLAG_IMMUTABLE);
					notification = notificationBuilder
							.setContentIntent(pendingIntent)
							.setSmallIcon(R.drawable.ic_format_list_bulleted_white_24dp)
							.setTicker(
									context.getString(R.string.dropBoxDownloadFailedShort))
							.setContentTitle(
									context.getString(R.string.dropBoxDownloadFailedShort))
							.setAutoCancel(true)
							.setContentText(
									"Outliner: "
											+ context
													.getString(R.string.dropBoxDownloadFailedShort))
							.build();
					notificationManager.notify((int) outline.getOutlineId(),
							notification);
					((Activity) context).runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(context,
									context.getString(R.string.dropBoxDownloadFailed),
									Toast.LENGTH_LONG).show();
						}
					});
					return false;
				}
			}
			
			// Copies the document named after the outline over the local file and passes along the
			// last sync time. A failed copy deletes the local file, so lastModified below returns
			// 0.
			if (useDocumentsDirectory
					&& outline.getSyncType().equals(new String("treepadUsb"))) {
				String treeUriStr = prefs.getString("documentsDirectoryUri",
						null);
				Uri treeUri = Uri.parse(treeUriStr);
				DocumentFileHelper documentPackage = new DocumentFileHelper(
						context, treeUri);
				boolean copySuccess = documentPackage.copyDocumentToFile(
						outline.getOutlineName().trim() + ".hjt",
						"outliner/sync/treepad/", file, outline.getLastSyncDt().getTime());
				if (copySuccess) {
					Log.i("outliner.SyncTreepad",
							"importSync(), import from DocumentsDirectory successful");
				} else {
					Log.e("outliner.SyncTreepad",
							"importSync(), import from DocumentsDirectory failed");
					file.delete();
				}
			}
			
			Date lastModDate = new Date(file.lastModified());
			Log.i("outliner.SyncTreepad", "import sync: " + outline.getSyncType() + " - " + filepath);
			Log.i("outliner.SyncTreepad", "import sync lastSyncDt/fileDat/now: "
				+ AppUtil.dateTimeFormat.format(outline.getLastSyncDt())
				+ "/" + AppUtil.dateTimeFormat.format(lastModDate) + "/"
				+ AppUtil.dateTimeFormat.format(AppUtil.now()));
			// Times are compared in whole seconds, so differences below one second do not trigger
			// an import. Example: a stored 1000500 ms and a file time of 1000900 ms both give
			// 1000, and the file is skipped. ".*File" types store 0, so any existing file is read
			// every time.
			if (outline.getLastSyncDt().getTime()/1000 != lastModDate.getTime()/1000) {
				activities = importFromFile(outlineId, outline, filepath, null, true, null);
			} else {
				activities = null;
			}
			// File types always store Date(0), which counts as no sync yet. With no sync yet, no
			// earlier revision and a non-empty outline, the file is not imported over existing
			// activities. For ".*File" types lastRevisionId holds the file path, so this never
			// applies to them.
			if (activities != null && outline.isNeverSynced() && lastRevisionId == null &&
					mDbHelper.countActivities(outlineId, "all") > 0) {
					Log.i("outliner.SyncTreepad", "import sync, no import for filled Outline on first sync: " + outline.getSyncType() + " - " + filepath);
					((Activity) context).runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(context,
									context.getString(R.string.noFirstSyncImport),
									Toast.LENGTH_LONG).show();
							Toast.makeText(context,
									context.getString(R.string.noFirstSyncImport),
									Toast.LENGTH_LONG).show();
							Toast.makeText(context,
									context.getString(R.string.noFirstSyncImport),
									Toast.LENGTH_LONG).show();
							Toast.makeText(context,
									context.getString(R.string.noFirstSyncImport),
									Toast.LENGTH_LONG).show();
						}
					});
					return false;

			}
			// The activities are replaced first. updateOutline then saves the header set by
			// parseTreepad, the syncInfo, the new sync date and the cleared lastSyncInfo2
			// together.
			if (activities != null) {
				// wipe out everything and replace it with HJT
				mDbHelper.replaceAllActivities(outlineId, activities);
				// remember the sync file's modification date
				Date newLastSyncDt = lastModDate;
				if (outline.getSyncType().matches(new String(".*File"))) {
					// file sync types reset the sync date
					newLastSyncDt = new Date(0);
				}
				outline.setLastSyncDt(newLastSyncDt);
				outline.setLastSyncInfo2(null);
				mDbHelper.updateOutline(outline);
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("outliner.SyncTreepad", "import sync: IOException");
			((Activity) context).runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(context, "sync failed, I/O error",
							Toast.LENGTH_LONG).show();
				}
			});
		}
		return false;

	}
}
