/*
 * Converts an outline's activities to and from TreeLine JSON (.trln) files and drives the sync of
 * those files with local storage, a documents directory and Dropbox. exportSync picks the file
 * path from the outline's sync type, writes the file with writeTrln through exportToFile, then
 * uploads it if needed and stores the new revision and file time on the outline. importSync
 * downloads or copies the file in, exports first when no file exists yet, and reads the file with
 * readTrlnFile, parseTrln and addActivitiesFromJson only when its modification time differs from
 * the stored last sync time. Imported activities replace the outline's activities, keeping local
 * state for nodes matched by uid. The uid of each TreeLine node is carried in the activity's color
 * field in both directions.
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;

import app.util.AppUtil;
import app.util.DocumentFileHelper;

public class SyncTreeline {
	/**
	 * Several error paths cast this to Activity to call runOnUiThread, so it must be an Activity
	 * whenever those paths can run.
	 */
	Context context;
	private NotificationManager notificationManager = null;
	/**
	 * The builder, notification and pending intent are rebuilt for each Dropbox download notice in
	 * importSync, so these fields only ever hold the latest one.
	 */
	private androidx.core.app.NotificationCompat.Builder notificationBuilder = null;
	private Notification notification = null;
	private PendingIntent pendingIntent = null;
	private SharedPreferences preferences;

	/**
	 * Passed unchanged to every uploadToDropbox call; it is "overwrite" when the preference was
	 * never set.
	 */
	private String conflictPolicy;
	/**
	 * When true, treelineUsb outlines also copy the .trln file to or from the directory stored
	 * under documentsDirectoryUri.
	 */
	private boolean useDocumentsDirectory = false;

	SyncTreeline(Context mContext) {
		context = mContext;

		notificationManager = (NotificationManager) this.context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		preferences = PreferenceManager
				.getDefaultSharedPreferences(this.context);

		conflictPolicy = preferences.getString("dropboxConflictResolution",
				"overwrite");

		useDocumentsDirectory = preferences.getBoolean("useDocumentsDirectory", false);
	}

	/**
	 * Appends the TreeLine node whose uid equals node, then its children depth first, so
	 * activities ends up in outline order with intentionPos as the depth (top nodes start at 1).
	 */
	private void addActivitiesFromJson(OutlineSettings outline,
			ArrayList activities, JsonTrln trln, String node, int pos, boolean isVersion3) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd",
				Locale.US);

		// A null outline ends the import for this node and its subtree; nothing is appended.
		if (outline == null) {
			((Activity) context).runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(context, "import TRLN failed, Outline null.",
							Toast.LENGTH_LONG).show();
				}
			});

			Log.e("outliner.SyncTreeline",
					"addActivityFromJsonTrln(): import TRLN failed, Outline null.");
			return;
		}

		// Recursion deeper than 50 levels, as when cloned nodes list each other as children, shows
		// the message, waits five seconds and ends the process instead of returning.
		if (pos > 50) {
			((Activity) context).runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(
							context,
							"import TRLN failed, too many levels or circle in cloned nodes.",
							Toast.LENGTH_LONG).show();
					Toast.makeText(
							context,
							"import TRLN failed, too many levels or circle in cloned nodes.",
							Toast.LENGTH_LONG).show();
					Toast.makeText(
							context,
							"import TRLN failed, too many levels or circle in cloned nodes.",
							Toast.LENGTH_LONG).show();
				}
			});

			Log.e("outliner.SyncTreeline",
					"addActivityFromJsonTrln(): too many levels or circle in cloned nodes");

			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(1);

			return;
		}

		// Linear search over all nodes per uid; if two nodes share a uid, each of them is appended
		// with its subtree.
		for (int i = 0; i < trln.nodes.size(); i++) {
			if (trln.nodes.get(i).uid != null
					&& trln.nodes.get(i).uid.equals(node)) {
				// Every imported activity starts collapsed; importSync later restores the local
				// collapsed state for uids it matches.
				ActivityItem act = new ActivityItem("");
				act.setOutlineId(outline.getOutlineId());
				act.setCollapsed(true);
				act.setIntentionPos(pos);

				act.setActivityName(trln.nodes.get(i).data.name);

				// Falls back to the Nombre field only when Name is absent.
				if (act.getActivityName() == null
						&& trln.nodes.get(i).data.nombre != null) {
					act.setActivityName(trln.nodes.get(i).data.nombre);
				}

				String noteStr = trln.nodes.get(i).data.text;

				// Normalizes line breaks for the editor: "a<br />b" becomes "a<br/>b" and then,
				// having no newline, "a<br/>\nb"; <s> tags become <strike>, the reverse of the
				// mapping in writeTrln.
				if (noteStr != null) {
					noteStr = noteStr.replace("<br />", "<br/>");

					if (!noteStr.contains("\n")) {
						noteStr = noteStr.replace("<br/>", "<br/>\n");
					}

					noteStr = noteStr.replace("<s>", "<strike>");
					noteStr = noteStr.replace("</s>", "</strike>");
				}

				act.setActivityNote(noteStr);

				// Either Done or Finished set to exactly "True" marks the activity finished; any
				// other value leaves the default.
				if (trln.nodes.get(i).data.done != null
						&& trln.nodes.get(i).data.done.equals("True")) {
					act.setFinished(true);
				}

				if (trln.nodes.get(i).data.finished != null
						&& trln.nodes.get(i).data.finished.equals("True")) {
					act.setFinished(true);
				}

				String dueDat = trln.nodes.get(i).data.dueDat;

				// Due dates must be yyyy-MM-dd; an unparsable value only logs a stack trace and
				// leaves the due date unset.
				if (dueDat != null) {
					try {
						act.setDueDate(dateFormat.parse(dueDat));
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}

				// Keeping the uid lets writeTrln write the same id back and lets importSync match
				// nodes to local activities.
				if (isVersion3) {
					act.setColor(node);
				}

				activities.add(act);

				// Children get depth pos + 1, which also feeds the depth guard above.
				for (int j = 0; j < trln.nodes.get(i).children.size(); j++) {
					addActivitiesFromJson(outline, activities, trln,
							trln.nodes.get(i).children.get(j), pos + 1,
							isVersion3);
				}

			}
		}
	}

	/**
	 * Shared by exportSync and importSync for Dropbox-synced outlines.
	 */
	public static String getSyncDirectory(Context context) {
		return AppUtil.getWritableStorageDirectory(context).getAbsolutePath()
				+ "/outliner/sync/treeline";
	}

	/**
	 * Returns the two TreeLine node formats written with every file: ActivityFinished, chosen when
	 * Finished is "True", and ActivityUnfinished; both show name, finished flag, due date and
	 * text.
	 */
	private String getFormatsJson(Context context) {
		SimpleDateFormat format = AppUtil.getDateFormat(context,
				AppUtil.DISPLAY_SHORT);
		String formats = "[\n{\n\"bullets\": \"true\",\n\"childtype\": \"ActivityUnfinished\",\n\"condition\": \"Finished == \\\"True\\\"\",\n\"fields\": [\n{\n\"fieldname\": \"Name\",\n\"fieldtype\": \"OneLineText\"\n},\n{\n\"fieldname\": \"Text\",\n\"fieldtype\": \"Text\",\n\"lines\": 7\n},\n{\n\"fieldname\": \"Finished\",\n\"fieldtype\": \"Boolean\",\n\"format\": \"1/0\",\n\"init\": \"False\"\n},\n{\n\"fieldname\": \"DueDat\",\n\"fieldtype\": \"Date\",\n\"format\": \"%d.%m.%Y\"\n}\n],\n\"formathtml\": true,\n\"formatname\": \"ActivityFinished\",\n\"generic\": \"ActivityUnfinished\",\n\"icon\": \"bullet_2\",\n\"outputlines\": [\n\"<b>{*Name*}</b>\",\n\"<br/><small>Finished: {*Finished*} Due: {*DueDat*}</small>\",\n\"<br/>{*Text*}\"\n],\n\"titleline\": \"{*Name*}\"\n},\n{\n\"bullets\": \"true\",\n\"childtype\": \"ActivityUnfinished\",\n\"fields\": [\n{\n\"fieldname\": \"Name\",\n\"fieldtype\": \"OneLineText\"\n},\n{\n\"fieldname\": \"Text\",\n\"fieldtype\": \"Text\",\n\"lines\": 7\n},\n{\n\"fieldname\": \"Finished\",\n\"fieldtype\": \"Boolean\",\n\"format\": \"1/0\",\n\"init\": \"False\"\n},\n{\n\"fieldname\": \"DueDat\",\n\"fieldtype\": \"Date\",\n\"format\": \"%d.%m.%Y\"\n}\n],\n\"formathtml\": true,\n\"formatname\": \"ActivityUnfinished\",\n\"icon\": \"bullet_3\",\n\"outputlines\": [\n\"<b>{*Name*}</b>\",\n\"<br/><small>Finished: {*Finished*} Due: {*DueDat*}</small>\",\n\"<br/>{*Text*}\"\n],\n\"titleline\": \"{*Name*}\"\n}\n]";
		String datePattern = format.toPattern();

		// dont print the trln date in MDY
		if (datePattern.matches("M.*d.*")) {
			// matches() needs the whole pattern to fit, so only short date patterns starting with
			// M switch: "M/d/yy" gives %m.%d.%Y, while "dd.MM.yy" keeps day first.
			formats = formats.replace("%d.%m.%Y", "%m.%d.%Y");
		}

		return formats;
	}

	/**
	 * Writes the outline's .trln file and, for Dropbox outlines, uploads it. Returns true also
	 * when nothing is done (package check fails or sync type is not treeline); false only when
	 * writing fails.
	 */
	public boolean exportSync(long outlineId, ArrayList activities) {
		if (!AppUtil.verifyPackage("at.ff.outliner", context, false))
			return true;

		TreepadDatabase db = new TreepadDatabase(context);
		db.openDatabase();

		OutlineSettings mOutline = db.getOutline(outlineId);

		// Full-match regex, so only sync types beginning with "treeline" continue.
		if (!mOutline.getSyncType().matches(new String("treeline.*"))) {
			return true;
		}

		try {
			String sPath = getSyncDirectory(context);

			// Default path under the writable storage directory; sync types ending in "File"
			// instead use the full path kept in syncInfo.
			String fileName = AppUtil.getWritableStorageDirectory(context)
					.getAbsolutePath()
					+ "/outliner/sync/treeline/"
					+ mOutline.getOutlineName().trim() + ".trln";

			if (mOutline.getSyncType().equals(new String("treelineDropBox"))) {
				fileName = sPath + '/' + mOutline.getOutlineName().trim()
						+ ".trln";
			}

			if (mOutline.getSyncType().matches(new String(".*File"))) {
				fileName = mOutline.getSyncInfo();
			}

			// The activities passed in get their uids assigned by writeTrln as a side effect.
			boolean exp = exportToFile(outlineId, fileName, true, activities);

			if (!exp) {
				return false;
			}

			mOutline.getLastSyncInfo1();

			// For treelineUsb with a documents directory, the freshly written local file is also
			// copied there; a failed copy is only logged.
			if ((useDocumentsDirectory
					&& mOutline.getSyncType().equals(
					new String(
							"treelineUsb")))) {
				Uri documentsDirectoryUri = Uri
						.parse(preferences.getString("documentsDirectoryUri",
								null));
				DocumentFileHelper docFile = new DocumentFileHelper(context,
						documentsDirectoryUri);

				boolean copy = docFile.copyFileToDocument(new File(fileName),
						"outliner/sync/treeline/",
						mOutline.getOutlineName().trim() + ".trln");

				if (copy) {
					Log.i("outliner.SyncTreeline",
							"exportSync(), export to DocumentsDirectory successful");
				} else {
					Log.e("outliner.SyncTreeline",
							"exportSync(), export to DocumentsDirectory failed");
				}
			}

			File initialFile = new File(fileName);
			Date fileDat = new Date(initialFile.lastModified());

			if (mOutline.getSyncType().matches(new String(".*File"))) {
				// File-based sync stores time zero, so the next importSync sees a differing time
				// for any file with a nonzero modification time and rereads it.
				fileDat = new Date(0);
			}

			mOutline.setLastSyncDt(fileDat);

			Log.i("outliner.SyncTreeline", "export sync: exporting to card successful "
					+ fileDat + " " + fileName);

			// For Dropbox, syncInfo holds the last known revision, with "-failed" appended while
			// an upload is pending.
			if (mOutline.getSyncType() != null
					&& mOutline.getSyncType().equals(
							new String("treelineDropBox"))) {
				if (mOutline.getSyncInfo() != null
						&& mOutline.getSyncInfo().endsWith("-failed")) {
					Log.i("outliner.SyncTreeline",
							"export sync: "
									+ mOutline.getSyncType()
									+ " - "
									+ fileName
									+ " try to upload failed last upload "
									+ mOutline.getSyncInfo());
					// Removes the 7-character "-failed" suffix so the upload is made against the
					// plain revision, e.g. "abc-failed" becomes "abc".
					mOutline.setSyncInfo(mOutline.getSyncInfo().substring(0,
							mOutline.getSyncInfo().length() - 7));
				}

				AppUtil.showNotification(context,
						"NOTIFICATION_CHANNEL_ID_SYNC",
						(int) mOutline.getOutlineId(),
						context.getString(R.string.dropBoxUpload),
						context.getString(R.string.dropBoxUpload), true, false,
						-1);

				// Returns the new revision on success and null on failure.
				String rev = AppUtil.uploadToDropbox(context,
						"at.ff.outliner", "treeline",
						null, initialFile,
						mOutline.getSyncInfo(), conflictPolicy);

				if (rev != null) {
					Log.i("outliner.SyncTreeline", "export sync: upload to Dropbox successfull "
							+ rev + " " + fileName);
					mOutline.setSyncInfo(rev);

					AppUtil.showNotification(
							context,
							"NOTIFICATION_CHANNEL_ID_SYNC",
							(int) mOutline.getOutlineId(),
							context.getString(R.string.dropBoxUploadSuccessful),
							context.getString(R.string.dropBoxUploadSuccessful),
							true, true, -1);
				} else {
					// Marks the revision once; a null syncInfo stays null.
					if (mOutline.getSyncInfo() != null
							&& !mOutline.getSyncInfo().endsWith("-failed")) {
						mOutline.setSyncInfo(mOutline.getSyncInfo() + "-failed");
					}

					Log.i("outliner.SyncTreeline",
							"export sync: upload to Dropbox failed "
									+ mOutline.getSyncInfo() + " " + fileName);

					AppUtil.showNotification(context,
							"NOTIFICATION_CHANNEL_ID_ERROR",
							(int) mOutline.getOutlineId(),
							context.getString(R.string.dropBoxUploadFailedShort),
							"Outliner: "
									+ context
											.getString(R.string.dropBoxUploadFailedShort),
							true, false, (int) mOutline.getOutlineId());

					// Posting to the main looper lets the toasts show even when exportSync runs on
					// a background thread.
					new Handler(Looper.getMainLooper()).postDelayed(
							new Runnable() {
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

			// Persists the new last sync time and syncInfo; the early return for a failed write
			// skips this.
			db.updateOutline(mOutline);
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("outliner.SyncTreeline", "export sync: IOException");
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				public void run() {
					Toast.makeText(
							context,
							"export sync failed, IOException \\nPlease check if your SD-card is available. \\nChange something and save again to force an export.",
							Toast.LENGTH_LONG).show();
				}
			}, 0);

			return false;
		}

		return true;
	}

	/**
	 * Builds the TreeLine JSON from activities in outline order and writes it to out. The stream
	 * is closed here once written. Returns false, writing nothing, when activities is null.
	 */
	public boolean writeTrln(long outlineId, OutputStream out, boolean enc,
			ArrayList activities) throws IOException {
		// The date format matches the one addActivitiesFromJson parses, so due dates round-trip.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd",
				Locale.US);

		TreepadDatabase db = new TreepadDatabase(context);
		db.openDatabase();
		OutlineSettings mOutline = db.getOutline(outlineId);

		HashSet colors = new HashSet();
		JsonTrln jtrln = new JsonTrln();

		if (activities == null) {
			return false;
		}

		// First pass fixes every uid before any node is built, because the second pass reads uids
		// of later activities as child ids.
		for (int k = 0; k < activities.size(); k++) {
			ActivityItem act = (ActivityItem) activities.get(k);

			boolean unique = !(act.getColor() != null && colors.contains(act
					.getColor()));

			// A fresh 32-hex-digit uid replaces a missing or repeated one; outlines whose sync
			// type lacks "treeline" get new uids on every write.
			if (act.getColor() == null
					|| !unique
					|| !mOutline.getSyncType().contains(new String("treeline"))) {
				act.setColor(UUID.randomUUID().toString()
						.replace("-", ""));
			}

			colors.add(act.getColor());

			// Depth 1 activities become the file's top nodes, in list order.
			if (act.getIntentionPos() == 1) {
				jtrln.properties.topnodes.add(act.getColor());
			}
		}

		for (int l = 0; l < activities.size(); l++) {
			ActivityItem act = (ActivityItem) activities.get(l);
			Node node = new Node();
			node.data.name = act.getActivityName();
			node.data.text = act.getActivityNote();

			if (node.data.text != null) {
				// Plain-text outlines have their note escaped for TreeLine's HTML text field;
				// rich-text outlines only map <strike> back to <s>.
				if (!mOutline.isRichText()) {
					node.data.text = AppUtil.escapeHtml(node.data.text, false,
							false, true, false);
				} else {
					node.data.text = node.data.text.replace("<strike>", "<s>");
					node.data.text = node.data.text.replace("</strike>", "</s>");
				}
			}

			if (act.getDueDate() != null) {
				node.data.dueDat = dateFormat.format(act.getDueDate());
			}

			// Unfinished nodes keep the defaults Finished "False" and format ActivityUnfinished.
			if (act.isFinished()) {
				node.data.finished = "True";
				node.format = "ActivityFinished";
			}

			node.uid = act.getColor();

			// Children are the following activities exactly one level deeper, up to the next at
			// the same or lower depth. With depths 1,2,3,2,1 the first gets the second and fourth;
			// the third is the second's child and the fifth stops the scan.
			if (l < activities.size() - 1) {
				int pos = act.getIntentionPos();

				for (int i = l + 1; i < activities.size(); i++) {
					ActivityItem actAhead = (ActivityItem) activities.get(i);

					if (actAhead.getIntentionPos() <= pos) {
						break;
					}

					if (actAhead.getIntentionPos() == pos + 1) {
						node.children.add(actAhead.getColor());
					}
				}
			}

			jtrln.nodes.add(node);
		}

		// Parsed into a JsonElement so the formats are embedded as JSON structure rather than a
		// quoted string.
		jtrln.formats = new com.google.gson.JsonParser()
				.parse(getFormatsJson(context));

		// Transient fields (Nombre, Done) are left out on write; HTML escaping is off so note tags
		// stay literal.
		com.google.gson.Gson gson = new com.google.gson.GsonBuilder().setPrettyPrinting()
				.excludeFieldsWithModifiers(java.lang.reflect.Modifier.TRANSIENT)
				.disableHtmlEscaping().create();

		String json = gson.toJson(jtrln);

		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out),
				8192);
		writer.write(json);
		writer.flush();
		writer.close();

		return true;
	}

	/**
	 * The stream is closed in finally even if writeTrln throws; pretty is passed on as writeTrln's
	 * enc argument.
	 */
	public boolean exportToFile(long outlineId, String filename,
			boolean pretty, ArrayList activities) throws IOException {
		File f = new File(filename);
		FileOutputStream out = new FileOutputStream(f);

		try {
			return writeTrln(outlineId, out, pretty, activities);
		} finally {
			out.close();
		}
	}

	/**
	 * Brings the outline up to date from its .trln file. Returns true only when the activities
	 * were replaced; no change, a skipped first import or any failure returns false.
	 */
	public boolean importSync(long outlineId) {
		ArrayList importedActivities = new ArrayList();

		if (!AppUtil.verifyPackage("at.ff.outliner", context, false))
			return false;

		TreepadDatabase db = new TreepadDatabase(context);
		db.openDatabase();

		OutlineSettings mOutline = db.getOutline(outlineId);

		if (!mOutline.getSyncType().matches(new String("treeline.*"))) {
			return false;
		}

		try {
			String fileName = AppUtil.getWritableStorageDirectory(context)
					.getAbsolutePath()
					+ "/outliner/sync/treeline/"
					+ mOutline.getOutlineName().trim() + ".trln";

			// Revision before this sync; a null value marks an outline that has never synced with
			// Dropbox.
			String prevRev = mOutline.getSyncInfo();

			if (mOutline.getSyncType().equals(new String("treelineDropBox"))) {
				fileName = getSyncDirectory(context) + '/'
						+ mOutline.getOutlineName().trim() + ".trln";
			}

			if (mOutline.getSyncType().matches(new String(".*File"))) {
				fileName = mOutline.getSyncInfo();
			}

			File initialFile = new File(fileName);

			if (mOutline.getSyncType().equals(new String("treelineDropBox"))) {
				String rev;
				// A pending failed upload is retried first, against the revision without its
				// suffix, so local changes are not overwritten by the download.
				if (mOutline.getSyncInfo() != null
						&& mOutline.getSyncInfo().endsWith("-failed")) {
					Log.i("outliner.SyncTreeline",
							"import sync: "
									+ mOutline.getSyncType()
									+ " - "
									+ fileName
									+ " try to upload failed last upload "
									+ mOutline.getSyncInfo());
					rev = AppUtil.uploadToDropbox(context, "at.ff.outliner",
							"treeline", null,
							initialFile, mOutline.getSyncInfo().substring(
									0,
									mOutline.getSyncInfo().length() - 7),
							conflictPolicy);

					if (rev != null) {
						mOutline.setSyncInfo(rev);
						db.updateOutline(mOutline);
						Log.i("outliner.SyncTreeline",
								"import sync: "
										+ mOutline.getSyncType()
										+ " - "
										+ fileName
										+ " upload of failed last upload successful "
										+ mOutline.getSyncInfo());
					}
				}

				// Clears any earlier notification for this outline before downloading.
				notificationManager.cancel((int) mOutline.getOutlineId());

				// download the file from dropbox
				rev = AppUtil.downloadFromDropbox(context, "at.ff.outliner",
						"treeline",
						initialFile, mOutline.getSyncInfo());

				// A missing remote file on a first Dropbox sync triggers an export, which uploads
				// the local outline, and then a fresh download.
				if (rev == null && prevRev == null
						&& AppUtil.getDropboxException() != null
						&& AppUtil.getDropboxException().getMessage().contains("not_found")) {
					Log.i("outliner.SyncTreeline",
							"first import sync, upload to Dropbox: "
									+ mOutline.getSyncType() + " - " + outlineId);

					boolean exportSuccessful = exportSync(outlineId, db
							.fetchActivities(outlineId, "rowPos"));

					if (exportSuccessful) {
						rev = AppUtil.downloadFromDropbox(context, "at.ff.outliner", "treeline",
								initialFile, mOutline.getSyncInfo());

						// Setting prevRev to "-1" makes the downloaded revision count as new and
						// keeps the first-sync guard below from blocking the import.
						prevRev = "-1";
					}
				}

				// A failed download raises an error notification that opens ActivityList for this
				// outline and ends the sync.
				if (rev == null) {
					notificationBuilder = new androidx.core.app.NotificationCompat.Builder(
							context, "NOTIFICATION_CHANNEL_ID_ERROR");
					Intent resultIntent = new Intent(context,
							ActivityList.class);
					resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					resultIntent.putExtra("outline_id",
							mOutline.getOutlineId());

					pendingIntent = PendingIntent.getActivity(
							context, (int) mOutline.getOutlineId(),
							resultIntent, PendingIntent.FLAG_UPDATE_CURRENT
									| PendingIntent.FLAG_IMMUTABLE);
					notification = notificationBuilder
							.setContentIntent(pendingIntent)
							.setSmallIcon(R.drawable.ic_format_list_bulleted_white_24dp)
							.setTicker(context
									.getString(R.string.dropBoxDownloadFailedShort))
							.setAutoCancel(true)
							.setContentTitle(context
									.getString(R.string.dropBoxDownloadFailedShort))
							.setContentText("Outliner: "
									+ context
											.getString(R.string.dropBoxDownloadFailedShort))
							.build();
					notificationManager.notify(
							(int) mOutline.getOutlineId(), notification);

					((Activity) context).runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(context,
									context.getString(R.string.dropBoxDownloadFailed),
									Toast.LENGTH_LONG).show();
						}
					});

					return false;
				} else if (prevRev != null) {
					// Same revision as before means the remote file is unchanged, so nothing is
					// read.
					if (rev.equals(prevRev)) {
						return false;
					}

					Log.i("outliner.SyncTreeline",
							"import sync: "
									+ mOutline.getSyncType()
									+ " - "
									+ fileName
									+ " download new revision from Dropbox successful "
									+ rev);

					notificationBuilder = new androidx.core.app.NotificationCompat.Builder(context,
							"NOTIFICATION_CHANNEL_ID_SYNC");
					pendingIntent = PendingIntent.getActivity(context, 0,
							new Intent(), PendingIntent.FLAG_UPDATE_CURRENT
									| PendingIntent.FLAG_IMMUTABLE);
					notification = notificationBuilder
							.setContentIntent(pendingIntent)
							.setSmallIcon(R.drawable.ic_format_list_bulleted_white_24dp)
							.setTicker(context
									.getString(R.string.dropBoxDownloadSuccessful))
							.setAutoCancel(true)
							.setContentTitle(context
									.getString(R.string.dropBoxDownloadSuccessful))
							.setContentText(context
									.getString(R.string.dropBoxDownloadSuccessful))
							.build();
					notificationManager.notify(
							(int) mOutline.getOutlineId(), notification);

					// Copied to a final local for the anonymous Runnable; the Handler is created
					// inside runOnUiThread so it binds to the main looper, and it removes the
					// success notice after two seconds.
					final int notificationId = (int) mOutline.getOutlineId();

					((Activity) context).runOnUiThread(new Runnable() {
						public void run() {
							new Handler().postDelayed(new Runnable() {
								public void run() {
									notificationManager.cancel(notificationId);
								}
							}, 2000);
						}
					});
				}

				// Held on the outline object; it reaches the database through the updateOutline
				// call after a successful import.
				mOutline.setSyncInfo(rev);
			}

			if (useDocumentsDirectory
					&& mOutline.getSyncType().equals(
							new String("treelineUsb"))) {
				Uri documentsDirectoryUri = Uri
						.parse(preferences.getString("documentsDirectoryUri",
								null));
				DocumentFileHelper docFile = new DocumentFileHelper(context,
						documentsDirectoryUri);

				// Passes the last sync time to the copy helper along with the target file.
				boolean copy = docFile.copyDocumentToFile(mOutline
						.getOutlineName().trim()
						+ ".trln", "outliner/sync/treeline/", initialFile,
						mOutline.getLastSyncDt().getTime());

				if (copy) {
					Log.i("outliner.SyncTreeline",
							"importSync(), import from DocumentsDirectory successful");
				} else {
					Log.e("outliner.SyncTreeline",
							"importSync(), import from DocumentsDirectory failed");
					// Deleting the local file on a failed copy makes the check below treat it as
					// missing and export instead.
					initialFile.delete();
				}
			}

			Date fileDat = new Date(initialFile.lastModified());

			Log.i("outliner.SyncTreeline", "import sync: "
					+ mOutline.getSyncType() + " - " + fileName);

			Log.i("outliner.SyncTreeline", "import sync lastSyncDt/fileDat/now: "
					+ AppUtil.dateTimeFormat.format(mOutline.getLastSyncDt())
					+ "/" + AppUtil.dateTimeFormat.format(fileDat) + "/"
					+ AppUtil.dateTimeFormat.format(AppUtil.now()));

			// Local activities fetched before any export, used to merge state into imported nodes.
			ArrayList act = db.fetchActivities(outlineId, "rowPos");

			// export on first sync if trln does not exist on USB stick
			if (!initialFile.exists() || initialFile.length() == 0) {
				Log.i("outliner.SyncTreeline", "import sync, export on first USB sync: "
						+ mOutline.getSyncType() + " - " + fileName);

				boolean exportSuccessful = exportSync(outlineId, db
						.fetchActivities(outlineId, "rowPos"));

				if (!exportSuccessful) {
					Log.i("outliner.SyncTreeline", "import sync, export on first USB sync failed: "
							+ mOutline.getSyncType() + " - " + fileName);
				}
				// Re-reads the time after the export so the comparison below sees the file just
				// written.
				fileDat = new Date(initialFile.lastModified());
			}

			// Compares whole seconds: stored 1700000000123 ms and file 1700000000999 ms both give
			// 1700000000, so no import happens.
			if (mOutline.getLastSyncDt().getTime() / 1000 != fileDat.getTime() / 1000) {
				importedActivities = readTrlnFile(outlineId, mOutline,
						fileName, true, null);
			} else {
				importedActivities = null;
			}

			// On a first sync with no stored revision, a file never overwrites an outline that
			// already has activities.
			if (importedActivities != null
					&& mOutline.isNeverSynced()
					&& prevRev == null
					&& (db.countActivities(outlineId, "all") > 0)) {
				Log.i("outliner.SyncTreeline",
						"import sync, no import for filled Outline on first sync: "
								+ mOutline.getSyncType() + " - " + fileName);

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

			// For each imported node whose uid matches a local activity, keeps the local collapsed
			// state, last-modified time and finished date, and stamps now as finished date for
			// newly finished ones.
			if (importedActivities != null) {
				for (int i = 0; i < importedActivities.size(); i++) {
					for (int j = 0; j < act.size(); j++) {
						if (((ActivityItem) importedActivities.get(i)).getColor()
								.equals(((ActivityItem) act.get(j)).getColor())) {
							((ActivityItem) importedActivities.get(i))
									.setCollapsed(((ActivityItem) act.get(j))
											.isCollapsed());
							((ActivityItem) importedActivities.get(i))
									.setLastModified(((ActivityItem) act.get(j))
											.getLastModified());
							((ActivityItem) importedActivities.get(i))
									.setFinishedDate(((ActivityItem) act.get(j))
											.getFinishedDate());

							if (((ActivityItem) importedActivities.get(i))
									.isFinished()
									&& ((ActivityItem) importedActivities.get(i))
											.getFinishedDate() == null) {
								((ActivityItem) importedActivities.get(i))
										.setFinishedDate(AppUtil.now());
							}
						}
					}
				}

				// All activities of the outline are replaced by the imported list, in file order.
				db.replaceAllActivities(outlineId, importedActivities);

				if (mOutline.getSyncType().matches(new String(".*File"))) {
					fileDat = new Date(0);
				}

				// Storing the file time makes the next importSync skip the file until it changes;
				// File types store zero as in exportSync.
				mOutline.setLastSyncDt(fileDat);
				mOutline.setLastSyncInfo2(null);
				db.updateOutline(mOutline);

				return true;
			}

			return false;

		} catch (IOException e) {
			e.printStackTrace();
			Log.e("outliner.SyncTreeline", "import sync: IOException");

			((Activity) context).runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(context, "sync failed, I/O error",
							Toast.LENGTH_LONG).show();
				}
			});

			return false;
		}
	}

	/**
	 * Reads TreeLine JSON from in and appends the activities to activities, creating the list when
	 * null. Returns null, after showing a message, when the JSON cannot be parsed or has no
	 * properties.
	 */
	public ArrayList parseTrln(long outlineId, OutlineSettings outline, InputStream in,
			boolean isVersion3, ArrayList activities) throws IOException {
		if (activities == null) {
			activities = new ArrayList();
		}

		BufferedReader hr = new BufferedReader(new InputStreamReader(in), 8192);

		// Only static fields are excluded here, so the transient Nombre and Done fields are read
		// although writeTrln never writes them.
		com.google.gson.Gson gson = new com.google.gson.GsonBuilder().excludeFieldsWithModifiers(java.lang.reflect.Modifier.STATIC).create();

		JsonTrln jtrln = null;

		try {
			jtrln = gson.fromJson(hr, JsonTrln.class);
		} catch (Exception ex) {
			((Activity) context).runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(context,
							"import TRLN failed, File is not a valid Treeline file.",
							Toast.LENGTH_LONG).show();
					Toast.makeText(context,
							"import TRLN failed, File is not a valid Treeline file.",
							Toast.LENGTH_LONG).show();
					Toast.makeText(context,
							"import TRLN failed, File is not a valid Treeline file.",
							Toast.LENGTH_LONG).show();
				}
			});
			Log.e("outliner.SyncTreeline",
					"import TRLN failed, File is not a valid Treeline file.", ex);
			hr.close();
			return null;
		}

		hr.close();

		if (jtrln != null && jtrln.properties != null) {
		} else {
			((Activity) context).runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(
							context,
							"import TRLN failed, File is not a valid Treeline file or empty.",
							Toast.LENGTH_LONG).show();
					Toast.makeText(
							context,
							"import TRLN failed, File is not a valid Treeline file or empty.",
							Toast.LENGTH_LONG).show();
					Toast.makeText(
							context,
							"import TRLN failed, File is not a valid Treeline file or empty.",
							Toast.LENGTH_LONG).show();
				}
			});

			Log.e("outliner.SyncTreeline",
					"import TRLN failed, File is not a valid Treeline file or empty.");
			return null;
		}

		// Each top node starts a depth-first walk at depth 1.
		for (int i = 0; i < jtrln.properties.topnodes.size(); i++) {
			addActivitiesFromJson(outline, activities, jtrln,
					jtrln.properties.topnodes.get(i), 1, isVersion3);
		}

		return activities;
	}

	/**
	 * Opens fileName and hands it to parseTrln; a missing or empty file, or a failure opening it,
	 * shows a message and returns null.
	 */
	public ArrayList readTrlnFile(long outlineId, OutlineSettings outline,
			String fileName, boolean isVersion3, ArrayList activities)
			throws IOException {
		FileInputStream in;
		try {
			File initialFile = new File(fileName);
			if (initialFile.exists() && initialFile.length() != 0) {
				in = new FileInputStream(fileName);
			} else {
				((Activity) context).runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(context,
								"import trln failed, File does not exist or is empty.",
								Toast.LENGTH_LONG).show();
						Toast.makeText(context,
								"import trln failed, File does not exist or is empty.",
								Toast.LENGTH_LONG).show();
						Toast.makeText(context,
								"import trln failed, File does not exist or is empty.",
								Toast.LENGTH_LONG).show();
					}
				});
				Log.e("outliner.SyncTreeline",
						"import trln failed, File does not exist or is empty. " + fileName);
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();

			((Activity) context).runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(
							context,
							"import trln failed, IOException \nPlease check if your SD-card is available.",
							Toast.LENGTH_LONG).show();
					Toast.makeText(
							context,
							"import trln failed, IOException \nPlease check if your SD-card is available.",
							Toast.LENGTH_LONG).show();
					Toast.makeText(
							context,
							"import trln failed, IOException \nPlease check if your SD-card is available.",
							Toast.LENGTH_LONG).show();
				}
			});

			Log.e("outliner.SyncTreeline",
					"import trln failed, IOException. " + fileName);

			return null;
		}

		return parseTrln(outlineId, outline, in, isVersion3, activities);

	}

	/**
	 * Top-level shape of a .trln file as read and written through Gson.
	 */
	private class JsonTrln {
		com.google.gson.JsonElement formats;

		ArrayList<Node> nodes = new ArrayList<>();
		Properties properties = new Properties();
	}

	private class Properties {
		/**
		 * Version written into every exported file.
		 */
		String tlversion = "3.0.3";
		ArrayList<String> topnodes = new ArrayList<>();
	}

	private class Node {
		ArrayList<String> children = new ArrayList<>();
		Data data = new Data();
		/**
		 * Format name taken from getFormatsJson; writeTrln switches finished nodes to
		 * ActivityFinished.
		 */
		String format = "ActivityUnfinished";
		String uid = null;
	}

	/**
	 * Node fields under TreeLine's field names; Nombre and Done are transient, so they are only
	 * read as alternatives to Name and Finished.
	 */
	private class Data {
		@com.google.gson.annotations.SerializedName("Name")
		String name = null;
		@com.google.gson.annotations.SerializedName("Nombre")
		transient String nombre = null;
		@com.google.gson.annotations.SerializedName("Text")
		String text = null;
		@com.google.gson.annotations.SerializedName("DueDat")
		String dueDat = null;
		@com.google.gson.annotations.SerializedName("Finished")
		String finished = "False";
		@com.google.gson.annotations.SerializedName("Done")
		transient String done = "False";
	}
}
