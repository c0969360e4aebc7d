/*
 * Tests the settings screen PreferencesEdit as a user reaches it, with the app process started and
 * OutlineList opened before every test. Nested PreferenceScreens are opened by tapping their rows,
 * and preferences inside them are tapped in turn, always through PreferenceScreen.onItemClick at
 * the preference's adapter position followed by Host.idle(). Each test then checks what the app
 * did: stored preference values, dialogs and their buttons, activities started with or without a
 * result, files moved or created, and the outline list restarted with a new theme and language.
 */
package at.outliner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.SearchRecentSuggestions;
import android.util.TypedValue;
import android.view.Menu;
import androidx.appcompat.widget.Toolbar;
import app.util.AppUtil;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Locale;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

/** PreferencesEdit (R.xml.preferences): its nested screens and the preferences it handles. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesEditTest {
    /**
     * Set afresh by start() before every test.
     */
    Context context;
    OutlineList outlineList;
    SharedPreferences prefs;

    @Before
    public void start() {
        context = Host.start();
        // OutlineList is opened first so the theme test can drive its menu and deliver the
        // settings result back to it.
        outlineList = Host.open(OutlineList.class, new Intent());
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }


    static int position(PreferenceScreen screen, Preference preference) {
        // Compares by identity in the root adapter, which lists that screen's preferences as rows;
        // a preference inside a nested screen is not in the top-level adapter, so the nested
        // overload passes the nested screen instead. An absent preference ends in an
        // AssertionError carrying its key.
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (screen.getRootAdapter().getItem(i) == preference) return i;
        }
        throw new AssertionError(preference.getKey());
    }

    /** taps a row of a screen as the user does */
    static void tap(PreferenceScreen screen, Preference preference) {
        // With a null parent no header count is subtracted, so the position from position() is
        // used directly as the root adapter index.
        screen.onItemClick(null, null, position(screen, preference), 0);
        Host.idle();
    }

    /** opens the nested screen, then taps the preference in it */
    static Preference tap(PreferencesEdit settings, String nestedKey, String key) {
        // Tapping the nested row shows its dialog; findPreference on the activity searches the
        // whole hierarchy, and the preference is then tapped through the nested screen's own
        // adapter.
        PreferenceScreen nested = (PreferenceScreen) settings.getPreferenceScreen().findPreference(nestedKey);
        tap(settings.getPreferenceScreen(), nested);
        Preference preference = settings.findPreference(key);
        tap(nested, preference);
        return preference;
    }

    static AlertDialog dialog() {
        // The dialog the previous tap opened, cast to AlertDialog.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        Host.idle();
    }

    @Test
    public void themeAndLanguageRestartTheOutlineList() throws Exception {
        // The settings are opened from the outline list's menu so that the list, not the test,
        // later receives their result.
        shadowOf(outlineList).clickMenuItem(Menu.FIRST + 6);
        Intent settingsIntent = shadowOf(outlineList).getNextStartedActivityForResult().intent;
        PreferencesEdit settings = Host.open(PreferencesEdit.class, settingsIntent);
        tap(settings, "prefsAppearance", "themes");
        // The second theme entry is picked; the stored value is asserted below.
        shadowOf(dialog()).clickOnItem(1);
        tap(settings, "prefsGeneralSettings", "language");
        shadowOf(dialog()).clickOnItem(1);
        Host.idle();
        assertEquals("DarkGrayThemeSelector", prefs.getString("themes", null));
        assertEquals("en", prefs.getString("language", null));

        // Even a canceled result makes the list finish and start a new OutlineList after the theme
        // and language changed; the restarted list is then opened from that very intent.
        shadowOf(outlineList).receiveResult(settingsIntent, Activity.RESULT_CANCELED, null);
        assertTrue(outlineList.isFinishing());
        Intent restart = shadowOf(outlineList).getNextStartedActivity();
        assertEquals(OutlineList.class.getName(), restart.getComponent().getClassName());
        OutlineList restarted = Host.open(OutlineList.class, restart);
        TypedValue background = new TypedValue();
        // windowBackground resolving to the dark gray theme's color shows the restarted list
        // applied the stored theme on creation, and the default locale now reports "en".
        restarted.getTheme().resolveAttribute(android.R.attr.windowBackground, background, true);
        assertEquals(context.getColor(R.color.window_background_dark_gray_theme), background.data);
        assertEquals("en", Locale.getDefault().getLanguage());
    }

    @Test
    public void nestedScreensGetAToolbarThatClosesThem() {
        PreferencesEdit settings = Host.open(PreferencesEdit.class, new Intent());
        // Each of the four nested screens opens as a dialog with its own toolbar titled like the
        // screen; its navigation button closes that dialog only, and the activity's toolbar keeps
        // the main title.
        for (String key : new String[] {"prefsGeneralSettings", "prefsAppearance", "sync", "backupRestore"}) {
            PreferenceScreen nested = (PreferenceScreen) settings.findPreference(key);
            tap(settings.getPreferenceScreen(), nested);
            Dialog shown = nested.getDialog();
            Toolbar toolbar = shown.findViewById(R.id.toolbar);
            assertEquals(nested.getTitle(), toolbar.getTitle());
            findNavigation(toolbar).performClick();
            Host.idle();
            assertFalse(key, shown.isShowing());
        }
        Toolbar top = settings.findViewById(R.id.toolbar);
        assertEquals(context.getString(R.string.menu_preferences), top.getTitle().toString());
    }

    static android.view.View findNavigation(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The navigation button is taken as the first ImageButton child of the toolbar.
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) return toolbar.getChildAt(i);
        }
        throw new AssertionError("no navigation button");
    }

    @Test
    public void inboxOutlineIsChosenFromTheOutlines() {
        // Inbox is created with no items; the chooser then lists two entries, and picking position
        // 0 and OK stores Inbox's id, while the default -1 makes a missing write fail.
        long inbox = ImportExportTest.outline(context, "Inbox", new Object[][] {});
        PreferencesEdit settings = Host.open(PreferencesEdit.class, new Intent());
        tap(settings, "prefsGeneralSettings", "setInbox");
        assertEquals(2, dialog().getListView().getAdapter().getCount());
        shadowOf(dialog()).clickOnItem(0);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(inbox, prefs.getLong("inboxOutlineId", -1));
    }

    @Test
    public void anotherStorageDirectoryGetsTheOutlinerFilesMoved() throws Exception {
        // Needs at least two storage directories; a file placed under the first one's
        // outliner/import must move when the second is picked.
        ArrayList<File> dirs = AppUtil.getStorageDirectories(context);
        File old = new File(dirs.get(0), "outliner/import/notes.csv");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), "a".getBytes());
        PreferencesEdit settings = Host.open(PreferencesEdit.class, new Intent());
        tap(settings, "prefsGeneralSettings", "externalStorageDirectory");
        // Item 1 is the second directory; OK stores its absolute path and starts the move.
        shadowOf(dialog()).clickOnItem(1);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(dirs.get(1).getAbsolutePath(), prefs.getString("externalStorageDirectoryName", null));
        // The main looper is advanced by one second so the move's posted work, delayed parts
        // included, runs before the files and toast are checked.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(new File(dirs.get(1), "outliner/import/notes.csv").exists());
        assertFalse(old.exists());
        assertEquals(context.getString(R.string.prefsExternalStorageDirectorySuccessfulMoved), ShadowToast.getTextOfLatestToast());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void clearSearchHistoryAfterConfirmation() {
        // The provider is registered under the same authority that the history is saved to and
        // read from, so the settings screen clears the queries this test writes.
        Robolectric.setupContentProvider(SearchListRecentSuggestionsProvider.class, "at.ff.SearchListRecentSuggestionsProvider");
        new SearchRecentSuggestions(context, "at.ff.SearchListRecentSuggestionsProvider", 1).saveRecentQuery("milk", null);
        Uri history = Uri.parse("content://at.ff.SearchListRecentSuggestionsProvider/suggestions");
        PreferencesEdit settings = Host.open(PreferencesEdit.class, new Intent());
        tap(settings, "prefsGeneralSettings", "clearSearchHistory");
        // OK in the confirmation dialog clears the history; an empty cursor on the suggestions
        // table shows the saved query was removed.
        press(AlertDialog.BUTTON_POSITIVE);
        try (Cursor rows = context.getContentResolver().query(history, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }

    @Test
    public void sendLogRestoreAboutAndMultiLevelWarning() {
        PreferencesEdit settings = Host.open(PreferencesEdit.class, new Intent());
        // Tapping sendLog writes outliner.log under the storage directory and offers it through
        // ACTION_SEND with a FileProvider content URI whose path mirrors the file's place under
        // that directory.
        tap(settings.getPreferenceScreen(), settings.findPreference("sendLog"));
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(new File(AppUtil.getStorageDirectory(context), "outliner/import/outliner.log").exists());
        assertEquals("content://at.ff.outliner.outlinerFileProvider/outliner/import/outliner.log", mail.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        // About only has to show a dialog; dismissing it lets the next dialog() call find the
        // multi-level warning instead.
        tap(settings.getPreferenceScreen(), settings.findPreference("prefAbout"));
        assertTrue(dialog().isShowing());
        dialog().dismiss();

        // Tapping the checkbox shows the explanation, and NEGATIVE leaves it unchecked, so
        // declining keeps multi-level tasks off.
        CheckBoxPreference multiLevel = (CheckBoxPreference) tap(settings, "sync", "isTasksMultiLevel");
        assertEquals(context.getString(R.string.prefsIsTasksMultiLevelExplanation), shadowOf(dialog()).getMessage().toString());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(multiLevel.isChecked());

        // Restore hands over to BackupRestore with actionFl "restore" and finishes the settings
        // screen.
        tap(settings, "backupRestore", "restore");
        Intent restore = shadowOf(settings).getNextStartedActivity();
        assertEquals(BackupRestore.class.getName(), restore.getComponent().getClassName());
        assertEquals("restore", restore.getStringExtra("actionFl"));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void documentsDirectoryIsPickedAndGetsTheOutlinerFolder() {
        // the device's part: a primary storage volume and the documents provider behind the picked tree
        shadowOf(context.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "primary", Environment.getExternalStorageDirectory(), "Internal storage", Process.myUserHandle(),
                Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build());
        // FileSyncTest's DocumentsTree serves files under base; the picked folder must exist
        // before the picker's answer arrives.
        FileSyncTest.DocumentsTree.base = new File(context.getCacheDir(), "documents");
        new File(FileSyncTest.DocumentsTree.base, "picked").mkdirs();
        Robolectric.setupContentProvider(FileSyncTest.DocumentsTree.class, "test.documents");

        PreferencesEdit settings = Host.open(PreferencesEdit.class, new Intent());
        // Checking useDocumentsDirectory starts the system tree picker for a result, its initial
        // URI pointing at Documents on the primary volume registered above.
        CheckBoxPreference useDocuments = (CheckBoxPreference) tap(settings, "prefsGeneralSettings", "useDocumentsDirectory");
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        assertEquals("content://com.android.externalstorage.documents/document/primary%3ADocuments",
                picker.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI).toString());

        // The picker's answer is a tree URI of the test provider; RESULT_OK checks the box, stores
        // the URI, persists a permission for it and creates an outliner folder inside the tree.
        Uri tree = DocumentsContract.buildTreeDocumentUri("test.documents", "picked");
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        assertTrue(useDocuments.isChecked());
        assertTrue(prefs.getBoolean("useDocumentsDirectory", false));
        assertEquals(tree.toString(), prefs.getString("documentsDirectoryUri", null));
        assertEquals(tree, context.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertTrue(new File(FileSyncTest.DocumentsTree.base, "picked/outliner").isDirectory());
    }
}
