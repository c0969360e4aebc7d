/*
 * Robolectric tests for the outline configure screen, driven from the outline list. Each test
 * seeds an outline, then opens OutlineEdit through the list's context menu or its add icon. It
 * changes the widgets, presses ok, cancel or back, and checks the activity result, toasts,
 * dialogs, snackbars and what the database now holds. The launcher is always started once and
 * destroyed before the outline is inserted, so the relaunched list shows the tutorial and the new
 * outline. Preferences a test depends on, such as the hashtag filter or multi-level tasks, are
 * written before that launch.
 */
package at.outliner;

import static at.outliner.OutlineUi.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OutlineEditTest {

    /** The launcher after a first start, with the user's outline, and its configure screen opened. */
    private static ActivityController<OutlineEdit> configure(ActivityController<OutlineList> launcher, String name) {
        // Picks the configure entry from the row's context menu; open then returns a controller
        // for the OutlineEdit that the launcher started, so callers can drive the new screen.
        contextMenu(launcher.get(), name, launcher.get().getString(R.string.menu_configure_outline));
        return open(launcher, OutlineEdit.class);
    }

    /**
     * Returns a running launcher whose list holds the tutorial plus one outline with the given
     * name and note.
     */
    private static ActivityController<OutlineList> launcherWith(String name, String note) {
        context();
        // The first start is torn down before inserting, so the next launch reads the new outline
        // from the database.
        launch().pause().stop().destroy();
        insertOutline(name, note);
        return launch();
    }

    /**
     * Scans the outlines fetchVisibleOutlines returns for these arguments and gives the first
     * match's id; -1 means no such outline, which the tests use to prove a name was not stored.
     */
    private static long idOf(String name) {
        for (OutlineSettings o : db().fetchVisibleOutlines(null, "alphabetic", "")) {
            if (o.getOutlineName().equals(name)) return o.getOutlineId();
        }
        return -1;
    }

    /**
     * Clicks only when the state differs, so the box ends in the wanted state whatever the
     * outline's stored default was, and it goes through a real click rather than a bare state
     * change.
     */
    private static void check(Activity screen, int id, boolean on) {
        CheckBox box = screen.findViewById(id);
        if (box.isChecked() != on) box.performClick();
    }

    @Test
    public void configureSavesNameNoteCheckBoxesAndSpinners() {
        ActivityController<OutlineList> launcher = launcherWith("Projects", "");
        OutlineEdit edit = configure(launcher, "Projects").get();
        ((EditText) edit.findViewById(R.id.outlineName)).setText("Projects 2");
        ((EditText) edit.findViewById(R.id.outlineNote)).setText("all of them");
        check(edit, R.id.quickEdit, true);
        check(edit, R.id.showActivityNote, true);
        check(edit, R.id.showDueDat, true);
        check(edit, R.id.showFinished, true);
        check(edit, R.id.autoFinishBranch, true);
        check(edit, R.id.isRichText, true);
        ((Spinner) edit.findViewById(R.id.activityNameTextSize)).setSelection(4);
        ((Spinner) edit.findViewById(R.id.defaultActivityListFl)).setSelection(1);
        ((Spinner) edit.findViewById(R.id.syncFl)).setSelection(1);
        ((Spinner) edit.findViewById(R.id.colorFl)).setSelection(1);
        // Ok saves everything, including the rename, which is why the outline is looked up by its
        // new name below.
        edit.findViewById(R.id.ok).performClick();

        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        OutlineSettings saved = db().getOutline(idOf("Projects 2"));
        assertEquals("all of them", saved.getOutlineNote());
        assertTrue(saved.isQuickEdit() && saved.isShowActivityNote() && saved.isShowDueDat() && saved.isShowFinished()
                && saved.isAutoFinishBranch() && saved.isRichText());
        // The stored size is 28, not the spinner position 4, so positions map to stored values
        // rather than being saved as they are.
        assertEquals(28, saved.getActivityNameTextSize());
        assertEquals("due", saved.getDefaultActivityListFl());
        assertEquals("bonsaiUsb", saved.getSyncFl());
        assertEquals("level", saved.getColorFl());
        // Saving with rich text on is expected to also write txt_to_html into the third sync info
        // field.
        assertEquals("txt_to_html", saved.getLastSyncInfo3());
    }

    @Test
    public void cancelKeepsTheStoredOutline() {
        ActivityController<OutlineList> launcher = launcherWith("Keep", "");
        OutlineEdit edit = configure(launcher, "Keep").get();
        ((EditText) edit.findViewById(R.id.outlineName)).setText("Changed");
        // Cancel finishes with RESULT_CANCELED and leaves the stored name unchanged, so Keep still
        // exists and Changed does not.
        edit.findViewById(R.id.cancel).performClick();
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
        assertTrue(idOf("Keep") > 0);
        assertEquals(-1, idOf("Changed"));
    }

    @Test
    public void anEmptyNameOrASpecialCharacterIsRefused() {
        ActivityController<OutlineList> launcher = launcherWith("x", "");
        // The add icon starts OutlineEdit for a new outline, so the name field starts empty.
        launcher.get().findViewById(R.id.addIcon).performClick();
        OutlineEdit edit = open(launcher, OutlineEdit.class).get();
        edit.findViewById(R.id.ok).performClick();
        edit.onBackPressed(); // back checks the name as ok does
        assertEquals(edit.getString(R.string.emptyOutlineName), ShadowToast.getTextOfLatestToast());
        ((EditText) edit.findViewById(R.id.outlineName)).setText("*");
        edit.findViewById(R.id.ok).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(edit.getString(R.string.specialCharacterOutlineName)));
        // Reset, so the next assertion can only see the toast for Home/Work and not the one left
        // by the asterisk.
        ShadowToast.reset();
        ((EditText) edit.findViewById(R.id.outlineName)).setText("Home/Work");
        edit.findViewById(R.id.ok).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(edit.getString(R.string.specialCharacterOutlineName)));
        assertFalse(edit.isFinishing());
        // Only the tutorial and x exist: none of the refused names was stored, and the screen
        // stayed open.
        assertEquals(2, db().fetchVisibleOutlines(null, "alphabetic", "").size());
    }

    @Test
    public void switchingToGoogleTasksWarnsAboutLevelsAfterSaving() {
        ActivityController<OutlineList> launcher = launcherWith("Tasks", "");
        OutlineEdit edit = configure(launcher, "Tasks").get();
        ((Spinner) edit.findViewById(R.id.syncFl)).setSelection(9);
        edit.findViewById(R.id.ok).performClick();

        // The outline is saved before the warnings appear: it already holds googleTasks while the
        // toast and the level dialog are still up.
        assertEquals("googleTasks", db().getOutline(idOf("Tasks")).getSyncFl());
        assertEquals(edit.getString(R.string.googleTasksSyncCheckPreferences), ShadowToast.getTextOfLatestToast());
        AlertDialog warning = latestDialog();
        assertEquals(edit.getString(R.string.googleTasksLevelRestriction), shadowOf(warning).getTitle().toString());
        // The screen stays open until the level warning is confirmed.
        assertFalse(edit.isFinishing());
        press(warning, AlertDialog.BUTTON_POSITIVE);
        assertTrue(edit.isFinishing());
    }

    @Test
    public void aNewOutlineOutsideTheHashtagFilterIsSavedWithAWarning() {
        context();
        // Set before the launch so the list starts filtered to #work; the tag is stored with a
        // trailing space.
        prefs().edit().putString("filterOutlinesHashTags", "#work ").commit();
        ActivityController<OutlineList> launcher = launcherWith("Report", "#work");
        launcher.get().findViewById(R.id.addIcon).performClick();
        OutlineEdit edit = open(launcher, OutlineEdit.class).get();
        ((EditText) edit.findViewById(R.id.outlineName)).setText("Holiday");
        edit.findViewById(R.id.ok).performClick();

        // Holiday is stored even though it lacks the tag, and a dialog titled with the filter menu
        // text follows.
        assertTrue(idOf("Holiday") > 0);
        AlertDialog warning = latestDialog();
        assertEquals(edit.getString(R.string.menu_filter_outlines), shadowOf(warning).getTitle().toString());
        press(warning, AlertDialog.BUTTON_POSITIVE);
        assertTrue(edit.isFinishing());
        comeBack(launcher, edit);
        // Back on the filtered list, only one row is shown; the untagged new outline stays hidden.
        assertEquals(1, list(launcher.get()).getAdapter().getCount());
    }

    @Test
    public void levelColoursArePickedResetSavedLoadedAndStoredWithTheOutline() {
        ActivityController<OutlineList> launcher = launcherWith("Colours", "");
        ActivityController<OutlineEdit> editScreen = configure(launcher, "Colours");
        OutlineEdit edit = editScreen.get();
        edit.findViewById(R.id.colorFlButton).performClick();
        // The colour button starts OutlineLevelColors from the edit screen, so its controller is
        // taken from editScreen, not from the launcher.
        ActivityController<OutlineLevelColors> coloursScreen = open(editScreen, OutlineLevelColors.class);
        OutlineLevelColors colours = coloursScreen.get();

        android.widget.TextView level2 = colours.findViewById(R.id.level2Label);
        int before = level2.getCurrentTextColor();
        colours.findViewById(R.id.level2ForegroundButton).performClick();
        AlertDialog picker = latestDialog();
        // The ColorPickerView sits two levels below the dialog's custom view.
        android.view.View wheel = ((android.view.ViewGroup) picker.findViewById(android.R.id.custom)).getChildAt(0);
        wheel = ((android.view.ViewGroup) wheel).getChildAt(0);
        assertTrue(wheel instanceof app.util.ColorPickerView);
        // A touch at the wheel's centre changes the colour, so the label's foreground must differ
        // from before.
        wheel.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN,
                wheel.getWidth() / 2f, wheel.getHeight() / 2f, 0));
        press(picker, AlertDialog.BUTTON_POSITIVE);
        int picked = level2.getCurrentTextColor();
        assertNotEquals(before, picked);
        coloursScreen.recreate(); // as on a rotation
        colours = coloursScreen.get();
        level2 = colours.findViewById(R.id.level2Label);
        // The picked colour survives recreation, so the screen keeps unsaved colours across a
        // state restore.
        assertEquals(picked, level2.getCurrentTextColor());
        menu(colours, R.string.savePersonalLevelColors);
        String personal = prefs().getString("colorsLevelForeground", null);
        // Personal colours are stored as six comma-separated numbers, and index 1 holds level 2's
        // foreground.
        assertEquals(picked, Integer.parseInt(personal.split(",")[1]));
        assertEquals(6, personal.split(",").length);

        // Reset, then load, must bring the saved set back, and the toast confirms the load.
        menu(colours, R.string.resetLevelColors);
        menu(colours, R.string.loadPersonalLevelColors);
        assertEquals(colours.getString(R.string.personalLevelColorsLoaded), ShadowToast.getTextOfLatestToast());
        colours.findViewById(R.id.ok).performClick();
        assertTrue(colours.isFinishing());
        comeBack(editScreen, colours);
        edit.findViewById(R.id.ok).performClick();
        // Ok on the colour screen and then on the edit screen stores exactly the saved string with
        // the outline.
        assertEquals(personal, db().getOutline(idOf("Colours")).getColorsLevelForeground());
    }

    /**
     * Takes the coordinator layout's last child as the snackbar; returns null when that child has
     * no snackbar text view.
     */
    private static String snackbarText(Activity screen) {
        android.view.ViewGroup root = screen.findViewById(R.id.coordinatorLayoutOutlineEdit);
        android.view.View bar = root.getChildAt(root.getChildCount() - 1);
        android.widget.TextView text = bar.findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void richTextAndMultiLevelTasksGetTheirHints() {
        context();
        // Turned on before the launch; with it on, saving with Google Tasks shows a tip about
        // auto-finish branch.
        prefs().edit().putBoolean("isTasksMultiLevel", true).commit();
        ActivityController<OutlineList> launcher = launcherWith("Rich", "");
        OutlineEdit edit = configure(launcher, "Rich").get();
        ((Spinner) edit.findViewById(R.id.syncFl)).setSelection(9);
        check(edit, R.id.isRichText, true);
        // Lets the posted work run so the snackbar is on screen before its text is read.
        Host.idle();
        assertEquals(edit.getString(R.string.warnRichTextAndSync), snackbarText(edit));
        // Turning rich text off again gives a different hint, about going back to plain text.
        check(edit, R.id.isRichText, false);
        Host.idle();
        assertEquals(edit.getString(R.string.warnRichTextToPlainText), snackbarText(edit));

        edit.findViewById(R.id.ok).performClick();
        AlertDialog tip = latestDialog();
        assertEquals(edit.getString(R.string.googleTasksUseAutoFinishBranch), shadowOf(tip).getMessage().toString());
        // The neutral button closes the tip and finishes the screen.
        press(tip, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(edit.isFinishing());
    }
}
