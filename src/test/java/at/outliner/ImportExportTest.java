/*
 * Drives ImportExportEdit through its real screen. Each test builds outlines directly in
 * TreepadDatabase, opens the screen with an outline id and the mode "export" or "import", picks a
 * position in the file-type spinner, clicks OK and waits. It then compares the database rows or
 * the written file. Round trips show what each format keeps. Other tests cover the HTML markup,
 * the document-picker intents, the import-folder list, a retry after a failed import, the error
 * message, the CSV date formats, deep OTL levels and the bundled tutorial. Host.start in @Before
 * gives every test a new database.
 */
package at.outliner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import app.util.AppUtil;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** ImportExportEdit as the outline's action dialog opens it: each export and import type, file names and the document picker. */
@RunWith(RobolectricTestRunner.class)
public class ImportExportTest {
    /**
     * The deprecated constructor counts years from 1900 and months from zero. This is the due date
     * that the tests later read back in yyyy-MM-dd form.
     */
    static final Date DUE = new Date(126, 5, 1);
    /**
     * Each row is name, level, note, finished, due. The names and notes contain angle brackets, an
     * ampersand, double quotes and a non-ASCII letter, so every format's escaping and encoding
     * gets tested.
     */
    static final Object[][] TRIP = {
        {"Pack <all> & Café", 1, "bag & \"shoes\"", false, DUE},
        {"Socks", 2, "wool", true, null},
        {"Go", 1, null, false, null}};

    Context context;
    File importDir;

    @Before
    public void start() {
        context = Host.start();
        Host.open(OutlineList.class, new Intent());
        // The screen's default file names point into this folder, as the HTML test's Trip.html
        // path shows.
        importDir = new File(AppUtil.getStorageDirectory(context), "outliner/import");
    }


    /**
     * Stores the rows with rowPos 1 to n in array order. The casts require every row to hold a
     * String, an Integer, a String, a Boolean and a Date in that order; notes and dates may be
     * null.
     */
    static long outline(Context context, String name, Object[][] rows) {
        TreepadDatabase db = new TreepadDatabase(context).openDatabase();
        OutlineSettings settings = new OutlineSettings();
        settings.setOutlineName(name);
        long id = db.insertOutline(settings);
        ArrayList<ActivityItem> items = new ArrayList<>();
        for (int i = 0; i < rows.length; i++) {
            ActivityItem item = new ActivityItem((String) rows[i][0]);
            item.setOutlineId(id);
            item.setRowPos(i + 1);
            item.setIntentionPos((Integer) rows[i][1]);
            item.setActivityNote((String) rows[i][2]);
            item.setFinished((Boolean) rows[i][3]);
            item.setDueDate((Date) rows[i][4]);
            items.add(item);
        }
        db.replaceAllActivities(id, items);
        return id;
    }

    /** level|name|note|finished|due of each row, null notes as "" */
    static String rows(Context context, long id, boolean withNotes, boolean withDue) {
        StringBuilder b = new StringBuilder();
        // Rows come back in rowPos order, so the string follows the outline's order. For example,
        // the first TRIP row without notes or dates gives "1|Pack <all> & Café".
        for (ActivityItem a : new TreepadDatabase(context).openDatabase().fetchActivities(id, "rowPos")) {
            b.append(a.getIntentionPos()).append('|').append(a.getActivityName());
            if (withNotes) b.append('|').append(a.getActivityNote() == null ? "" : a.getActivityNote()).append('|').append(a.isFinished());
            if (withDue) b.append('|').append(a.getDueDate() == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(a.getDueDate()));
            b.append('\n');
        }
        return b.toString();
    }

    static ImportExportEdit open(long id, String mode, int type) {
        ImportExportEdit screen = Host.open(ImportExportEdit.class, new Intent().putExtra("outline_id", id).putExtra("importExportFl", mode));
        ((Spinner) screen.findViewById(R.id.fileType)).setSelection(type);
        // Idling lets the spinner's selection callbacks run before the test reads the file name,
        // which follows the chosen type.
        Host.idle();
        return screen;
    }

    /** waits until the import/export task has closed the screen or shown its message */
    static void await(ImportExportEdit screen) {
        // Waits at most 40 idle rounds. It stops early when the screen is finishing (success) or
        // when any toast has been shown (failure message). Because any earlier toast also counts,
        // tests reset ShadowToast after an expected toast, or the next wait would end at once.
        for (int i = 0; i < 40 && !screen.isFinishing() && ShadowToast.shownToastCount() == 0; i++) {
            Host.idle();
        }
    }

    static void ok(ImportExportEdit screen) {
        screen.findViewById(R.id.ok).performClick();
        await(screen);
    }

    static String fileName(ImportExportEdit screen) {
        return ((EditText) screen.findViewById(R.id.fileName)).getText().toString();
    }

    @Test
    public void eachTypeExportsToItsFileNameAndImportsBackReplacing() throws Exception {
        String[] exportTypes = {"Bonsai CSV", "Bonsai CSV (UTF-8)", "Bonsai OTL", "Treepad HJT", "Treeline TRLN", "Text TXT", "Text TXT (UTF-8)", "Opml OPML"};
        // Export positions skip 3, the HTML type that has no importer. Import positions are the
        // plain loop index.
        int[] exportPos = {0, 1, 2, 4, 5, 6, 7, 8};
        importDir.mkdirs();
        for (int type = 0; type < exportTypes.length; type++) {
            // A new outline per type, named Trip plus the index, gives each export its own default
            // file and its own untouched rows.
            long id = outline(context, "Trip" + type, TRIP);
            String before = rows(context, id, true, true);
            String beforeUndated = rows(context, id, true, false);
            ImportExportEdit export = open(id, "export", exportPos[type]);
            assertEquals(exportTypes[type], ((Spinner) export.findViewById(R.id.fileType)).getSelectedItem());
            ok(export);
            assertTrue(exportTypes[type], export.isFinishing());
            assertTrue(new File(fileName(export)).length() > 0);

            ImportExportEdit imp = open(id, "import", type);
            assertEquals(exportTypes[type], ((Spinner) imp.findViewById(R.id.fileType)).getSelectedItem());
            assertEquals("file://" + fileName(export), fileName(imp));
            ((RadioButton) imp.findViewById(R.id.replaceOutline)).setChecked(true);
            ok(imp);
            assertTrue(exportTypes[type], imp.isFinishing());
            if (exportTypes[type].startsWith("Text")) {
                // a text outline carries levels and names; notes come back as child lines
                assertEquals("1|Pack <all> & Café\n2|bag & \"shoes\"\n2|Socks\n3|wool\n1|Go\n", rows(context, id, false, false));
            } else if (exportTypes[type].startsWith("Treepad")) {
                // a Treepad file carries no dates
                assertEquals(beforeUndated, rows(context, id, true, false));
            } else {
                assertEquals(exportTypes[type], before, rows(context, id, true, true));
            }
            // Clearing the toast count keeps the next await from returning before the work is
            // done.
            ShadowToast.reset();
        }
    }

    @Test
    public void htmlExportWritesEscapedNamesIndentedByLevel() throws Exception {
        long id = outline(context, "Trip", TRIP);
        ImportExportEdit export = open(id, "export", 3);
        assertTrue(fileName(export).endsWith("/outliner/import/Trip.html"));
        // Each test starts with a new storage tree, so the export folder is created here.
        new File(fileName(export)).getParentFile().mkdirs();
        ok(export);
        String html = new String(Files.readAllBytes(new File(fileName(export)).toPath()), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("<div style=\"margin-left:0pt\"><li><b>Pack &lt;all&gt; &amp; Café</b></li>"));
        // A level-2 row is indented by 20pt, and a finished row gets an indented Finished line
        // after its name.
        assertTrue(html, html.contains("<div style=\"margin-left:20pt\"><li><b>Socks</b></li><div style=\"margin-left: 20pt\"><i><small>Finished </small>"));
        assertTrue(html, html.contains("bag &amp; &quot;shoes&quot;"));
    }

    @Test
    public void exportAndImportThroughTheDocumentPicker() throws Exception {
        long id = outline(context, "Trip", TRIP);
        File picked = new File(context.getCacheDir(), "picked.csv");
        ImportExportEdit export = open(id, "export", 1);
        // In export mode the file-name button starts ACTION_CREATE_DOCUMENT with the outline's
        // default name. Getting RESULT_OK back runs the export with no OK click, as the following
        // await finds the screen finishing.
        export.findViewById(R.id.fileNameSetButton).performClick();
        Intent create = shadowOf(export).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("Trip.csv", create.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(export).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        await(export);
        assertTrue(export.isFinishing());
        // Type 1 is the UTF-8 CSV, so the name with its accented letter decodes intact.
        assertTrue(new String(Files.readAllBytes(picked.toPath()), StandardCharsets.UTF_8).startsWith("\"Pack <all> & Café\",\"0\",\"1\",\"0\",\"0\""));

        // no csv in the import folder: the picker opens at once; the import appends
        long other = outline(context, "Other", new Object[][] {{"Kept", 1, null, false, null}});
        // Replace is not selected this time, so the import appends after the existing item.
        ImportExportEdit imp = open(other, "import", 1);
        imp.findViewById(R.id.fileNameSetButton).performClick();
        Intent pick = shadowOf(imp).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(imp).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ok(imp);
        assertTrue(imp.isFinishing());
        // CSV keeps notes in a column rather than as child lines, so only the three items appear
        // after Kept.
        assertEquals("1|Kept\n1|Pack <all> & Café\n2|Socks\n1|Go\n", rows(context, other, false, false));
    }

    @Test
    public void importPicksFromTheImportFolderList() throws Exception {
        importDir.mkdirs();
        // Two OPML files whose extensions differ in case, plus one CSV. The list shows only the
        // two OPML files, matched regardless of case and sorted by name.
        Files.write(new File(importDir, "b.opml").toPath(), "<opml version=\"2.0\"><body><outline text=\"Top\"><outline text=\"Child\" _note=\"n\"/></outline></body></opml>".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(importDir, "a.OPML").toPath(), "<opml/>".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(importDir, "c.csv").toPath(), "x".getBytes(StandardCharsets.UTF_8));
        long id = outline(context, "List", new Object[][] {});
        ImportExportEdit imp = open(id, "import", 7);
        imp.findViewById(R.id.fileNameSetButton).performClick();
        AlertDialog list = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(2, list.getListView().getAdapter().getCount());
        assertEquals("a.OPML", list.getListView().getAdapter().getItem(0));
        shadowOf(list).clickOnItem(1);
        assertEquals(Uri.fromFile(new File(importDir, "b.opml")).toString(), fileName(imp));
        ok(imp);
        // Nesting becomes level 2, and the _note attribute becomes the item's note.
        assertEquals("1|Top||false\n2|Child|n|false\n", rows(context, id, true, false));
    }

    @Test
    public void afterAFailedRunTheEditedFileNameIsRead() throws Exception {
        importDir.mkdirs();
        File other = new File(importDir, "other.opml");
        Files.write(other.toPath(), ("<opml version=\"2.0\"><body><outline text=\"Top\" due-date=\"01.06.26\"/>"
            + "<outline text=\"Next\" due-date=\"2026-06-02\"/></body></opml>").getBytes(StandardCharsets.UTF_8));
        long id = outline(context, "List", new Object[][] {});
        ImportExportEdit imp = open(id, "import", 7);
        ok(imp); // List.opml is not there
        // The screen stays open with a toast. The reset below lets the second OK wait for its own
        // outcome.
        assertFalse(imp.isFinishing());
        ShadowToast.reset();
        ((EditText) imp.findViewById(R.id.fileName)).setText(Uri.fromFile(other).toString());
        ok(imp);
        assertTrue(imp.isFinishing());
        // a due date in another format than the chosen one is left out
        assertEquals("1|Top||false|2026-06-01\n1|Next||false|\n", rows(context, id, true, true));
    }

    @Test
    public void aFileNotOfTheChosenTypeGivesTheMessage() throws Exception {
        importDir.mkdirs();
        String[] ext = {"csv", "csv", "OTL", "hjt", "trln", "txt", "txt", "opml"};
        long id = outline(context, "Junk", new Object[][] {{"Kept", 1, null, false, null}});
        // Only positions 0, 2, 3, 4 and 7 are checked; ext is indexed by the import position.
        for (int type : new int[] {0, 2, 3, 4, 7}) {
            Files.write(new File(importDir, "Junk." + ext[type]).toPath(), "hello, world\n\tmore".getBytes(StandardCharsets.UTF_8));
            ImportExportEdit imp = open(id, "import", type);
            ((RadioButton) imp.findViewById(R.id.replaceOutline)).setChecked(true);
            ok(imp);
            // The message is the file name followed by a fixed suffix. The unchanged rows show
            // that a failed replace import leaves the outline as it was.
            assertEquals(ext[type], fileName(imp) + " (read error or not an import file) ", ShadowToast.getTextOfLatestToast());
            assertEquals("1|Kept\n", rows(context, id, false, false));
            ShadowToast.reset();
        }
    }

    @Test
    public void csvColumnsAndEachDateFormat() throws Exception {
        long id = outline(context, "Dates", TRIP);
        // Indexed by dateFormat spinner position, in the same order as pattern(). Each entry is
        // DUE written in that format.
        String[] dueTexts = {"01.06.2026", "06/01/2026", "06/01/26", "06-01-2026", "2026-06-01"};
        for (int format = 0; format < dueTexts.length; format++) {
            ImportExportEdit export = open(id, "export", 0);
            ((Spinner) export.findViewById(R.id.dateFormat)).setSelection(format);
            Host.idle();
            new File(fileName(export)).getParentFile().mkdirs();
            ok(export);
            // Read as ISO-8859-1 because position 0 is the CSV type that is not UTF-8.
            String[] lines = new String(Files.readAllBytes(new File(fileName(export)).toPath()), StandardCharsets.ISO_8859_1).split("\n");
            // The created column is today in the chosen format, the due column uses the same
            // format, and the note comes last with its quotes doubled by CSV quoting.
            assertEquals("\"Pack <all> & Café\",\"0\",\"1\",\"0\",\"0\",\"2\",\"0\",\"" + new SimpleDateFormat(pattern(format)).format(AppUtil.now())
                + "\",\"\",\"" + dueTexts[format] + "\",\"\",\"Unfiled\",\"\",\"\",\"bag & \"\"shoes\"\"\"", lines[0]);
            // The finished row has 1 and 100 where the unfinished first row has 0 and 0.
            assertTrue(lines[1].startsWith("\"Socks\",\"0\",\"1\",\"1\",\"100\","));

            ImportExportEdit imp = open(id, "import", 0);
            ((RadioButton) imp.findViewById(R.id.replaceOutline)).setChecked(true);
            ok(imp);
            // Whatever the format, the import parses the due date back to the same day.
            assertEquals(format + "", rows(context, id, true, true).split("\n")[0], "1|Pack <all> & Café|bag & \"shoes\"|false|2026-06-01");
            ShadowToast.reset();
        }
    }

    /**
     * The same order as the dateFormat spinner and dueTexts.
     */
    static String pattern(int format) {
        return new String[] {"dd.MM.yyyy", "MM/dd/yyyy", "MM/dd/yy", "MM-dd-yyyy", "yyyy-MM-dd"}[format];
    }

    @Test
    public void otlLevelsClimbSeveralStepsAndFinishedFlagsSurvive() throws Exception {
        // Levels climb one step at a time from 1 to 4, then drop three at once back to 1. Two rows
        // are finished, and one note holds a character that needs escaping.
        Object[][] deep = {
            {"a", 1, null, false, null}, {"b", 2, null, true, null}, {"c", 3, null, false, null},
            {"d", 4, "x<y", true, null}, {"e", 1, null, false, null}, {"f", 2, null, false, null}};
        long id = outline(context, "Deep", deep);
        String before = rows(context, id, true, false);
        ImportExportEdit export = open(id, "export", 2);
        new File(fileName(export)).getParentFile().mkdirs();
        ok(export);
        String otl = new String(Files.readAllBytes(new File(fileName(export)).toPath()), StandardCharsets.UTF_8);
        // A split yields one more piece than there are matches. So 3 pieces means two complete
        // items, and 6 means five nested item lists.
        assertEquals(3, otl.split("percent-complete=\"100\"").length);
        assertEquals(6, otl.split("<items>").length);
        assertEquals(6, otl.split("</items>").length);
        ImportExportEdit imp = open(id, "import", 2);
        ((RadioButton) imp.findViewById(R.id.replaceOutline)).setChecked(true);
        ok(imp);
        assertEquals(before, rows(context, id, true, false));
    }

    @Test
    public void theTutorialIsABonsaiOtlFileOfTwentyItems() {
        // Outline 1 is the tutorial in a new database, even though the test never creates it.
        ArrayList<ActivityItem> items = new TreepadDatabase(context).openDatabase().fetchActivities(1, "rowPos");
        assertEquals("Tutorial", new TreepadDatabase(context).getOutline(1).getOutlineName());
        assertEquals(20, items.size());
        assertEquals("Welcome! This outline shows how to use the app", items.get(0).getActivityName());
        assertEquals(1, items.get(0).getIntentionPos());
        assertEquals("Tap the round + button to add an activity", items.get(2).getActivityName());
        assertEquals(2, items.get(2).getIntentionPos());
        assertEquals("2030-12-31", new SimpleDateFormat("yyyy-MM-dd").format(items.get(5).getDueDate()));
    }
}
