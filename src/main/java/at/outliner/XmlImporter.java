/*
 * Converts outlines between three forms: flat lists of ActivityItem, Bonsai OTL XML and a
 * 15-column CSV layout. In the list, the intention position gives each item's nesting depth. It
 * also runs the file and Dropbox sync for outlines whose sync type starts with "bonsai".
 * exportSync writes a temporary OTL with an empty head, splices in the head stored with the
 * outline plus the recorded deleted ids, and writes the sync file; for Dropbox it then uploads the
 * file and keeps the returned revision. importSync first brings the sync file up to date, parses
 * it only when its date differs from the stored sync date, then replaces the outline's activities
 * and stores the file's head for the next export. The charsetName field is shared between calls:
 * parseOtlXml sets it, and readHeader reads with it.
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

import app.util.AppUtil;
import app.util.CsvReader;
import app.util.CsvWriter;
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
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Every toast path casts the held Context to Activity, so callers that can reach an error branch
 * have to pass an Activity. The database, preferences and notification manager are all reached
 * through that same context.
 */
public class XmlImporter {

    /**
     * Fetched in the constructor. The builder, notification and pending intent below are rebuilt
     * by importSync after each Dropbox download, and each notification is posted under the outline
     * id.
     */
    private NotificationManager notificationManager = null;
    private NotificationCompat.Builder notificationBuilder = null;
    private Notification notification = null;
    private PendingIntent pendingIntent = null;

    // charset for reading the header, updated to the encoding of the last parsed file
    String charsetName = "Windows-1252";

    Context context;
    private SharedPreferences prefs;
    /**
     * Read once in the constructor, defaulting to "overwrite", and passed unchanged to every
     * Dropbox upload. A later preference change is seen only by a new XmlImporter.
     */
    private String conflictResolution;
    /**
     * When true, bonsaiUsb outlines are also copied to and from the documents tree whose URI is
     * stored under "documentsDirectoryUri".
     */
    private boolean useDocumentsDirectory;

    /**
     * Reads both preferences once, so the values stay fixed for the life of this instance.
     */
    public XmlImporter(Context context) {
        this.context = context;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        conflictResolution = prefs.getString("dropboxConflictResolution", "overwrite");
        useDocumentsDirectory = prefs.getBoolean("useDocumentsDirectory", false);
    }

    /**
     * Builds the writable storage root plus "/outliner/sync/bonsai". Sync files inside it are
     * named after the trimmed outline name with ".OTL" appended.
     */
    public static String getBonsaiSyncPath(Context context) {
        return AppUtil.getWritableStorageDirectory(context).getAbsolutePath() + "/outliner/sync/bonsai";
    }

    /***
     * writes CSV file to OutputStream
     * @param outlineId
     * @param outStream
     * @param df
     * @param charsetName
     * @param activities
     */
    public boolean exportCsv(long outlineId, OutputStream outStream, SimpleDateFormat df, String charsetName, ArrayList<ActivityItem> activities) throws IOException {
        // One array is reused for every row, so each column is assigned again on every pass.
        // Column 6 is always "0" and columns 12 and 13 are always empty.
        String[] nextLine = new String[15];
        ActivityItem activity;

        // A null list returns false before the stream is wrapped or written. An empty list
        // produces an empty CSV.
        if (activities == null)
            return false;

        // The charset name comes from the caller, so importCsv must be given the same name to read
        // the file back correctly.
        OutputStreamWriter w = new OutputStreamWriter(outStream, Charset.forName(charsetName));
        CsvWriter csvw = new CsvWriter(new BufferedWriter(w, 8192));

        for (int i = 0; i < activities.size(); i++) {
            activity = activities.get(i);

            nextLine[0] = activity.getActivityName();
            nextLine[1] = Long.toString(activity.getSyncId());

            // activity type
            nextLine[2] = "1";
            if (activity.getActivityType().equals("simple"))
                nextLine[2] = "0";
            if (activity.getActivityType().equals("todo"))
                nextLine[2] = "1";
            if (activity.getActivityType().equals("task"))
                nextLine[2] = "2";

            // The CSV level is zero-based, while intention positions start at 1 for top-level
            // items. importCsv adds the 1 back: position 3 is written as 2 and read again as 3.
            nextLine[3] = Integer.toString(activity.getIntentionPos() - 1); // level
            // Completion is written only as 0 or 100. importCsv treats any value other than "0" as
            // finished.
            nextLine[4] = "0"; // percentComplete

            if (activity.isFinished())
                nextLine[4] = "100";

            nextLine[5] = Integer.toString(activity.getPriority());
            nextLine[6] = "0";
            nextLine[7] = "";

            // Unset dates become empty cells. importCsv parses each cell with a ParsePosition, so
            // an empty cell comes back as a null date.
            if (activity.getCreatedDate() != null)
                nextLine[7] = df.format(activity.getCreatedDate()); // createdDate
            nextLine[8] = "";  // startDate
            if (activity.getStartDate() != null)
                nextLine[8] = df.format(activity.getStartDate()); // startDate
            nextLine[9] = "";
            if (activity.getDueDate() != null)
                nextLine[9] = df.format(activity.getDueDate()); // dueDate
            nextLine[10] = "";
            if (activity.getFinishedDate() != null)
                nextLine[10] = df.format(activity.getFinishedDate()); // completedDate
            // An empty or missing context is written as "Unfiled". importCsv stores that text as
            // the context, so such items come back with context "Unfiled".
            nextLine[11] = "Unfiled";
            if (activity.getContext() != null && activity.getContext().length() > 0)
                nextLine[11] = activity.getContext(); // context

            nextLine[12] = "";
            nextLine[13] = "";

            nextLine[14] = activity.getActivityNote();

            // Rows follow list order. Outline structure is carried only by the level column.
            csvw.writeNext(nextLine);
        }
        csvw.close();

        Log.i("outliner.SyncBonsai", "exportCSV successful");
        return true;
    }

    /***
     * writes OutputStream for Bonsai
     * @param outlineId
     * @param outStream
     * @param encoding
     * @param useMarkup
     * @param activities
     * @throws IOException
     */
    public boolean exportOtl(long outlineId, OutputStream outStream, String encoding, boolean useMarkup, ArrayList<ActivityItem> activities) throws IOException {
        // Dates are written like "05 Mar 2021 14:30" in the device time zone. parseOtlXml parses
        // the same pattern in UTC and then subtracts the local offset, which gives back the same
        // local wall-clock time.
        SimpleDateFormat formatOtl = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.US);

        // Returns false before anything is written to the stream.
        if (activities == null)
            return false;

        XmlSerializer xmlSerializer = Xml.newSerializer();
        try {
            xmlSerializer.setOutput(outStream, encoding);
            // Passing true writes the XML declaration with the given encoding and
            // standalone="yes".
            xmlSerializer.startDocument(encoding, Boolean.valueOf("true"));
            xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            // bonsai-outline
            xmlSerializer.startTag(null, "bonsai-outline");
            xmlSerializer.attribute(null, "version", "4.1");

            xmlSerializer.startTag(null, "head");
            // Without markup a fixed rollup head is written. With markup the head stays empty, and
            // exportSync swaps in the stored head afterwards.
            if (!useMarkup) {
                xmlSerializer.startTag(null, "rollup");
                xmlSerializer.attribute(null, "dates", "0");
                xmlSerializer.attribute(null, "status", "0");
                xmlSerializer.startTag(null, "rollup-custom");
                xmlSerializer.attribute(null, "enable", "0");
                xmlSerializer.attribute(null, "modified", "1");
                xmlSerializer.endTag(null, "rollup-custom");
                xmlSerializer.endTag(null, "rollup");
            }
            xmlSerializer.endTag(null, "head");

            // tagCount holds the depth of the item still open. Each pass closes whatever the new
            // item's intention position requires, then opens the new item and leaves it open for
            // the next pass or the final loop.
            ActivityItem activity;
            int tagCount = 0;
            int i = 0;
            while (i < activities.size()) {
                activity = activities.get(i);

                // Deeper than the open item: one <items> is opened inside it, or at top level for
                // the first item. Only one list is opened per item, so nesting is correct when
                // levels rise one step at a time, for example 1 to 2.
                if (activity.getIntentionPos() > tagCount) {
                    xmlSerializer.startTag(null, "items");
                }
                // Same depth: the open sibling is closed before the new item starts.
                if (activity.getIntentionPos() == tagCount) {
                    xmlSerializer.endTag(null, "item");
                }
                // Shallower: the open item is closed, then one </items></item> pair is emitted per
                // level climbed. Going from position 3 to 1 emits
                // </item></items></item></items></item> before the new <item>.
                if (activity.getIntentionPos() < tagCount) {
                    xmlSerializer.endTag(null, "item");
                    for (int tagstoend = activity.getIntentionPos(); tagstoend < tagCount; tagstoend++) {
                        xmlSerializer.endTag(null, "items");
                        xmlSerializer.endTag(null, "item");
                    }
                }
                tagCount = activity.getIntentionPos();
                // item
                xmlSerializer.startTag(null, "item");
                // An id attribute is written only for positive sync ids. Items without one keep
                // the ActivityItem default sync id when parsed back.
                if (activity.getSyncId() > 0)
			        xmlSerializer.attribute(null, "id", Long.toString(activity.getSyncId()));
                xmlSerializer.attribute(null, "type", activity.getActivityType());
                xmlSerializer.attribute(null, "priority", Integer.toString(activity.getPriority()));
                if (activity.getContext() != null && activity.getContext().length() > 0)
                    xmlSerializer.attribute(null, "category", activity.getContext());
                // percent-complete is always written, as 100 or 0. parseOtlXml marks an item
                // finished only for exactly "100".
                if (activity.isFinished())
                    xmlSerializer.attribute(null, "percent-complete", "100");
	            else
                    xmlSerializer.attribute(null, "percent-complete","0");
                if (activity.getCreatedDate() != null)
                    xmlSerializer.attribute(null, "create-date", formatOtl.format(activity.getCreatedDate()));
                if (activity.getStartDate() != null)
                    xmlSerializer.attribute(null, "start-date", formatOtl.format(activity.getStartDate()));
                if (activity.getDueDate() != null)
                    xmlSerializer.attribute(null, "due-date", formatOtl.format(activity.getDueDate()));
                if (activity.getFinishedDate() != null)
                    xmlSerializer.attribute(null, "completed-date", formatOtl.format(activity.getFinishedDate()));
                // last-modified is written whenever it is set, even without markup. parseOtlXml
                // reads it back only when useMarkup is true.
                if (activity.getLastModified() != null)
                    xmlSerializer.attribute(null, "last-modified", formatOtl.format(activity.getLastModified()));
                if (activity.isCollapsed())
                    xmlSerializer.attribute(null, "collapsed", "1");
                // With markup, the item's color string goes into the "modified" attribute.
                // parseOtlXml reads that same attribute back into the color.
                if (useMarkup && activity.getColor() != null && activity.getColor().length() > 0)
                    xmlSerializer.attribute(null, "modified", activity.getColor());

                // Name and note are written as CDATA sections, so markup characters in them stay
                // literal. An empty note is left out, while an empty name still gets an empty text
                // element.
                if (activity.getActivityName() != null) {
                    // text
                    xmlSerializer.startTag(null, "text");
                    xmlSerializer.cdsect(activity.getActivityName());
                    xmlSerializer.endTag(null, "text");
                }
                if (activity.getActivityNote() != null && activity.getActivityNote().length() > 0) {
                    xmlSerializer.startTag(null, "note");
                    xmlSerializer.cdsect(activity.getActivityNote());
                    xmlSerializer.endTag(null, "note");
                }
                i += 1;
            }
            // After the last item, tagCount pairs of </item></items> close the last open item and
            // every list around it. Ending at depth 2 emits </item></items></item></items>.
            if (tagCount >= 1) {
                while (tagCount >= 1) {
                    xmlSerializer.endTag(null, "item");
                    xmlSerializer.endTag(null, "items");
                    tagCount -= 1;
                }
            }
            // bonsai-outline
            xmlSerializer.endTag(null, "bonsai-outline");
            // endDocument closes any start tags still open. flush then pushes the buffered XML
            // into the stream before it is closed.
            xmlSerializer.endDocument();
            // write xml data into the OutputStream
            xmlSerializer.flush();
            //finally we close the stream
            outStream.close();
        } catch (IllegalArgumentException e) {
            // Only these two unchecked serializer exceptions become a toast plus false. An
            // IOException from writing is not caught here and propagates to the caller.
            e.printStackTrace();
            ((Activity) context).runOnUiThread(new Runnable() { public void run() {
                Toast.makeText(context,"export sync failed, IllegalArgumentException", Toast.LENGTH_LONG).show();
            }});
            return false;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            ((Activity) context).runOnUiThread(new Runnable() { public void run() {
                Toast.makeText(context,"export sync failed, IllegalStateException", Toast.LENGTH_LONG).show();
            }});
            return false;
        }
        Log.i("outliner.SyncBonsai", "exportOTL successful");
        return true;
    }

    /***
     * writes .OTL file to path for Bonsai
     * @param keyId
     * @param path
     * @param encoding
     * @param useMarkup
     * @param activities
     * @throws IOException
     */
    public boolean exportOtlFile(long keyId, String path, String encoding, boolean useMarkup, ArrayList<ActivityItem> activities) throws IOException {
        // FileOutputStream creates or truncates the file at once. exportOtl closes the stream
        // after a successful write.
        File outFile = new File(path);
        FileOutputStream f = new FileOutputStream(outFile);
        Log.i("outliner.SyncBonsai", "exportOTL: " + path);

        return exportOtl(keyId, f, encoding, useMarkup, activities);
    }

    /**
     * Export outline to its Bonsai sync file and upload it to Dropbox if configured
     * @param outlineId
     * @param activities
     */
    public boolean exportSync(long outlineId, ArrayList<ActivityItem> activities) {
        String offlineOutlinerId = "at.ff.outliner";
        // Unless AppUtil.verifyPackage accepts this package id, nothing is exported and true is
        // returned. True is also returned for outlines whose sync type does not start with
        // "bonsai".
        if (AppUtil.verifyPackage(offlineOutlinerId, context, false)) {
            TreepadDatabase db = new TreepadDatabase(context);
            db.openDatabase();

            // The outline row supplies the sync type and name, the stored head in lastSyncInfo1,
            // the pending deleted ids in lastSyncInfo2 and, for Dropbox, the last revision in
            // syncInfo.
            OutlineSettings outline = db.getOutline(outlineId);

            if (outline.getSyncType().matches(new String("bonsai.*"))) {
                try {
                    String filePath = getBonsaiSyncPath(context);
                    // Default target is <storage>/outliner/sync/bonsai/<trimmed name>.OTL. For
                    // bonsaiDropBox the reassignment below builds the same path through
                    // getBonsaiSyncPath. For sync types ending in "File", syncInfo holds the full
                    // path to write instead.
                    String fileName = AppUtil.getWritableStorageDirectory(context).getAbsolutePath() + "/outliner/sync/bonsai"
                            + "/" + outline.getOutlineName().trim() + ".OTL";
                    String cloudFileName = fileName;
                    if (outline.getSyncType().equals(new String("bonsaiDropBox")))
                        cloudFileName = filePath + "/" + outline.getOutlineName().trim() + ".OTL";
                    if (outline.getSyncType().matches(new String(".*File")))
                        cloudFileName = outline.getSyncInfo();

                    // write temp file in OtlXml format
                    File tempFile = File.createTempFile("outliner", "tmp");
                    // The temp file is written in UTF-8 with markup, so colors go out as
                    // "modified" and the head is left empty. A false result from exportOtl ends
                    // the export with false.
                    if (!exportOtlFile(outlineId, tempFile.getPath(), "UTF-8", true, activities))
                        return false;

                    // get <head> tag from sql or create new
                    String dbHeadString = outline.getLastSyncInfo1();
                    // With no stored head yet, a default head is built with generation 1 and an
                    // empty sync-info element, which gives the deleted ids below a place to go.
                    if (dbHeadString == null || dbHeadString.length() == 0)
                        dbHeadString = "<head>\n"
                                + "<rollup dates=\"1\" status=\"0\">"
                                + "<rollup-custom enable=\"0\" modified=\"0\"/></rollup>\n"
                                + "<sync-info generation=\"1\" modified=\"1\">" + "</sync-info>\n" + "</head>\n";

                    // add deleted items to <sync-info> tag
                    String deletedString = new String("");
                    // The last two characters of lastSyncInfo2 are cut before splitting on ", ". A
                    // value like "12, 34, " yields ids 12 and 34, written as two <deleted-item>
                    // elements inside <deleted-items>.
                    if (outline.getLastSyncInfo2() != null && outline.getLastSyncInfo2().length() > 0) {
                        deletedString = deletedString.concat("<deleted-items>\n");
                        String[] deletedArray = outline.getLastSyncInfo2().substring(0, outline.getLastSyncInfo2().length() - 2).split(", ");
                        ArrayList<String> deletedList = new ArrayList<String>(Arrays.asList(deletedArray));
                        for (String s : deletedList)
                            deletedString = deletedString.concat("<deleted-item id=\"" + s + "\"/>\n");
                        deletedString = deletedString.concat("</deleted-items>");

                        // The list is inserted just before the first </sync-info>. A stored head
                        // without that closing tag is written without the deleted ids.
                        dbHeadString = dbHeadString.replaceFirst("</sync-info>", deletedString + "\n</sync-info>");
                    }

                    // replaceHead works line by line and swaps the first line containing "<head"
                    // for the whole stored head. The temp file was written with useMarkup true, so its
                    // own head is empty and has no child lines left behind.
                    replaceHead(dbHeadString, tempFile, cloudFileName);
                    // note: at this point only <head> in cloudFileName differs from tempFile
                    tempFile.delete();

                    // export to /Outliner folder per DocumentsDirectory
                    if (useDocumentsDirectory && outline.getSyncType().equals(new String("bonsaiUsb"))) {
                        // Only bonsaiUsb with the documents option copies the finished file into
                        // the documents tree under outliner/sync/bonsai/. A failed copy is only
                        // logged, and the export carries on.
                        Uri uri = Uri.parse(prefs.getString("documentsDirectoryUri", null));
                        DocumentFileHelper dh = new DocumentFileHelper(context, uri);
                        if (dh.copyFileToDocument(new File(cloudFileName), "outliner/sync/bonsai/", outline.getOutlineName().trim() + ".OTL"))
                            Log.i("outliner.SyncBonsai", "exportSync(), export to DocumentsDirectory successful");
                        else
                            Log.e("outliner.SyncBonsai", "exportSync(), export to DocumentsDirectory failed");
                    }

                    // write back modified date
                    File file = new File(cloudFileName);
                    // For .*File sync types the sync date is stored as the epoch. importSync then
                    // sees any real file date as changed and reads the file again.
                    Date fileDat = new Date(file.lastModified());
                    // For example, a file dated 10:15 is recorded as 10:15 for USB and Dropbox
                    // sync, but as the epoch for File sync types.
                    if (outline.getSyncType().matches(new String(".*File")))
                        fileDat = new Date(0);
                    // This changes only the in-memory outline. It reaches the database through
                    // updateOutline at the end of this block.
                    outline.setLastSyncDt(fileDat);
                    Log.i("outliner.SyncBonsai", "export sync: exporting to card successful " + fileDat + " " + cloudFileName);

                    // upload to DropBox
                    if (outline.getSyncType() != null && outline.getSyncType().equals(new String("bonsaiDropBox"))) {
                        // try to upload again failed upload
                        if (outline.getSyncInfo() != null && outline.getSyncInfo().endsWith("-failed")) {
                            // A revision ending in "-failed" marks an upload that failed last
                            // time.
                            Log.i("outliner.SyncBonsai", "export sync: " + outline.getSyncType() + " - " + cloudFileName
                                    + " try to upload failed last upload " + outline.getSyncInfo());
                            // Cuts the seven characters of "-failed", so this upload is made
                            // against the revision that was current before the failure.
                            outline.setSyncInfo(outline.getSyncInfo().substring(0, outline.getSyncInfo().length() - 7));
                        }
                        // show uploading notification, then upload
                        AppUtil.showNotification(context, "NOTIFICATION_CHANNEL_ID_SYNC", (int) outline.getOutlineId(),
                                context.getString(R.string.dropBoxUpload), context.getString(R.string.dropBoxUpload), true, false, -1);
                        // Receives the written file, the last revision from syncInfo and the
                        // conflict setting. A null result is handled as a failed upload.
                        String rev = AppUtil.uploadToDropbox(context, offlineOutlinerId, "bonsai", null, file, outline.getSyncInfo(), conflictResolution);
                        if (rev != null) {
                            Log.i("outliner.SyncBonsai", "export sync: upload to Dropbox successfull " + rev + " " + cloudFileName);
                            // Storing the new revision means that if the next download reports
                            // this same revision, importSync returns without importing the file it
                            // just uploaded.
                            outline.setSyncInfo(rev);
                            // success
                            AppUtil.showNotification(context, "NOTIFICATION_CHANNEL_ID_SYNC", (int) outline.getOutlineId(),
                                    context.getString(R.string.dropBoxUploadSuccessful), context.getString(R.string.dropBoxUploadSuccessful), true, true, -1);
                        }
                        else {
                            // mark revision as failed so the next sync retries the upload
                            if (outline.getSyncInfo() != null && !outline.getSyncInfo().endsWith("-failed"))
                                outline.setSyncInfo(outline.getSyncInfo() + "-failed");
                            // With "-failed" appended, both the next exportSync and the next
                            // importSync retry the upload.
                            Log.i("outliner.SyncBonsai", "export sync: upload to Dropbox failed "
                                + outline.getSyncInfo() + " " + cloudFileName);
                            // upload failed
                            AppUtil.showNotification(context, "NOTIFICATION_CHANNEL_ID_ERROR", (int) outline.getOutlineId(),
                                    context.getString(R.string.dropBoxUploadFailedShort), "Outliner: " + context.getString(R.string.dropBoxUploadFailedShort),
                                    true, false, (int) outline.getOutlineId());
                            // Posting to the main looper lets the toasts be shown even when
                            // exportSync runs off the UI thread.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(() -> {
                                Toast.makeText(context, context.getString(R.string.dropBoxUploadFailed), Toast.LENGTH_LONG).show();
                                Toast.makeText(context, context.getString(R.string.dropBoxUploadFailed), Toast.LENGTH_LONG).show();
                            }, 0);
                        }
                    }
                    // Saves the new lastSyncDt and syncInfo in one update. lastSyncInfo1 and
                    // lastSyncInfo2 are left as they were.
                    db.updateOutline(outline);
                } catch (IOException e) {
                    // Errors from writing, splicing or copying show toasts and return false. The
                    // outline row is then not updated.
                    e.printStackTrace();
                    Log.e("outliner.SyncBonsai", "export sync: IOException");
                    ((Activity) context).runOnUiThread(new Runnable() { public void run() {
                        Toast.makeText(context,"export sync failed, IOException \n" +
                                "Please check if your SD-card is available. \n" +
                                "Change something and save again to force an export.", Toast.LENGTH_LONG).show();
                        Toast.makeText(context,"export sync failed, IOException \n" +
                                "Please check if your SD-card is available. \n" +
                                "Change something and save again to force an export.", Toast.LENGTH_LONG).show();
                        Toast.makeText(context,"export sync failed, IOException \n" +
                                "Please check if your SD-card is available. \n" +
                                "Change something and save again to force an export.", Toast.LENGTH_LONG).show();
                    }});
                    return false;
                }
            }
        }
        return true;
    }

    // return the <head> section of the file
    public String readHeader(String filePath) throws IOException {
        // Reads the file in the charsetName encoding, which parseOtlXml set to the encoding it
        // detected. Callers therefore have to parse the same file first for the head to be decoded
        // in the right charset.
        StringBuffer headerString = new StringBuffer("");
        boolean found = false;
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(filePath), Charset.forName(charsetName)), 8192);
        String nextLine;
        // An empty "<head />" stops the scan with an empty result; it is checked first because it
        // also contains "<head ". Capturing starts at a line with "<head " or "<head>" and stops
        // after the line with "</head>". A file with neither returns "".
        while ((nextLine = reader.readLine()) != null) {
            if (nextLine.indexOf("<head />") >= 0)
                break;
            if (nextLine.indexOf("<head ") >= 0 || nextLine.indexOf("<head>") >= 0)
                found = true;
            if (found) {
                headerString.append(nextLine);
                headerString.append("\n");
            }
            if (nextLine.indexOf("</head>") >= 0)
                break;
        }
        // The result keeps the head's original lines, each ending in "\n", ready to be stored and
        // later spliced in by replaceHead.
        reader.close();
        return headerString.toString();
    }

    // get generation number from <head>
    public long getSyncGeneration(String headerString) {
        // Returns 0 for null, for a head without this exact attribute text, for a missing closing
        // quote and for a non-numeric value.
        if (headerString == null)
            return 0;
        int posGen = headerString.indexOf("<sync-info generation=\"");
        if (posGen < 0)
            return 0;
        // 23 is the length of the searched text, so posGen now points at the first digit. For
        // <sync-info generation="7" modified="1"> the substring up to the next quote is "7", and
        // the result is 7.
        posGen += 23;
        int posGenEnd = headerString.indexOf("\"", posGen);
        if (posGenEnd < 0)
            return 0;
        long fileGeneration = 0;
        try {
            fileGeneration = Long.parseLong(headerString.substring(posGen, posGenEnd));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 0;
        }
        return fileGeneration;
    }

    // copy inFile to outFileName, the first line containing <head is replaced by headerString
    public boolean replaceHead(String headerString, File inFile, String outFileName)
            throws IOException {
        // Both reading and writing use UTF-8. exportSync writes its temp file in UTF-8, so the
        // encodings match there.
        final BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(inFile), Charset.forName("UTF-8")), 8192);
        final BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(outFileName), Charset.forName("UTF-8")), 8192);
        String nextLine;
        boolean headReplaced = false;
        while ((nextLine = reader.readLine()) != null) {
            // The first line containing "<head", the head tag ahead of all items, is replaced by
            // the whole header string plus a newline. All other lines, note lines too, are copied
            // in UTF-8 with "\n" endings.
            if (!headReplaced && nextLine.indexOf("<head") >= 0) {
                // Only the first match is replaced. Later lines that contain "<head" are copied
                // unchanged.
                headReplaced = true;
                writer.write(headerString);
                writer.write("\n");
            }
            else {
                writer.write(nextLine);
                writer.write("\n");
            }
        }
        //finished, close streams
        reader.close();
        writer.flush();
        writer.close();
        // The result is always true; failures surface as IOException instead.
        return true;
    }

    /**
     * reads and return CSV file
     * @param outlineId
     * @param inStream
     * @param df
     * @param charsetName
     * @param activities
     * @throws IOException
     */
    public ArrayList<ActivityItem> importCsv(long outlineId, InputStream inStream, SimpleDateFormat df, String charsetName,
                                          ArrayList<ActivityItem> activities) throws IOException {
        String[] nextLine;
        // A given list is appended to and returned. A null list is replaced by a new one.
        if (activities == null)
            activities = new ArrayList<ActivityItem>();
        InputStreamReader w = new InputStreamReader(inStream, Charset.forName(charsetName));

        CsvReader cReader = new CsvReader(new BufferedReader(w, 8192));

        while ((nextLine = cReader.readNext()) != null) {
            // Rows with fewer than 15 fields are skipped without notice, and any fields beyond the
            // fifteenth are ignored.
            if (nextLine.length < 15)
                continue;

            ActivityItem act = new ActivityItem("");
            act.setOutlineId(outlineId);
            // CSV items start collapsed, while parseOtlXml starts its items expanded.
            act.setCollapsed(true);

            act.setActivityName(nextLine[0]);

            // Number parse failures are swallowed, so sync id, level and priority keep whatever
            // ActivityItem("") set.
            try {
                act.setSyncId(Long.parseLong(nextLine[1]));
            } catch (NumberFormatException e) {}

            // activity type
            String act_state = nextLine[2];
            // Type codes other than 0, 1 and 2 leave the type as the constructor set it.
            if (act_state.equals("0"))
                act.setActivityType("simple");
            if (act_state.equals("1"))
                act.setActivityType("todo");
            if (act_state.equals("2"))
                act.setActivityType("task");

            // Converts the zero-based CSV level back to an intention position: level 0 becomes 1.
            try {
                act.setIntentionPos(Integer.parseInt(nextLine[3]) + 1); // level
            } catch (NumberFormatException e) {}

            String act_comp = nextLine[4]; // percentComplete
            // Any value other than "0" counts as finished, so "50" and "100" both mark the item
            // finished.
            if (act_comp != null && !act_comp.equals("0"))
                act.setFinished(true);
            try {
                act.setPriority(Integer.parseInt(nextLine[5]));
            } catch (NumberFormatException e) {}

            String dt = nextLine[7];
            // parse with a ParsePosition returns null instead of throwing when the text does not
            // match, so empty or malformed cells become null dates. Text after a matching date is
            // ignored.
            if (dt != null)
                act.setCreatedDate(df.parse(dt, new ParsePosition(0)));  // createdDate
            dt = nextLine[8];
            if (dt != null)
                act.setStartDate(df.parse(dt, new ParsePosition(0)));  // startDate
            dt = nextLine[9];
            if (dt != null)
                act.setDueDate(df.parse(dt, new ParsePosition(0)));  // dueDate
            dt = nextLine[10];
            if (dt != null)
                act.setFinishedDate(df.parse(dt, new ParsePosition(0)));  // completedDate
            // Column 11 is taken as it stands. Columns 6, 12 and 13 are not read.
            act.setContext(nextLine[11]);  // context

            act.setActivityNote(nextLine[14]);
            activities.add(act);
        }
        cReader.close();
        return activities;
    }

    /**
     * Parse activities
     * @param outlineId required
     * @param inStream
     * @param checkGeneration if we want to use the sync-info generation number for file import check
     * @param activities If you have activities already in memory
     * @param useMarkup If the last-modified and modified attributes are read
     * @throws IOException
     * @throws XmlPullParserException
     */
    public ArrayList<ActivityItem> parseOtlXml(long outlineId, InputStream inStream, boolean checkGeneration,
                                            ArrayList<ActivityItem> activities, boolean useMarkup)
            throws IOException, XmlPullParserException {
        ActivityItem activity = null;
        SimpleDateFormat df;
        // One UTC calendar is shared by all date attributes of all items in this parse.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        df = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        int tagCount = 0;

        // The outline is loaded for its stored head, used in the generation check, and its sync
        // type, used in create-date handling, so outlineId has to name an existing outline.
        TreepadDatabase db = new TreepadDatabase(context);
        db.openDatabase();
        OutlineSettings outline = db.getOutline(outlineId);

        if (activities == null)
            activities = new ArrayList<ActivityItem>();

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        // A null encoding lets the parser detect it from the document. That detected encoding is
        // saved in charsetName once parsing ends.
        parser.setInput(inStream, null);

        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType != XmlPullParser.START_DOCUMENT && eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    // The generation check runs at a sync-info start tag. Returning null tells the
                    // caller the file is not newer, and charsetName then stays unchanged.
                    if (parser.getName().equals("sync-info")) {
                        if (checkGeneration) {
                            String attribute = parser.getAttributeValue(null, "generation");
                            long fileGeneration = 0;
                            if (attribute != null)
                                fileGeneration = Long.parseLong(attribute);
                            // With stored generation 5, a file with generation 5 returns null and
                            // one with generation 6 is parsed. A missing generation attribute
                            // counts as 0.
                            long lastSyncGeneration = getSyncGeneration(outline.getLastSyncInfo1());
                            Log.i("outliner.SyncBonsai", "check syncGeneration / lastSyncGeneration " +
                                lastSyncGeneration + " / " + fileGeneration);
                            if (lastSyncGeneration >= fileGeneration)
                                return null;
                        }
                    }
                    // A child list starting means the current item has all its own fields, so it
                    // is added now, ahead of its children. The list ends up in the same pre-order
                    // the export writes. The parent's later </item> finds activity null and adds
                    // nothing.
                    if (parser.getName().equals("items")) {
                        tagCount += 1;
                        if (activity != null) {
                            activities.add(activity);
                            activity = null;
                        }
                    }
                    if (parser.getName().equals("item")) {
                        activity = new ActivityItem("");
                        activity.setOutlineId(outlineId);
                        // Depth is the number of <items> open at this point: 1 for top-level
                        // items, 2 for their children.
                        activity.setIntentionPos(tagCount);
                        activity.setCollapsed(false);

                        // A non-numeric id or priority throws NumberFormatException, which is not
                        // caught here and ends the whole parse.
                        String attribute = parser.getAttributeValue(null, "id");
                        if (attribute != null)
                            activity.setSyncId(Long.parseLong(attribute));

                        // A missing type attribute sets the type to null.
                        activity.setActivityType(parser.getAttributeValue(null, "type"));

                        // A missing priority becomes 0.
                        attribute = parser.getAttributeValue(null, "priority");
                        if (attribute != null)
                            activity.setPriority(Integer.parseInt(attribute));
                        else
                            activity.setPriority(0);

                        // The Bonsai category becomes the item's context; without one, the context
                        // stays as the constructor left it.
                        attribute = parser.getAttributeValue(null, "category");
                        if (attribute != null)
                            activity.setContext(attribute);

                        // Only exactly "100" marks the item finished, so "50" leaves it
                        // unfinished.
                        attribute = parser.getAttributeValue(null, "percent-complete");
                        if (attribute != null && attribute.equals("100"))
                            activity.setFinished(true);

                        // The date is parsed as UTC, then the local offset at that instant is
                        // subtracted. "05 Mar 2021 14:30" is read as 14:30 UTC; in a zone one hour
                        // ahead, 3600000 ms is subtracted, giving 13:30 UTC, which is 14:30 local.
                        attribute = parser.getAttributeValue(null, "create-date");
                        if (attribute != null) {
                            try {
                                calendar.setTime(df.parse(attribute));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            // for bonsai sync a create date with a time of day is marked and cut to the day
                            if (outline.getSyncType().matches(new String("bonsai.*")))
                                if (calendar.get(Calendar.HOUR_OF_DAY) != 0 || calendar.get(Calendar.MINUTE) != 0) {
                                    // For bonsai sync types, a create date with a time of day gets
                                    // priority color 6 and is cut to midnight, so "05 Mar 2021
                                    // 14:30" is stored as local midnight of 05 Mar. A date at
                                    // "00:00" is kept and not marked.
                                    activity.setPriorityColor(6);
                                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                                    calendar.set(Calendar.MINUTE, 0);
                                }
                            long millis = calendar.getTimeInMillis();
                            long dstOffset = TimeZone.getDefault().getOffset(millis);
                            activity.setCreatedDate(new Date(millis - dstOffset));
                        }

                        // Due, start and completed dates use the same
                        // UTC-parse-then-subtract-offset step as the create date, but are not cut
                        // to the day.
                        attribute = parser.getAttributeValue(null, "due-date");
                        if (attribute != null) {
                            try {
                                calendar.setTime(df.parse(attribute));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            long millis = calendar.getTimeInMillis();
                            long dstOffset = TimeZone.getDefault().getOffset(millis);
                            activity.setDueDate(new Date(millis - dstOffset));
                        }
                        attribute = parser.getAttributeValue(null, "start-date");
                        if (attribute != null) {
                            try {
                                calendar.setTime(df.parse(attribute));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            long millis = calendar.getTimeInMillis();
                            long dstOffset = TimeZone.getDefault().getOffset(millis);
                            activity.setStartDate(new Date(millis - dstOffset));
                        }
                        attribute = parser.getAttributeValue(null, "completed-date");
                        if (attribute != null) {
                            try {
                                calendar.setTime(df.parse(attribute));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            long millis = calendar.getTimeInMillis();
                            long dstOffset = TimeZone.getDefault().getOffset(millis);
                            activity.setFinishedDate(new Date(millis - dstOffset));
                        }
                        // Without markup, last-modified stays unset. With markup, a missing
                        // attribute is filled with the current time.
                        if (useMarkup) {
                            attribute = parser.getAttributeValue(null, "last-modified");
                            // set last modified, now if missing
                            if (attribute != null) {
                                try {
                                    calendar.setTime(df.parse(attribute));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                long millis = calendar.getTimeInMillis();
                                long dstOffset = TimeZone.getDefault().getOffset(millis);
                                activity.setLastModified(new Date(millis - dstOffset));
                            }
                            else
                                activity.setLastModified(AppUtil.now());
                        }
                        // Only "1" collapses an item; any other value or no attribute leaves it
                        // expanded.
                        attribute = parser.getAttributeValue(null, "collapsed");
                        if (attribute != null && attribute.equals("1"))
                            activity.setCollapsed(true);

                        // "modified" attribute is stored as color
                        attribute = parser.getAttributeValue(null, "modified");
                        // The color is taken only with markup, matching exportOtl, which writes it
                        // only with markup.
                        if (attribute != null && useMarkup) {
                            activity.setColor(attribute);
                        }
                    }
                    // Text and note elements outside an item, where activity is null, are skipped.
                    if (parser.getName().equals("text") && activity != null) {
                        StringBuffer sbuf = new StringBuffer("");
                        // Collects content token by token. Plain text is appended until the end
                        // tag, but a CDATA section replaces everything gathered so far and ends
                        // the loop, so a newline followed by CDATA "Buy milk" yields "Buy milk".
                        // After that break, the outer next() reaches </text>, which the end-tag
                        // branch ignores.
                        int etype = parser.nextToken();
                        while (etype != XmlPullParser.END_TAG) {
                            if (etype == XmlPullParser.CDSECT) {
                                sbuf = new StringBuffer(parser.getText());
                                break;
                            }
                            sbuf.append(parser.getText());
                            etype = parser.nextToken();
                        }
                        activity.setActivityName(sbuf.toString());
                    }
                    else if (parser.getName().equals("note") && activity != null) {
                        // Same content collection as for text, stored as the note.
                        StringBuffer sbuf = new StringBuffer("");
                        int etype = parser.nextToken();
                        while (etype != XmlPullParser.END_TAG) {
                            if (etype == XmlPullParser.CDSECT) {
                                sbuf = new StringBuffer(parser.getText());
                                break;
                            }
                            sbuf.append(parser.getText());
                            etype = parser.nextToken();
                        }
                        activity.setActivityNote(sbuf.toString());
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Leaving a child list restores the depth given to the next sibling item.
                    if (parser.getName().equals("items"))
                        tagCount -= 1;
                    // Items without children are added here at their own end tag.
                    if (parser.getName().equals("item") && activity != null) {
                        activities.add(activity);
                        activity = null;
                    }
                }
            }
            eventType = parser.next();
        }
        // Reached only after a full parse. readHeader later uses this encoding to read the head of
        // the same file.
        charsetName = parser.getInputEncoding();
        return activities;
    }

    /**
     * reads and return .OTL file from path
     * @param outlineId
     * @param path
     * @param checkGeneration
     * @param activities
     * @param useMarkup
     * @throws IOException
     * @throws XmlPullParserException
     */
    public ArrayList<ActivityItem> importOtl(long outlineId, String path, boolean checkGeneration,
                                          ArrayList<ActivityItem> activities, boolean useMarkup)
            throws IOException, XmlPullParserException {
        InputStream inStream;
        try {
            File inFile = new File(path);
            // A missing or zero-length file shows toasts and returns null. importSync treats null
            // as nothing to import.
            if (!inFile.exists() || inFile.length() == 0) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(context, "import OTL failed, File does not exist or is empty.", Toast.LENGTH_LONG).show();
                        Toast.makeText(context, "import OTL failed, File does not exist or is empty.", Toast.LENGTH_LONG).show();
                        Toast.makeText(context, "import OTL failed, File does not exist or is empty.", Toast.LENGTH_LONG).show();
                    }
                });
                Log.e("outliner.SyncBonsai", "import OTL failed, File does not exist or is empty. " + path);
                return null;
            }
            // Any exception while checking or opening the file, not only IOException, is caught
            // below and also returns null.
            inStream = new FileInputStream(path);
        } catch (Exception e) {
            e.printStackTrace();
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(context, "import OTL failed, IOException \n"
                            + "Please check if your SD-card is available.", Toast.LENGTH_LONG).show();
                    Toast.makeText(context, "import OTL failed, IOException \n"
                            + "Please check if your SD-card is available.", Toast.LENGTH_LONG).show();
                    Toast.makeText(context, "import OTL failed, IOException \n"
                            + "Please check if your SD-card is available.", Toast.LENGTH_LONG).show();
                }
            });
            Log.e("outliner.SyncBonsai", "import OTL failed, IOException. " + path);
            return null;
        }
        // Parser exceptions and a null return from the generation check pass straight through to
        // the caller.
        return parseOtlXml(outlineId, inStream, checkGeneration, activities, useMarkup);
    }

    /**
     * Update activities per import sync
     * @param outlineId
     */
    public boolean importSync(long outlineId) {
        String offlineOutlinerId = "at.ff.outliner";
        // Unless verifyPackage accepts the id, the method returns false. False also stands for
        // "nothing imported" for non-bonsai outlines, unchanged files, refused first imports and
        // caught errors.
        if (AppUtil.verifyPackage(offlineOutlinerId, context, false)) {
            TreepadDatabase db = new TreepadDatabase(context);
            db.openDatabase();
            OutlineSettings outline = db.getOutline(outlineId);
            if (outline.getSyncType().matches(new String("bonsai.*"))) {
                try {
                    // Same file locations as exportSync: the bonsai sync directory, or the path
                    // held in syncInfo for sync types ending in "File".
                    String filePath = AppUtil.getWritableStorageDirectory(context).getAbsolutePath() + "/outliner/sync/bonsai"
                            + "/" + outline.getOutlineName().trim() + ".OTL";
                    // This snapshot of the stored revision is taken before the retry and download
                    // change outline, and the first-sync checks below rely on it.
                    String syncInfo = outline.getSyncInfo();
                    if (outline.getSyncType().equals(new String("bonsaiDropBox")))
                        filePath = getBonsaiSyncPath(context) + "/" + outline.getOutlineName().trim() + ".OTL";
                    if (outline.getSyncType().matches(new String(".*File")))
                        filePath = outline.getSyncInfo();
                    File file = new File(filePath);

                    // For Dropbox, the local file is brought up to date before any date check. A
                    // pending "-failed" upload is retried first, and then the file is downloaded
                    // against the stored revision.
                    if (outline.getSyncType().equals(new String("bonsaiDropBox"))) {
                        if (outline.getSyncInfo() != null && outline.getSyncInfo().endsWith("-failed")) {
                            Log.i("outliner.SyncBonsai", "import sync: " + outline.getSyncType() + " - " + filePath
                                    + " try to upload failed last upload " + outline.getSyncInfo());
                            // The seven-character "-failed" suffix is cut so the retry uploads
                            // against the revision stored before the failure.
                            String rev = AppUtil.uploadToDropbox(context, offlineOutlinerId, "bonsai", null, file,
                                    outline.getSyncInfo().substring(0, outline.getSyncInfo().length() - 7), conflictResolution);
                            if (rev != null) {
                                outline.setSyncInfo(rev);
                                db.updateOutline(outline);
                                Log.i("outliner.SyncBonsai", "import sync: " + outline.getSyncType() + " - " + filePath
                                        + " upload of failed last upload successful " + outline.getSyncInfo());
                            }
                        }

                        // Removes the notification last shown under this outline's id before the
                        // new download starts.
                        notificationManager.cancel((int) outline.getOutlineId());
                        // A null result is a failed download unless the first-sync case below
                        // applies.
                        String rev = AppUtil.downloadFromDropbox(context, offlineOutlinerId, "bonsai", file, outline.getSyncInfo());
                        // first sync and no .OTL file yet on Dropbox:
                        // push activities from db to Dropbox
                        if (rev == null && syncInfo == null && AppUtil.getDropboxException() != null &&
                                AppUtil.getDropboxException().getMessage().contains("not_found")) {
                            // This path needs all three of: no download, no revision at the
                            // snapshot, and a Dropbox error whose message contains "not_found".
                            // The database activities are then exported and uploaded, and
                            // downloaded back.
                            Log.i("outliner.SyncBonsai", "first import sync, upload to Dropbox: " + outline.getSyncType()
                                    + " - " + outlineId);
                            ArrayList<ActivityItem> activities = db.fetchActivities(outlineId, "rowPos");
                            if (exportSync(outlineId, activities)) {
                                rev = AppUtil.downloadFromDropbox(context, offlineOutlinerId, "bonsai", file, outline.getSyncInfo());
                                syncInfo = "-1"; // no longer treated as first sync
                            }
                        }
                        // With a revision in hand, a revision equal to the snapshot means the file
                        // did not change since the last sync, so nothing is imported. On a first
                        // sync, where the snapshot is null, no notification is shown and the
                        // revision is simply kept.
                        if (rev != null) {
                            if (syncInfo != null) {
                                if (rev.equals(syncInfo)) // same revision as at last sync
                                    return false;
                                // show notification of successful download
                                Log.i("outliner.SyncBonsai", "import sync: " + outline.getSyncType() + " - " + filePath
                                        + " download new revision from Dropbox successful " + rev);
                                // The success notification carries an empty Intent. It is
                                // cancelled two seconds later by a Handler created on the UI
                                // thread, which has a Looper.
                                notificationBuilder = new NotificationCompat.Builder(context, "NOTIFICATION_CHANNEL_ID_SYNC");
                                pendingIntent = PendingIntent.getActivity(context, 0, new Intent(),
                                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                                notification = notificationBuilder.setContentIntent(pendingIntent)
                                        .setSmallIcon(R.drawable.ic_format_list_bulleted_white_24dp)
                                        .setTicker(context.getString(R.string.dropBoxDownloadSuccessful))
                                        .setAutoCancel(true)
                                        .setContentTitle(context.getString(R.string.dropBoxDownloadSuccessful))
                                        .setContentText(context.getString(R.string.dropBoxDownloadSuccessful))
                                        .build();
                                notificationManager.notify((int) outline.getOutlineId(), notification);
                                int notifyId = (int) outline.getOutlineId();
                                ((Activity) context).runOnUiThread(new Runnable() { public void run() {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            notificationManager.cancel(notifyId);
                                        }
                                    }, 2000);
                                }});
                            }
                            // The revision is set only in memory here. It is written to the
                            // database by the updateOutline call after a successful import below.
                            outline.setSyncInfo(rev);
                        } else {
                            // A failed download shows an error notification whose tap opens
                            // ActivityList for this outline.
                            notificationBuilder = new NotificationCompat.Builder(context, "NOTIFICATION_CHANNEL_ID_ERROR");
                            Intent intent = new Intent(context, ActivityList.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("outline_id", outline.getOutlineId());
                            // The outline id as request code gives each outline its own
                            // PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras.
                            pendingIntent = PendingIntent.getActivity(context, (int) outline.getOutlineId(),
                                    intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            notification = notificationBuilder.setContentIntent(pendingIntent)
                                    .setSmallIcon(R.drawable.ic_format_list_bulleted_white_24dp)
                                    .setTicker(context.getString(R.string.dropBoxDownloadFailedShort))
                                    .setAutoCancel(true)
                                    .setContentTitle(context.getString(R.string.dropBoxDownloadFailedShort))
                                    .setContentText("Outliner: " + context.getString(R.string.dropBoxDownloadFailedShort))
                                    .build();
                            notificationManager.notify((int) outline.getOutlineId(), notification);
                            ((Activity) this.context).runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(context, context.getString(R.string.dropBoxDownloadFailed), Toast.LENGTH_LONG).show();
                                }
                            });
                            // After a failed download the local file is not read, even if an older
                            // copy exists.
                            return false;
                        }
                    }
                    // import from /Outliner folder per DocumentsDirectory, only for USB sync
                    if (useDocumentsDirectory && outline.getSyncType().equals(new String("bonsaiUsb"))) {
                        // For bonsaiUsb with the documents option, copyDocumentToFile receives the
                        // stored sync time. If it returns false, the local file is deleted, which
                        // leads into the export branch below and rewrites the file from the
                        // database.
                        Uri uri = Uri.parse(prefs.getString("documentsDirectoryUri", null));
                        DocumentFileHelper dh = new DocumentFileHelper(context, uri);
                        if (dh.copyDocumentToFile(outline.getOutlineName().trim() + ".OTL", "outliner/sync/bonsai/",
                                file, outline.getLastSyncDt().getTime()))
                            Log.i("outliner.SyncBonsai", "importSync(), import from DocumentsDirectory successful");
                        else {
                            Log.e("outliner.SyncBonsai", "importSync(), import from DocumentsDirectory failed");
                            file.delete();
                        }
                    }

                    // fileDat is read again after the first-sync export below, which writes the
                    // file anew.
                    Date fileDat = new Date(file.lastModified());
                    Log.i("outliner.SyncBonsai", "import sync: " + outline.getSyncType() + " - " + filePath);
                    Log.i("outliner.SyncBonsai", "import sync lastSyncDt/fileDat/now: " + AppUtil.dateTimeFormat.format(outline.getLastSyncDt())
                            + "/" + AppUtil.dateTimeFormat.format(fileDat) + "/" + AppUtil.dateTimeFormat.format(AppUtil.now()));

                    // no sync file yet: export the outline
                    if (!file.exists() || file.length() == 0) {
                        // No file, or an empty one: the outline is exported from the database in
                        // row order. exportSync loads and saves its own copy of the outline, so
                        // this method's outline object keeps its old lastSyncDt for the comparison
                        // below.
                        Log.i("outliner.SyncBonsai", "import sync, export on first USB sync: " + outline.getSyncType() + " - " + filePath);
                        ArrayList<ActivityItem> activities = db.fetchActivities(outlineId, "rowPos");
                        if (!exportSync(outlineId, activities))
                            Log.i("outliner.SyncBonsai", "import sync, export on first USB sync failed: " + outline.getSyncType() + " - " + filePath);
                        fileDat = new Date(file.lastModified());
                    }

                    // import only if the file date differs from lastSyncDt (compared in seconds)
                    ArrayList<ActivityItem> activities = null;
                    // Both times are cut to whole seconds, so 1700000000400 ms and 1700000000900
                    // ms count as equal and nothing is imported. For sync types ending in "File"
                    // the stored date is the epoch, so any file with a nonzero date is imported.
                    if (outline.getLastSyncDt().getTime() / 1000 != fileDat.getTime() / 1000)
                        activities = importOtl(outlineId, filePath, false, null, true);
                    // no import on first sync if the outline already has activities
                    if (activities != null && outline.isNeverSynced() && syncInfo == null) {
                        // An outline that was never synced, and had no revision at the snapshot,
                        // keeps its existing activities. Importing over a non-empty outline is
                        // refused with toasts and false, and nothing is written.
                        if (db.countActivities(outlineId, "all") > 0) {
                            Log.i("outliner.SyncBonsai", "import sync, no import for filled Outline on first sync: "
                                    + outline.getSyncType() + " - " + filePath);
                            ((Activity) context).runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(context, context.getString(R.string.noFirstSyncImport), Toast.LENGTH_LONG).show();
                                    Toast.makeText(context, context.getString(R.string.noFirstSyncImport), Toast.LENGTH_LONG).show();
                                    Toast.makeText(context, context.getString(R.string.noFirstSyncImport), Toast.LENGTH_LONG).show();
                                    Toast.makeText(context, context.getString(R.string.noFirstSyncImport), Toast.LENGTH_LONG).show();
                                }
                            });
                            return false;
                        }
                    }
                    if (activities != null) {
                        // The parsed list replaces every activity of the outline; nothing from the
                        // database is merged in.
                        db.replaceAllActivities(outlineId, activities);
                        // File sync types store the epoch again, as exportSync does, so every
                        // later importSync rereads their file.
                        outline.setLastSyncDt(outline.getSyncType().matches(new String(".*File")) ? new Date(0) : fileDat);
                        // Has to run after importOtl, because parseOtlXml has just set charsetName
                        // to this file's encoding. The stored head, including its sync-info
                        // generation, is what exportSync splices into the next export.
                        outline.setLastSyncInfo1(readHeader(filePath));
                        // Clearing this drops the deleted ids that exportSync would otherwise add
                        // to the next head.
                        outline.setLastSyncInfo2(null);
                        db.updateOutline(outline);
                        return true;
                    }
                } catch (XmlPullParserException e) {
                    // Parse and I/O errors show a toast and fall through to return false.
                    e.printStackTrace();
                    Log.e("outliner.SyncBonsai", "import sync: XmlPullParserException");
                    ((Activity) context).runOnUiThread(new Runnable() { public void run() {
                        Toast.makeText(context,"sync failed, XML error in Bonsai file", Toast.LENGTH_LONG).show();
                    }});
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("outliner.SyncBonsai", "import sync: IOException");
                    ((Activity) context).runOnUiThread(new Runnable() { public void run() {
                        Toast.makeText(context,"sync failed, I/O error", Toast.LENGTH_LONG).show();
                    }});
                }
            }
        }
        // Reached when verifyPackage rejects the id, the sync type is not bonsai, the file date
        // matches the stored one, importOtl returned null, or an error was caught.
        return false;
    }
}
