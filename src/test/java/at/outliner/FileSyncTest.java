/*
 * Tests that outlines synced with local files export when the list screen is left and import an
 * outside edit on the next open, for the Bonsai, TreePad, TreeLine and OPML formats, a file opened
 * from another app, and a picked documents tree. Each test starts the app through Host and usually
 * sets the tutorial outline's sync type in OutlineEdit. It then drives ActivityList through
 * Robolectric and polls the file or the database with Host.until, because saving and importing run
 * in the background. Two nested ContentProviders serve folders in the cache directory through
 * static fields, which a test must set before it registers the provider. The context and db fields
 * are filled by tutorialSyncedAs or by the test itself, and the helpers read them afterwards.
 */
package at.outliner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.widget.ListView;
import android.widget.Spinner;
import app.util.AppUtil;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Sync of outlines with local files: the *Usb types, the *File types and the documents tree. */
@RunWith(RobolectricTestRunner.class)
public class FileSyncTest {

    /** Another app's files, handed over as content Uris (the test's stand-in for a file manager). */
    public static class SharedFiles extends ContentProvider {
        /**
         * The folder the content Uris resolve to. It is static because Robolectric creates the
         * provider instance, so the test sets it before calling setupContentProvider.
         */
        static File dir;

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
            cursor.addRow(new Object[] { uri.getLastPathSegment() });
            return cursor;
        }

        /**
         * Maps the Uri's last segment to a file in dir and opens it in the mode the caller asks
         * for, so the app's write-back lands in the same file the test reads. A missing file is
         * rethrown unchecked.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
            } catch (java.io.FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * The type is fixed, and insert, delete and update change nothing, so the app can reach
         * the file only through query and openFile.
         */
        @Override public String getType(Uri uri) { return "application/octet-stream"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }


    /**
     * A documents tree the user picked: the test's stand-in for the system's documents provider,
     * answering DocumentsContract's tree Uris from a folder (a plain ContentProvider, since the host's
     * resolver passes queries in the form DocumentsProvider refuses).
     */
    public static class DocumentsTree extends ContentProvider {
        /**
         * The folder that holds the tree. Document ids are paths relative to it, so the id
         * "picked/outliner" names base/picked/outliner.
         */
        static File base;

        @Override public boolean onCreate() { return true; }

        /**
         * Serves both a single document and a children listing. For a Uri whose path ends in
         * /children, every name in the directory becomes a row with id parent/child. Otherwise the
         * single null entry yields one row for the document itself. Names that don't exist are
         * skipped, so a query on a missing document returns an empty cursor, which is how the app
         * can tell that a folder or file is absent.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            String id = DocumentsContract.getDocumentId(uri);
            String[] ids = uri.getPath().endsWith("/children") ? new File(base, id).list() : new String[] { null };
            for (String child : ids) {
                String documentId = child == null ? id : id + "/" + child;
                File file = new File(base, documentId);
                if (!file.exists()) continue;
                MatrixCursor.RowBuilder row = cursor.newRow();
                row.add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, documentId);
                row.add(DocumentsContract.Document.COLUMN_DISPLAY_NAME, file.getName());
                // Directories report the tree's directory MIME type and everything else is
                // text/plain. Every row claims both write and create support, so the app may
                // create folders and files at any level.
                row.add(DocumentsContract.Document.COLUMN_MIME_TYPE, file.isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR : "text/plain");
                // The file's own modification time in milliseconds; the sync compares it with the
                // outline's last sync time.
                row.add(DocumentsContract.Document.COLUMN_LAST_MODIFIED, file.lastModified());
                row.add(DocumentsContract.Document.COLUMN_FLAGS, DocumentsContract.Document.FLAG_SUPPORTS_WRITE | DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE);
            }
            return cursor;
        }

        @Override public Bundle call(String method, String arg, Bundle extras) {
            // DocumentsContract.createDocument: the parent in "uri", the new document's Uri back in "uri"
            Uri parent = extras.getParcelable("uri");
            // Handles createDocument. The new id is the parent's id, a slash and the display name:
            // parent "picked/outliner" and name "sync" give "picked/outliner/sync".
            String documentId = DocumentsContract.getDocumentId(parent) + "/" + extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
            File file = new File(base, documentId);
            try {
                // A directory MIME type makes a folder; any other type makes an empty file that
                // the app then writes through openFile.
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(extras.getString(DocumentsContract.Document.COLUMN_MIME_TYPE))) file.mkdir();
                else file.createNewFile();
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            Bundle out = new Bundle();
            // The new Uri is built on the parent's tree Uri, so later queries and opens of the
            // created document still resolve through this provider with the new id.
            out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(parent, documentId));
            return out;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opens the file that the document id names under base, in the requested mode. A
            // FileNotFoundException passes straight to the caller.
            return ParcelFileDescriptor.open(new File(base, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        /**
         * There is no type here; insert, delete and update change nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private Context context;
    /**
     * Opened after the app has started; hasItem and the assertions read outlines and items through
     * it.
     */
    private TreepadDatabase db;

    /** First start, then the user sets the tutorial outline's sync type in OutlineEdit. */
    private void tutorialSyncedAs(int syncFlPosition) {
        // Outline id 1 is the tutorial outline these tests rely on. Spinner positions 1 to 4
        // select the types whose files roundTrip finds under bonsai, treepad, treeline and opml.
        // Host.idle lets the save run before the database is opened here.
        context = Host.start();
        Host.open(OutlineList.class, new Intent(Intent.ACTION_MAIN));
        OutlineEdit edit = Host.open(OutlineEdit.class, new Intent().putExtra("_id", 1L));
        ((Spinner) edit.findViewById(R.id.syncFl)).setSelection(syncFlPosition);
        edit.findViewById(R.id.ok).performClick();
        Host.idle();
        db = new TreepadDatabase(context).openDatabase();
    }

    private static ActivityController<ActivityList> open(Intent intent) {
        // Runs ActivityList through setup and makes it visible, then idles up to 20 times until
        // the list shows rows, because loading and any import happen in the background. It returns
        // even if the list is still empty after 20 tries.
        ActivityController<ActivityList> list = Robolectric.buildActivity(ActivityList.class, intent).setup().visible();
        ListView rows = list.get().findViewById(R.id.activityList);
        for (int i = 0; i < 20 && rows.getChildCount() == 0; i++) {
            Host.idle();
        }
        return list;
    }

    /** Ticks the first row, leaves the screen and waits until the save in the background has written the finished mark. */
    private static void tickFirstRowAndLeave(ActivityController<ActivityList> list, File file, String finishedMark) throws Exception {
        ListView rows = list.get().findViewById(R.id.activityList);
        // The finished checkbox of the first row. finishedMark is the text the format writes for a
        // ticked item, such as chk=1 for TreePad.
        rows.getChildAt(0).findViewById(R.id.finishedCB).performClick();
        leave(list);
        // The exists check comes first because the sync file may not be written yet, and reading a
        // missing file would throw.
        Host.until(() -> file.exists() && read(file).contains(finishedMark));
    }

    /** Leaves the list as a user does, after the 200 ms in which onPause skips the file save, and waits until its save worker is done. */
    private static void leave(ActivityController<ActivityList> list) throws Exception {
        // Waits past the 200 ms window. Without this wait onPause skips the file save and the
        // export never happens.
        Thread.sleep(250);
        list.pause().stop().destroy();
        // A null pendingActivity means no save is waiting or running in
        // ActivityListSaveStateWorker.
        Host.until(() -> ActivityListSaveStateWorker.pendingActivity == null);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Looks at the adapter, which is what the screen holds, not at the database. It goes over
     * every adapter entry, not only the child views that are laid out.
     */
    private static boolean hasItemInList(ActivityList list, String name) {
        ListView rows = list.findViewById(R.id.activityList);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (name.equals(((ActivityItem) rows.getAdapter().getItem(i)).getActivityName())) return true;
        }
        return false;
    }

    /**
     * Looks at the items stored for the outline, in rowPos order, whatever the screen shows.
     */
    private boolean hasItem(long outlineId, String name) {
        for (ActivityItem item : db.fetchActivities(outlineId, "rowPos")) {
            if (name.equals(item.getActivityName())) return true;
        }
        return false;
    }

    /** Leaving the list exports, and a file changed outside is imported on the next open. */
    private void roundTrip(int syncFlPosition, String dir, String extension, String finishedMark) throws Exception {
        tutorialSyncedAs(syncFlPosition);
        // The sync file sits at outliner/sync/<dir>/Tutorial.<extension> under the writable
        // storage directory.
        File file = new File(AppUtil.getWritableStorageDirectory(context), "outliner/sync/" + dir + "/Tutorial." + extension);
        Intent intent = new Intent(context, ActivityList.class).putExtra("outline_id", 1L);

        // The first half exports: tick the first item and leave, then check that the file holds
        // the tutorial text and the tick.
        tickFirstRowAndLeave(open(intent), file, finishedMark);
        String exported = read(file);
        assertTrue(exported.contains("Welcome! This outline shows how to use the app"));
        assertTrue(exported.contains(finishedMark));

        // a last sync on a whole minute is no first sync
        OutlineSettings synced = db.getOutline(1);
        // The time is rounded down to a whole minute, so 125_999 ms becomes 120_000. The file's
        // time is then set one minute later, so the file counts as newer than the last sync and is
        // imported on the next open.
        synced.setLastSyncDt(new java.util.Date(System.currentTimeMillis() / 60000 * 60000));
        db.updateOutline(synced);
        Files.write(file.toPath(), exported.replace("Collapse and expand", "Fold and unfold").getBytes(StandardCharsets.UTF_8));
        file.setLastModified(synced.getLastSyncDt().getTime() + 60000);
        // Reopening imports the edited file. The checks below show that the renamed item replaced
        // the old one and that the tick written by the export survived.
        open(intent);
        assertTrue(Host.until(() -> hasItem(1, "Fold and unfold")));
        assertFalse(hasItem(1, "Collapse and expand"));
        assertTrue(db.fetchActivities(1, "rowPos").get(0).isFinished());
    }

    @Test
    public void bonsaiUsbRoundTrip() throws Exception {
        // Spinner position 1 is Bonsai, which writes a ticked item as percent-complete 100.
        roundTrip(1, "bonsai", "OTL", "percent-complete=\"100\"");
    }

    @Test
    public void treepadUsbRoundTrip() throws Exception {
        // Position 2 is TreePad.
        roundTrip(2, "treepad", "hjt", "chk=1");
    }

    @Test
    public void treelineUsbRoundTrip() throws Exception {
        // Position 3 is TreeLine, which stores the tick as a JSON field.
        roundTrip(3, "treeline", "trln", "\"Finished\": \"True\"");
    }

    @Test
    public void opmlUsbRoundTrip() throws Exception {
        // Position 4 is OPML; in its default dialect the tick appears as _status="checked".
        roundTrip(4, "opml", "opml", "_status=\"checked\"");
    }

    @Test
    public void opmlUsbRoundTripInTheDescriptionDialectKeepsTheTick() throws Exception {
        // The preference is written before roundTrip starts the sync, so the OPML export uses the
        // description dialect, and the tick is expected as percent-complete instead of _status.
        PreferenceManager.getDefaultSharedPreferences(Host.start()).edit().putString("opmlDialect", "description").commit();
        roundTrip(4, "opml", "opml", "percent-complete=\"100\"");
    }

    /** Synced once, then the sync file is deleted outside; the next sync writes it again and keeps its time as the last sync. */
    private File syncedThenDeleted(int syncFlPosition, String path) throws Exception {
        tutorialSyncedAs(syncFlPosition);
        File file = new File(AppUtil.getWritableStorageDirectory(context), "outliner/sync/" + path);
        // Opening and leaving without a change still exports, and the file must exist for the
        // delete below to return true.
        leave(open(new Intent(context, ActivityList.class).putExtra("outline_id", 1L)));
        assertTrue(file.delete());
        return file;
    }

    @Test
    public void aDeletedSyncFileIsWrittenAgainAndItsTimeKept() throws Exception {
        File file = syncedThenDeleted(4, "opml/Tutorial.opml");
        // Importing with the file gone writes it again. The check compares whole seconds because
        // the stored time and the file's time may differ in milliseconds: 120_999 and 120_400 both
        // give 120.
        new OpmlSync(Host.open(OutlineList.class, new Intent())).importSync(1);
        assertEquals(file.lastModified() / 1000, db.getOutline(1).getLastSyncDt().getTime() / 1000);
    }

    @Test
    public void aDeletedBonsaiFileIsWrittenAgainAndItsTimeKept() throws Exception {
        File file = syncedThenDeleted(1, "bonsai/Tutorial.OTL");
        // The same check for Bonsai, imported through XmlImporter.
        new XmlImporter(Host.open(OutlineList.class, new Intent())).importSync(1);
        assertEquals(file.lastModified() / 1000, db.getOutline(1).getLastSyncDt().getTime() / 1000);
    }

    @Test
    public void aDeletedTreelineFileIsWrittenAgainAndItsTimeKept() throws Exception {
        File file = syncedThenDeleted(3, "treeline/Tutorial.trln");
        // The same check for TreeLine, imported through SyncTreeline.
        new SyncTreeline(Host.open(OutlineList.class, new Intent())).importSync(1);
        assertEquals(file.lastModified() / 1000, db.getOutline(1).getLastSyncDt().getTime() / 1000);
    }

    @Test
    public void bonsaiFileOpenedFromAnotherAppIsWrittenBack() throws Exception {
        // This test doesn't use tutorialSyncedAs, so it fills context and db itself.
        context = Host.start();
        db = new TreepadDatabase(context).openDatabase();
        // dir must be set before the provider is registered and queried.
        SharedFiles.dir = new File(context.getCacheDir(), "shared");
        SharedFiles.dir.mkdirs();
        File shared = new File(SharedFiles.dir, "Trip.otl");
        Files.write(shared.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<bonsai-outline version=\"4.1\">\n<head>\n</head>\n<items>\n"
                + "<item type=\"todo\" priority=\"0\" percent-complete=\"0\">\n<text><![CDATA[Pack]]></text>\n</item>\n"
                + "<item type=\"todo\" priority=\"0\" percent-complete=\"0\">\n<text><![CDATA[Book]]></text>\n</item>\n"
                + "</items>\n</bonsai-outline>\n").getBytes(StandardCharsets.UTF_8));
        Robolectric.setupContentProvider(SharedFiles.class, "test.shared");
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://test.shared/Trip.otl"), "application/octet-stream");
        // Confirms that the app's manifest sends a VIEW of this type to ActivityList.
        assertEquals(ActivityList.class.getName(), context.getPackageManager().resolveActivity(view, 0).activityInfo.name);

        ActivityController<ActivityList> list = open(view);
        ListView rows = list.get().findViewById(R.id.activityList);
        assertEquals(2, rows.getAdapter().getCount());
        // outlineId is the outline ActivityList made for the opened Uri; the Uri's display name
        // becomes the outline name, and its sync type is bonsaiFile.
        OutlineSettings trip = db.getOutline(list.get().outlineId);
        assertEquals("Trip", trip.getOutlineName());
        assertEquals("bonsaiFile", trip.getSyncFl());

        tickFirstRowAndLeave(list, shared, "percent-complete=\"100\"");
        // The outline's syncInfo holds a file path. The test waits until that file is gone, and
        // afterwards the outline holds no items, while the shared file carries the changes.
        Host.until(() -> !new File(trip.getSyncInfo()).exists());
        String written = read(shared);
        assertTrue(written.contains("Pack"));
        assertTrue(written.contains("percent-complete=\"100\""));
        assertFalse(new File(trip.getSyncInfo()).exists());
        assertEquals(0, db.fetchActivities(trip.getOutlineId(), "rowPos").size());
    }

    @Test
    public void bonsaiItemDeletedInTheListIsCarriedInTheFile() throws Exception {
        // Checks that an item deleted in the list is written to the Bonsai file as a deleted-item
        // under the id Bonsai gave it.
        tutorialSyncedAs(1);
        File file = new File(AppUtil.getWritableStorageDirectory(context), "outliner/sync/bonsai/Tutorial.OTL");
        Intent intent = new Intent(context, ActivityList.class).putExtra("outline_id", 1L);
        leave(open(intent));
        // Bonsai gives its items ids and counts its own generations in the head
        Files.write(file.toPath(), read(file).replaceFirst("<item type", "<item id=\"41\" type").replace("generation=\"1\"", "generation=\"7\"").getBytes(StandardCharsets.UTF_8));
        // The later file time makes the next open import the edited file.
        file.setLastModified(file.lastModified() + 60000);

        ActivityController<ActivityList> list = open(intent);
        ListView rows = list.get().findViewById(R.id.activityList);
        // A long click on the first row opens the item menu as an AlertDialog list.
        rows.getChildAt(0).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        // Delete is the last menu entry, labelled "x " plus the delete string.
        int delete = items.getCount() - 1;
        assertEquals("x " + context.getString(R.string.delete), items.getItemAtPosition(delete).toString());
        shadowOf(menu).clickOnItem(delete);
        // The welcome item is the first row, the one that carried id 41.
        assertFalse(hasItemInList(list.get(), "Welcome! This outline shows how to use the app"));
        // the head read on opening is kept when the delete stores the deleted id
        assertTrue(db.getOutline(1).getLastSyncInfo1().contains("<sync-info generation=\"7\""));

        leave(list);
        // Waits for the export written when the list is left.
        Host.until(() -> read(file).contains("deleted-item"));
        String exported = read(file);
        // The deleted item is recorded by its Bonsai id, and its text is no longer in the file.
        assertTrue(exported.contains("<deleted-item id=\"41\"/>"));
        assertFalse(exported.contains("Welcome!"));
    }

    @Test
    public void bonsaiUsbIsCopiedToAndFromTheDocumentsTree() throws Exception {
        tutorialSyncedAs(1);
        DocumentsTree.base = new File(context.getCacheDir(), "documents");
        // Only the picked folder is created here; the app creates outliner/sync/bonsai below it
        // through DocumentsTree.call.
        new File(DocumentsTree.base, "picked").mkdirs();
        Robolectric.setupContentProvider(DocumentsTree.class, "test.documents");
        // as PreferencesEdit stores the tree the user picked
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("useDocumentsDirectory", true)
                .putString("documentsDirectoryUri", DocumentsContract.buildTreeDocumentUri("test.documents", "picked").toString()).commit();
        // The document lands at outliner/sync/bonsai in the picked tree, the same layout the
        // storage directory uses.
        File document = new File(DocumentsTree.base, "picked/outliner/sync/bonsai/Tutorial.OTL");
        Intent intent = new Intent(context, ActivityList.class).putExtra("outline_id", 1L);

        leave(open(intent));
        Host.until(() -> document.exists() && read(document).contains("Collapse and expand"));
        String exported = read(document);
        assertTrue(exported.contains("Collapse and expand"));

        Files.write(document.toPath(), exported.replace("Collapse and expand", "Fold and unfold").getBytes(StandardCharsets.UTF_8));
        // A minute in the future, so the document counts as newer than the last sync.
        document.setLastModified(System.currentTimeMillis() + 60000);
        // the copy from the tree is dated now, and the sync compares it with the last sync in whole seconds
        Thread.sleep(1100);
        open(intent);
        assertTrue(Host.until(() -> hasItem(1, "Fold and unfold")));
    }
}
