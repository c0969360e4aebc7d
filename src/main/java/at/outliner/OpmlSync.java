/*
 * Keeps an outline's items in step with an OPML file, which can also be mirrored to a Dropbox
 * revision or to a user-chosen documents tree. exportSync writes the items through
 * exportOpmlToFile and exportOpml, then stores the file's modification time (or zero for *File
 * sync types) as the outline's last sync date. For Dropbox it also uploads the file and stores the
 * returned revision in the outline's sync info. importSync works the other way: it fetches the
 * newest copy and compares whole-second timestamps against the stored last sync date. When they
 * differ, it parses the file through importOpmlFile and parseOpml and hands the items to
 * replaceAllActivities. Both directions share the sync info string, which holds a revision id, a
 * revision with a "-failed" marker, or, for *File types, the file path.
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
import android.util.Xml;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import app.util.AppUtil;
import app.util.DocumentFileHelper;

public class OpmlSync {

	/**
	 * Reused across calls; importSync overwrites the builder, notification and pendingIntent each
	 * time it posts a notification.
	 */
	private NotificationManager notificationManager = null;
	private NotificationCompat.Builder notificationBuilder = null;
	private Notification notification = null;
	private PendingIntent pendingIntent = null;
	Context context;
	private SharedPreferences preferences;
	/**
	 * Read once in the constructor and passed to every Dropbox upload, defaulting to "overwrite";
	 * later preference changes are not seen by this instance.
	 */
	private String dropboxConflictResolution;
	/**
	 * Also read once; when true, opmlUsb outlines are copied to and from the document tree whose
	 * URI is stored under documentsDirectoryUri.
	 */
	private boolean useDocumentsDirectory;

	/**
	 * The context must be an Activity, because the error paths cast it to Activity to show toasts
	 * on the UI thread.
	 */
	OpmlSync(Context context)
	{
		this.context = context;
		notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		dropboxConflictResolution = preferences.getString("dropboxConflictResolution", "overwrite");
		useDocumentsDirectory = preferences.getBoolean("useDocumentsDirectory", false);
	}

	/**
	 * Returns <writable storage>/outliner/sync/opml. exportSync and importSync build the same path
	 * by hand for their default file name, so both agree on where <outline name>.opml lives.
	 */
	public static String getOpmlSyncDirectory(Context context)
	{
		File externalPath = AppUtil.getWritableStorageDirectory(context);
		return externalPath.getAbsolutePath() + "/outliner/sync/opml";
	}

	/**
	 * Writes one OPML 2.0 document for the given items to outputStream and closes the stream on
	 * success. Returns false when activities is null, or when the serializer rejects text or
	 * state, after a toast on the UI thread; other IOExceptions propagate to the caller.
	 */
	public boolean exportOpml(long outlineId, OutputStream outputStream, String encoding, boolean hideComplete,
							  ArrayList activities) throws IOException {
		// Collects the indices of expanded items for the head. For example, items 0 and 2 expanded
		// give "0,2,", and the trailing comma is removed below.
		StringBuffer expansionState = new StringBuffer("");

		TreepadDatabase db = new TreepadDatabase(context);
		db.openDatabase();
		OutlineSettings outline = db.getOutline(outlineId);

		if (activities == null)
			return false;

		String opmlDialect = preferences.getString("opmlDialect", "omni_outliner");
		// parseOpml reads the same preference key, so both sides must use the same pattern;
		// otherwise due dates fail to parse there and are dropped.
		SimpleDateFormat opmlDateFormat = new SimpleDateFormat(preferences.getString("opmlDateFormat", "dd.MM.yy"), Locale.US);

		XmlSerializer serializer = Xml.newSerializer();
		// last text handed to the serializer, logged on IllegalArgumentException
		String text = null;
		try {
			serializer.setOutput(outputStream, encoding);
			serializer.startDocument(encoding, Boolean.valueOf(true));
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			serializer.startTag(null, "opml");
			serializer.attribute(null, "version", "2.0");

			serializer.startTag(null, "head");
			serializer.startTag(null, "title");
			text = outline.getOutlineName();
			// Written as CDATA, so markup characters in the outline name need no escaping.
			if (text == null)
				text = new String("");
			serializer.cdsect(text);
			serializer.endTag(null, "title");

			for (int i = 0; i < activities.size(); i++) {
				if (!((ActivityItem)activities.get(i)).isCollapsed()) {
					expansionState.append(String.valueOf(i) + ",");
				}
			}
			// Emitted only when at least one item is expanded; with none, the element is left out.
			if (expansionState.lastIndexOf(",") >= 0) {
				expansionState.deleteCharAt(expansionState.lastIndexOf(","));
				serializer.startTag(null, "expansionState");
				serializer.text(expansionState.toString());
				serializer.endTag(null, "expansionState");
			}

			serializer.endTag(null, "head");
			serializer.startTag(null, "body");

			// level is the indentation of the previous item, and each item's outline tag stays
			// open so its children nest inside it. Example for indentations 1,2,2,1: open; open
			// nested; close and open a sibling; close once, close once more in the loop, then
			// open; the loop after the items closes the last one.
			int level = 0;
			for (int i = 0; i < activities.size(); i++) {
				ActivityItem activity = (ActivityItem)activities.get(i);
				if (activity.getIntentionPos() > level) {
					serializer.startTag(null, "outline");
				}
				if (activity.getIntentionPos() == level) {
					serializer.endTag(null, "outline");
					serializer.startTag(null, "outline");
				}
				// Closes the previous item, plus one tag for each level climbed back up.
				if (activity.getIntentionPos() < level) {
					serializer.endTag(null, "outline");
					for (int j = activity.getIntentionPos(); j < level; j++) {
						serializer.endTag(null, "outline");
					}
					serializer.startTag(null, "outline");
				}
				level = activity.getIntentionPos();
				text = activity.getActivityName();
				if (text == null)
					text = new String("");
				// Every attribute, due-date included, is written before the plain_opml note
				// children below, because the serializer accepts attributes only until content
				// follows the start tag.
				serializer.attribute(null, "text", text);
				boolean finished = activity.isFinished();
				if (finished) {
					// matches takes a regex, but these patterns contain no special characters, so
					// each acts as an exact comparison.
					if (opmlDialect.matches("omni_outliner")) {
						serializer.attribute(null, "_status", "checked");
					} else if (opmlDialect.matches("description") || opmlDialect.matches("plain_opml")) {
						serializer.attribute(null, "percent-complete", "100");
					}
				}
				else {
					// Unfinished items get "0" in these dialects.
					if (opmlDialect.matches("description") || opmlDialect.matches("plain_opml")) {
						serializer.attribute(null, "percent-complete", "0");
					}
				}
				if (activity.getDueDate() != null)
					serializer.attribute(null, "due-date", opmlDateFormat.format(activity.getDueDate()));
				text = activity.getActivityNote();
				if (text == null)
					text = new String("");
				if (opmlDialect.matches("omni_outliner")) {
					serializer.attribute(null, "_note", text);
				}
				else if (opmlDialect.matches("description")) {
					serializer.attribute(null, "description", text);
				}
				else if (opmlDialect.matches("plain_opml")) {
					// In plain_opml the note gets no attribute. Each non-empty line becomes a
					// child outline, which parseOpml reads back as a separate child item rather
					// than as a note; blank lines are dropped by the tokenizer.
					if (activity.getActivityNote() != null && activity.getActivityNote().length() > 0) {
						StringTokenizer st = new StringTokenizer(activity.getActivityNote(), "\n");
						while (st.hasMoreTokens()) {
							serializer.startTag(null, "outline");
							serializer.attribute(null, "text", st.nextToken());
							serializer.endTag(null, "outline");
						}
					}
				}
			}
			// Closes the tags still open after the last item, one per level down to 1.
			if (level >= 1) {
				while (level >= 1) {
					serializer.endTag(null, "outline");
					level--;
				}
			}
			serializer.endTag(null, "body");
			serializer.endTag(null, "opml");
			serializer.endDocument();

			serializer.flush();
			// The stream is closed here on success, and exportOpmlToFile closes it again in its
			// finally block.
			outputStream.close();

		} catch (IllegalArgumentException e) {
			Log.e("outliner.SyncOpml", "IllegalArgumentException, guessed helpString: " + text);
			e.printStackTrace();
			((Activity)context).runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(context, "export sync failed, IllegalArgumentException", Toast.LENGTH_LONG).show();
				}
			});

			return false;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			((Activity)context).runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(context, "export sync failed, IllegalStateException", Toast.LENGTH_LONG).show();
				}
			});

			return false;
		}

		return true;
	}
	
	/**
	 * Opens filename, creating or truncating it, and exports into it; the finally block closes the
	 * stream even when exportOpml throws.
	 */
	public boolean exportOpmlToFile(long outlineId, String filename, String encoding, boolean hideComplete, ArrayList activities) throws IOException {
		File opmlFile = new File(filename);
		FileOutputStream fileWriter = new FileOutputStream(opmlFile);
		try {
			return exportOpml(outlineId, fileWriter, encoding, hideComplete, activities);
		} finally {
			fileWriter.close();
		}
	}

	/**
	 * Returns true on success and also when there is nothing to do (the package check fails or the
	 * sync type is not opml*). Returns false only when writing the file fails. A failed Dropbox
	 * upload still returns true, because it is recorded in sync info instead.
	 */
	public boolean exportSync(long outlineId, ArrayList activities) {
		if (!AppUtil.verifyPackage("at.ff.outliner", context, false))
			return true;

		TreepadDatabase db = new TreepadDatabase(context);
		db.openDatabase();
		OutlineSettings outline = db.getOutline(outlineId);

		// matches is a whole-string regex, so any sync type starting with "opml" passes.
		if (!outline.getSyncType().matches(new String("opml.*")))
			return true;

		try {
			String syncDirectory = getOpmlSyncDirectory(context);
			// The default target. opmlDropBox resolves to the same path through
			// getOpmlSyncDirectory, and *File types use sync info as the full path.
			String newestFilename = AppUtil.getWritableStorageDirectory(context).getAbsolutePath() + "/outliner/sync/opml/" + outline.getOutlineName().trim() + ".opml";
			String filename = newestFilename;

			if (outline.getSyncType().equals(new String("opmlDropBox")))
				filename = syncDirectory + "/" + outline.getOutlineName().trim() + ".opml";
			if (outline.getSyncType().matches(new String(".*File")))
				filename = outline.getSyncInfo();

			// Returning here skips updateOutline, so a failed export leaves the stored last sync
			// date and sync info unchanged.
			if (!exportOpmlToFile(outlineId, filename, "UTF-8", true, activities))
				return false;
			else if (useDocumentsDirectory && outline.getSyncType().equals(new String("opmlUsb"))) {

				// The local file is always written first and then copied into the document tree; a
				// failed copy is only logged.
				Uri documentUri = Uri.parse(preferences.getString("documentsDirectoryUri", null));
				DocumentFileHelper documentFileHelper = new DocumentFileHelper(context, documentUri);
				if (documentFileHelper.copyFileToDocument(new File(filename),
						"outliner/sync/opml/",
						outline.getOutlineName().trim() + ".opml"))
					Log.i("outliner.SyncOpml", "exportSync(), export to DocumentsDirectory successful");
				else
					Log.e("outliner.SyncOpml", "exportSync(), export to DocumentsDirectory failed");
			}

			File fromFile = new File(filename);
			// Stored as the last sync date so that importSync, comparing it to the file time, does
			// not re-import the file just written.
			Date fileDat = new Date(fromFile.lastModified());

			// *File types store Date(0), so importSync compares 0 to the file time and imports
			// whenever that differs.
			if (outline.getSyncType().matches(new String(".*File")))
				fileDat = new Date(0);

			outline.setLastSyncDt(fileDat);
			Log.i("outliner.SyncOpml", "export sync: exporting to card successful " + fileDat + " " + filename);

			if (outline.getSyncType() != null && outline.getSyncType().equals(new String("opmlDropBox"))) {

				if (outline.getSyncInfo() != null && outline.getSyncInfo().endsWith("-failed")) {
					Log.i("outliner.SyncOpml", "export sync: " + outline.getSyncType() + " - " + filename + " try to upload failed last upload "  + outline.getSyncInfo());
					// Strips the 7-character "-failed" suffix, so "rev1-failed" becomes "rev1",
					// and the upload below is sent against the real revision.
					outline.setSyncInfo(outline.getSyncInfo().substring(0, outline.getSyncInfo().length()-7));
				}

				// Removes any earlier notification with this outline's id before showing upload
				// progress under the same id.
				notificationManager.cancel((int)(outline.getOutlineId()));
				AppUtil.showNotification(context, "NOTIFICATION_CHANNEL_ID_SYNC", (int)(outline.getOutlineId()), context.getString(R.string.dropBoxUpload),
						context.getString(R.string.dropBoxUpload), true, false,-1);
				
				// Sends the last known revision and the conflict preference; a null result means
				// the upload failed.
				String revId = AppUtil.uploadToDropbox(context, "at.ff.outliner", "opml", null, fromFile, outline.getSyncInfo(), dropboxConflictResolution);

				if (revId != null) {
					Log.i("outliner.SyncOpml", "export sync: upload to Dropbox successful " + revId + " " + filename);
					// The new revision becomes the base that importSync compares the next download
					// against.
					outline.setSyncInfo(revId);
					AppUtil.showNotification(context, "NOTIFICATION_CHANNEL_ID_SYNC", (int)(outline.getOutlineId()), context.getString(R.string.dropBoxUploadSuccessful),
							context.getString(R.string.dropBoxUploadSuccessful), true, true,-1);
				}
				else {

					// The suffix is added only once, and only when a revision exists. importSync
					// sees it and retries the upload.
					if (outline.getSyncInfo() != null && !outline.getSyncInfo().endsWith("-failed"))
						outline.setSyncInfo(outline.getSyncInfo() + "-failed");

					Log.i("outliner.SyncOpml", "export sync: upload to Dropbox failed "  + outline.getSyncInfo() + " " + filename);

					AppUtil.showNotification(context, "NOTIFICATION_CHANNEL_ID_ERROR", (int) (outline.getOutlineId()), context.getString(R.string.dropBoxUploadFailedShort),
							"Outliner: " + context.getString(R.string.dropBoxUploadFailedShort), true, false, (int) (outline.getOutlineId()));

					new Handler(Looper.getMainLooper()).postDelayed(() -> {
						Toast.makeText(context, context.getString(R.string.dropBoxUploadFailed), Toast.LENGTH_LONG).show();
						Toast.makeText(context, context.getString(R.string.dropBoxUploadFailed), Toast.LENGTH_LONG).show();
					}, 0);
				}
			}
			// Saves the last sync date and sync info, whether or not the Dropbox upload succeeded.
			db.updateOutline(outline);
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("outliner.SyncOpml", "export sync: IOException");
			((Activity)context).runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(context, "export sync failed, IOException \nPlease check if your SD-card is available. \nChange something and save again to force an export.", Toast.LENGTH_LONG).show();
					Toast.makeText(context, "export sync failed, IOException \nPlease check if your SD-card is available. \nChange something and save again to force an export.", Toast.LENGTH_LONG).show();
					Toast.makeText(context, "export sync failed, IOException \nPlease check if your SD-card is available. \nChange something and save again to force an export.", Toast.LENGTH_LONG).show();
				}
			});
			return false;
		}
		return true;
	}

	/**
	 * Appends one item per outline element to activities (a new list if null) and returns it.
	 * Indentation is the element's nesting depth, 1 for direct children of body, because level
	 * rises at each outline start tag and falls at each end tag. Items start collapsed unless
	 * their index in the whole list appears in expansionState. These indices match exportOpml's
	 * only when the list starts empty.
	 */
	public ArrayList parseOpml(long outlineId, InputStream inStream, ArrayList activities) throws IOException, XmlPullParserException {
		Calendar calDue = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

		SimpleDateFormat opmlDateFormat =
				new SimpleDateFormat(preferences.getString("opmlDateFormat", "dd.MM.yy"), Locale.US);

		opmlDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		HashSet expandedPositions = new HashSet();
		if (activities == null)
			activities = new ArrayList();

		XmlPullParserFactory xppFactory = XmlPullParserFactory.newInstance();
		xppFactory.setNamespaceAware(true);
		XmlPullParser parser = xppFactory.newPullParser();
		// A null encoding lets the parser take the encoding from the XML declaration.
		parser.setInput(inStream, null);
		int eventType = parser.getEventType();
		int level = 0;
		while(eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_DOCUMENT) {
			} else if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("expansionState")) {
					// Malformed numbers are skipped one by one, so "0,x,2" still expands items 0
					// and 2.
					String expandStr = parser.nextText();
					StringTokenizer st = new StringTokenizer(expandStr, ",");
					while (st.hasMoreTokens()) {
						try {
							expandedPositions.add(Integer.valueOf(st.nextToken()));
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
				}
				if (parser.getName().equals("outline")) {

					// Elements nested inside this one get depth level+1 until its end tag lowers
					// level again.
					level++;
					ActivityItem activity = new ActivityItem("");
					activities.add(activity);
					activity.setOutlineId(outlineId);
					activity.setIntentionPos(level);
					activity.setCollapsed(true);
					String activityName = parser.getAttributeValue(null, "text");
					activity.setActivityName(activityName);
					String activityNote = parser.getAttributeValue(null, "_note");
					if (activityNote != null)
						activity.setActivityNote(activityNote);
					// description is read after _note, so when both are present the description
					// wins.
					activityNote = parser.getAttributeValue(null, "description");
					if (activityNote != null)
						activity.setActivityNote(activityNote);
					String status = parser.getAttributeValue(null, "_status");
					if (status != null)
						if (status.equals("checked"))
							activity.setFinished(true);
					// Either marker finishes an item. Nothing here marks an item unfinished, so
					// percent-complete "0" keeps the default.
					status = parser.getAttributeValue(null, "percent-complete");
					if (status != null)
						if (status.equals("100"))
							activity.setFinished(true);
					String dueDateStr = parser.getAttributeValue(null, "due-date");
					if (dueDateStr != null) {
						try {
							// The date is parsed as midnight UTC and then shifted by the default
							// zone's offset. With a UTC+1 zone, 3,600,000 ms are subtracted,
							// giving 23:00 UTC the day before, which is local midnight, the same
							// instant exportOpml formats in the default zone.
							calDue.setTime(opmlDateFormat.parse(dueDateStr));
							long calTime = calDue.getTimeInMillis();
							TimeZone tz = TimeZone.getDefault();
							calTime =  (calTime - tz.getOffset(calTime));
							activity.setDueDate(new Date(calTime));
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}

					// size()-1 is the index of the item just added, the same counting exportOpml
					// uses for expansionState.
					if (expandedPositions.contains(activities.size()-1) )
						activity.setCollapsed(false);

				}
			} else if(eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("outline")) {
					level--;
				}
			}
			eventType = parser.next();
		}

		return activities;
	}

	/**
	 * Returns null, after toasts on the UI thread, when the file is missing, empty or cannot be
	 * opened; importSync then skips the import. Parser and read errors propagate to the caller
	 * after the finally block closes the stream.
	 */
	public ArrayList importOpmlFile(long outlineId, String filename, ArrayList activities) throws IOException, XmlPullParserException {
		InputStream inStream = null;
		try {
			File file = new File(filename);
			if (!file.exists() || file.length() == 0) {
				((Activity)context).runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(context, "import OPML failed, File does not exist or is empty.", Toast.LENGTH_LONG).show();
						Toast.makeText(context, "import OPML failed, File does not exist or is empty.", Toast.LENGTH_LONG).show();
						Toast.makeText(context, "import OPML failed, File does not exist or is empty.", Toast.LENGTH_LONG).show();
					}
				});
				Log.e("outliner.SyncOpml", "import OPML failed, File does not exist or is empty. " + filename);
				return null;
			}
			inStream = new FileInputStream(filename);
		}
		catch (Exception e) {
			e.printStackTrace();
			((Activity)context).runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(context, "import OPML failed, IOException \nPlease check if your SD-card is available.", Toast.LENGTH_LONG).show();
					Toast.makeText(context, "import OPML failed, IOException \nPlease check if your SD-card is available.", Toast.LENGTH_LONG).show();
					Toast.makeText(context, "import OPML failed, IOException \nPlease check if your SD-card is available.", Toast.LENGTH_LONG).show();
				}
			});
			Log.e("outliner.SyncOpml", "import OPML failed, IOException. " + filename);
			return null;
		}

		try {
			return parseOpml(outlineId, inStream, activities);
		} finally {
			inStream.close();
		}
	}

	/**
	 * Returns true only when the file was parsed and replaced the outline's items. Every other
	 * path returns false, including a download failure, an unchanged revision or timestamp, and
	 * the first-sync guard.
	 */
	public boolean importSync(long outlineId) {
		if (!AppUtil.verifyPackage("at.ff.outliner", context, false))
			return false;

		TreepadDatabase db = new TreepadDatabase(context);
		db.openDatabase();
		OutlineSettings outline = db.getOutline(outlineId);

		if (!outline.getSyncType().matches(new String("opml.*")))
			return false;

		try {

			String filename = AppUtil.getWritableStorageDirectory(context).getAbsolutePath() + "/outliner/sync/opml/" + outline.getOutlineName().trim() + ".opml";
			ArrayList impActivities = null;
			// Captured before sync info changes, so later steps can tell a first sync (null) and
			// whether the downloaded revision is new.
			String previousRev = outline.getSyncInfo();

			// communicate with Dropbox
			if (outline.getSyncType().equals(new String("opmlDropBox"))) {
				filename = getOpmlSyncDirectory(context) + "/" + outline.getOutlineName().trim() + ".opml";
			}

			if (outline.getSyncType().matches(new String(".*File")))
				filename = outline.getSyncInfo();
			File file = new File(filename);

			if (outline.getSyncType().equals(new String("opmlDropBox"))) {

				// check if last communication with Dropbox had been successful
				if (outline.getSyncInfo() != null && outline.getSyncInfo().endsWith("-failed")) {
					Log.i("outliner.SyncOpml", "import sync: " + outline.getSyncType() + " - " + filename + " try to upload " +
							"failed last upload " + outline.getSyncInfo());
					// Retries the failed upload against the revision without its suffix. On
					// success the new revision is saved at once, so the marker is gone even if the
					// download below fails.
					String revId = AppUtil.uploadToDropbox(context, "at.ff.outliner", "opml", null, file, outline.getSyncInfo().substring(0, outline.getSyncInfo().length() - 7), dropboxConflictResolution);

					if (revId != null) {
						outline.setSyncInfo(revId);
						db.updateOutline(outline);
						Log.i("outliner.SyncOpml", "import sync: " + outline.getSyncType() + " - " + filename + " upload of failed last upload successful " + outline.getSyncInfo());
					}
				}

				notificationManager.cancel((int) (outline.getOutlineId()));

				// Uses whatever sync info now holds: the fresh revision if the retry succeeded,
				// otherwise the value still ending in "-failed".
				String revId = AppUtil.downloadFromDropbox(context, "at.ff.outliner", "opml", file, outline.getSyncInfo());

				// export to Dropbox on first import sync
				if (revId == null && previousRev == null &&
						AppUtil.getDropboxException() != null &&
						AppUtil.getDropboxException().getMessage().contains("not_found")) {
					Log.i("outliner.SyncOpml", "first import sync, upload to Dropbox: " + outline.getSyncType() + " - " + outlineId);

					// Runs only when Dropbox reports the file missing and no revision was ever
					// stored: it uploads the local items first, then downloads again.
					if (exportSync(outlineId, db.fetchActivities(outlineId, "rowPos"))) {
						revId = AppUtil.downloadFromDropbox(context, "at.ff.outliner", "opml", file, outline.getSyncInfo());
						previousRev = "-1"; // to not return from this method
					}
				}

				// Download failed. An error notification under the outline's id opens ActivityList
				// for this outline when tapped.
				if (revId == null) {

					notificationBuilder = new NotificationCompat.Builder(context, "NOTIFICATION_CHANNEL_ID_ERROR");

					Intent notificationIntent = new Intent(context, ActivityList.class);
					notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					notificationIntent.putExtra("outline_id", outline.getOutlineId());
					// Using the outline id as request code gives each outline its own pending
					// intent, and FLAG_UPDATE_CURRENT refreshes its extras.
					pendingIntent = PendingIntent.getActivity(context, (int)(outline.getOutlineId()), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

					notification = notificationBuilder.setContentIntent(pendingIntent)
							.setSmallIcon(R.drawable.ic_format_list_bulleted_white_24dp)
							.setTicker(context.getString(R.string.dropBoxDownloadFailedShort))
							.setAutoCancel(true)
							.setContentTitle(context.getString(R.string.dropBoxDownloadFailedShort))
							.setContentText("Outliner: " + context.getString(R.string.dropBoxDownloadFailedShort))
							.build();
					notificationManager.notify((int)(outline.getOutlineId()), notification);

					((Activity)context).runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(context, context.getString(R.string.dropBoxDownloadFailed), Toast.LENGTH_LONG).show();
						}
					});

					return false;
				}
				else if (previousRev == null || ! revId.equals(previousRev)) {

					// The success notification is shown only when a previous revision existed, not
					// on a first download.
					if (previousRev != null) {
						Log.i("outliner.SyncOpml", "import sync: " + outline.getSyncType() + " - " + filename + " download new revision from Dropbox successful " + revId);

						notificationBuilder = new NotificationCompat.Builder(context, "NOTIFICATION_CHANNEL_ID_SYNC");

						Intent notificationIntent = new Intent();
						pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

						notification = notificationBuilder.setContentIntent(pendingIntent)
								.setSmallIcon(R.drawable.ic_format_list_bulleted_white_24dp)
								.setTicker(context.getString(R.string.dropBoxDownloadSuccessful))
								.setAutoCancel(true)
								.setContentTitle(context.getString(R.string.dropBoxDownloadSuccessful))
								.setContentText(context.getString(R.string.dropBoxDownloadSuccessful))
								.build();
						notificationManager.notify((int)(outline.getOutlineId()), notification);
						final int notificationId = (int)(outline.getOutlineId());

						((Activity) context).runOnUiThread(new Runnable() {
							public void run() {
								// The Handler is created inside runOnUiThread, so it binds to the
								// main looper; it removes the success notification after 2000 ms.
								new Handler().postDelayed(new Runnable() {
									public void run() {
										notificationManager.cancel(notificationId);
									}
								}, 2000);
							}
						});

					}

				}
				else
					return false;

				// Held in memory only; this method saves it only if the import below reaches
				// updateOutline.
				outline.setSyncInfo(revId);
			}
			// end Dropbox communication

			if (useDocumentsDirectory && outline.getSyncType().equals(new String("opmlUsb")) ) {

				Uri documentUri = Uri.parse(preferences.getString("documentsDirectoryUri", null));
				DocumentFileHelper documentFileHelper = new DocumentFileHelper(context, documentUri);
				// Passes the name, folder and last sync time. On failure the local file is
				// deleted, so the empty-file check below exports the outline anew.
				if (documentFileHelper.copyDocumentToFile( outline.getOutlineName().trim() + ".opml",
						"outliner/sync/opml/", file, outline.getLastSyncDt().getTime()) )
					Log.i("outliner.SyncOpml", "importSync(), import from DocumentsDirectory successful");
				else {
					Log.e("outliner.SyncOpml", "importSync(), import from DocumentsDirectory failed");
					file.delete();
				}
			}

			Date fileDate = new Date(file.lastModified());

			Log.i("outliner.SyncOpml", "import sync: " + outline.getSyncType() + " - " + filename);
			Log.i("outliner.SyncOpml", "import sync lastSyncDt/fileDat/now: " + AppUtil.dateTimeFormat.format(outline.getLastSyncDt()) + "/" + AppUtil.dateTimeFormat.format(fileDate) + "/" + AppUtil.dateTimeFormat.format(AppUtil.now()));

			// With a missing or empty file the outline is exported first, and fileDate is read
			// again so the comparison below sees the new file.
			if (!file.exists() || file.length() == 0) {
				Log.i("outliner.SyncOpml", "import sync, export on first USB sync: " + outline.getSyncType() + " - " + filename);
				if (!exportSync(outlineId, db.fetchActivities(outlineId, "rowPos"))) {
					Log.i("outliner.SyncOpml", "import sync, export on first USB sync failed: " + outline.getSyncType() + " - " + filename);
				}
				fileDate = new Date(file.lastModified());
			}

			// Compared in whole seconds. For example, 12,345,500 ms and 12,345,999 ms both give
			// 12,345 and count as unchanged; only a difference leads to parsing.
			if ((outline.getLastSyncDt().getTime()/1000) != (fileDate.getTime()/1000)) {
				impActivities = importOpmlFile(outlineId, filename, null);
			}
			// With no sync yet, no stored revision and existing items, the file is not imported
			// over the outline.
			if (impActivities != null &&
					outline.isNeverSynced() && previousRev == null &&
					db.countActivities(outlineId, "all") > 0 ) {
				Log.i("outliner.SyncOpml", "import sync, no import for filled Outline on first sync: " + outline.getSyncType() + " - " + filename);
				((Activity)context).runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(context, context.getString(R.string.noFirstSyncImport), Toast.LENGTH_LONG).show();
						Toast.makeText(context, context.getString(R.string.noFirstSyncImport), Toast.LENGTH_LONG).show();
						Toast.makeText(context, context.getString(R.string.noFirstSyncImport), Toast.LENGTH_LONG).show();
						Toast.makeText(context, context.getString(R.string.noFirstSyncImport), Toast.LENGTH_LONG).show();
					}
				});
				return false;
			}
			else if (impActivities != null) {
				// Replaces the items, then stores the file time (or 0 for *File types, as in
				// exportSync), so the next call sees this file as already imported.
				db.replaceAllActivities(outlineId, impActivities);
				if (outline.getSyncType().matches(new String(".*File")))
					fileDate = new Date(0);
				outline.setLastSyncDt(fileDate);
				db.updateOutline(outline);
				return true;
			}

		} catch (XmlPullParserException e) {
			e.printStackTrace();
			Log.e("outliner.SyncOpml", "import sync: XmlPullParserException");
			((Activity)context).runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(context, "sync failed, XML error in Opml file", Toast.LENGTH_LONG).show();
				}
			});

		} catch (IOException e) {
			e.printStackTrace();
			Log.e("outliner.SyncOpml", "import sync: IOException");
			((Activity)context).runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(context, "sync failed, I/O error", Toast.LENGTH_LONG).show();
				}
			});
		}

		return false;
	}

}
