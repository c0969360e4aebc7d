/*
 * Shows a form for importing a file into an outline or exporting an outline to a file in one of
 * several formats, then runs the chosen conversion off the UI thread. onCreate reads the outline
 * id and the mode ("import" or "export") from saved state or the launching intent, opens the
 * database and calls updateFormFields. updateFormFields builds the file type and date format
 * lists, picks the extension and a default path under the storage folder's outliner/import/
 * directory, and shows or hides the matching widgets. The file can be typed, chosen from a list of
 * files in that folder or chosen with the system document picker; a picked document is kept as a
 * URI that takes the place of the typed path. The OK button starts ImportTask, whose background
 * step runs runImportExport; on success the activity returns RESULT_OK and finishes, otherwise it
 * shows the last error message.
 */
package at.outliner;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.util.AppUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;

import org.xmlpull.v1.XmlPullParserException;

/**
 * State shared between the methods: importExportMode is "import" or "export" and selects each
 * branch. selectedFileType holds the spinner text and is matched by content against fileTypes,
 * whose order differs per mode. updateFormFields sets fileExtension and csvDateFormat, and
 * chooseFile and runImportExport read them. fileUri, when not null, overrides the path typed in
 * fileName. errorMessage and progressMessage feed the failure toast and the progress dialog.
 * fontSize is static, so the one value read in onResume sizes the form and both spinner adapters.
 */
public class ImportExportEdit extends AppCompatActivity
{
    /** preferences */
    private SharedPreferences preferences;

    /** outline id to be processed */
    private Long outlineId;

    /** import or export */
    private String importExportMode = "export";

    /** database adapter */
    private TreepadDatabase dbAdapter;

    /** spinner list of file types */
    private Spinner fileType;

    /** text describing the spinner list of file types */
    private TextView fileTypeLabel;

    /** file types */
    private String[] fileTypes;

    /** spinner list of date formats */
    private Spinner dateFormat;

    /** text describing the spinner list of date formats */
    private TextView dateFormatLabel;

    /** date formats */
    private String[] dateFormats;

    /** append import to current outline */
    private RadioButton appendToOutline;

    /** replace currernt outline with import  */
    private RadioButton replaceOutline;

    /** label describing to EditText field for file name */
    private TextView fileNameLabel;

    /** file name */
    private EditText fileName;

    /** button to choose file name */
    private Button fileNameSetButton;

    /** ok button */
    private Button okButton;

    /** cancel button */
    private Button cancelButton;

    /** progress dialog */
    ProgressDialog progressDialog = null;

    /** (file) type of import/export file, spinner value */
    private String selectedFileType = "Bonsai CSV";

    /** (file) extension of import/export file, spinner value */
    private String fileExtension = "csv";

    /** date format to be used by csv import/export */
    private String csvDateFormat = "dd.MM.yyyy";

    /** outlien settings */
    private OutlineSettings outlineSettings;

    /** error message */
    private String errorMessage = "no error";

    /** progress message */
    private String progressMessage = "import/export";

    /** file uri if used as content uri */
    private Uri fileUri = null;

    /** current activity */
    private ImportExportEdit activity = this;

    /**
     * get file via file chooser
     */
    private void chooseFile() {
        // Import lists candidate files with the current extension in the outliner/import/ folder
        // of the storage directory, while export asks the system to create a new document instead.
        String bestStorageDirectory = AppUtil.getStorageDirectory(ImportExportEdit.this).getAbsolutePath();
        final String dir = bestStorageDirectory + "/outliner/import/";
        final File path = new File(dir);

        if (importExportMode.equals("import")) {

            // clear and then fill the list of files
            fileListAdapter.clear();
            // The filter adds each matching name to fileListAdapter as a side effect and rejects
            // every file, so listFiles returns nothing and only the adapter content is used.
            FileFilter ff = new FileFilter() {
                public boolean accept(File file) {
                    // The pattern needs at least one character, a dot and the extension, compared
                    // upper-cased on both sides: with fileExtension "csv", "Notes.csv" and
                    // "NOTES.CSV" match, while ".csv" and "Notes.csv.bak" do not.
                    if (file.getName().toUpperCase().matches("^.+\\."+ fileExtension.toUpperCase())) fileListAdapter.add(file.getName());
                    return false;
                }
            } ;

            // If the folder does not exist, listFiles calls the filter for nothing, the adapter
            // stays empty and the document picker opens below.
            path.listFiles(ff);
            // Names are ordered by String.compareTo, which is case-sensitive, so "Zeta.csv" sorts
            // before "alpha.csv".
            fileListAdapter.sort(new Comparator<String>() {
                 public int compare(String o1, String o2) {
                     return o1.compareTo(o2);
                 }
            });
            if (fileListAdapter.isEmpty()) {
                // no candidate files, pick other file
                openDocumentPicker();
                // Returning here keeps the chooser dialog below from opening as well as the
                // picker.
                return;
            }

            // present chooser dialog
            AlertDialog dialog = new AlertDialog.Builder(ImportExportEdit.this)
                    .setTitle(R.string.importOutline)
                    .setAdapter(
                            fileListAdapter,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {

                                    // get selected file
                                    String selectedFileName = (String) fileListAdapter.getItem(item);
                                    selectedFileName = "file://"+ dir + selectedFileName;
                                    fileName.setText(selectedFileName);
                                }
                            }
                    )
                    .create();
            // Cancelling or pressing the negative button only closes the dialog and leaves
            // fileName unchanged.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                }
            });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            // The positive button leaves the folder list and lets any document be chosen through
            // the system picker.
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.importPickOther), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    openDocumentPicker();
                }
            });
            dialog.show();
        }

        if (importExportMode.equals("export")) {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            // The MIME type is built from the extension, giving for example "text/csv" or
            // "text/opml", and "text/OTL" for the OTL type.
            intent.setType("text/" + fileExtension);
            // The suggested name is the trimmed outline name plus the extension: an outline named
            // "  Ideas " becomes "Ideas.csv".
            intent.putExtra(Intent.EXTRA_TITLE, outlineSettings.getOutlineName().trim() + "." + fileExtension);

            // Request code 1 marks an export result in onActivityResult, which stores the created
            // URI and starts the export at once.
            startActivityForResult(intent, 1);
        }
    }

    /**
     * open document picker
     */
    private void openDocumentPicker() {

        // start document picker at directory of current filename
        File file = new File(fileName.getText().toString());
        String outlinerImportDirectory = file.getParent();

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setData(Uri.parse("file://" + outlinerImportDirectory));
        intent.setType("*/*");

        try {
            startActivityForResult(intent, 0);
        }
        catch (ActivityNotFoundException anfe) {
            // Without an app that handles the intent, the user only gets a toast and fileName
            // keeps its value.
            Toast.makeText(getBaseContext(),getString(R.string.noFileManagerFound), Toast.LENGTH_LONG).show();
            Toast.makeText(getBaseContext(),getString(R.string.noFileManagerFound), Toast.LENGTH_LONG).show();
            anfe.printStackTrace();
            return;
        }

    }

    /**
     * refresh display values according to current selection
     */
    private void updateFormFields() {

        // Rebuilds the form for the current mode and file type; it is called once from onCreate
        // and again from both spinner listeners. Without an outline id or a mode the form is left
        // as it is.
        if (outlineId == null || importExportMode == null) {
            return;
        }

        // The order of dateFormats is the order of positions stored under
        // "importExport.csvDateFormatPos": position 4 gives "yyyy-MM-dd".
        dateFormats = new String[]{
                "dd.MM.yyyy", "MM/dd/yyyy",
                "MM/dd/yy", "MM-dd-yyyy",
                "yyyy-MM-dd"
        };

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        int dateFormatPos = preferences.getInt("importExport.csvDateFormatPos", 0);
        // csvDateFormat is reloaded from the stored position on every call, so the date spinner
        // listener has to commit its new position before calling here, or the old format would be
        // restored.
        csvDateFormat = dateFormats[dateFormatPos];

        // A picked document URI is discarded and the field re-enabled, so changing the file type
        // or date format falls back to the default path built below.
        fileUri = null;
        fileName.setEnabled(true);

        // import
        if (importExportMode.compareTo(new String("import")) == 0) {
            setTitle(getString(R.string.importOutline) + " " + outlineSettings.getOutlineName());

            appendToOutline.setVisibility(View.VISIBLE);
            replaceOutline.setVisibility(View.VISIBLE);

            // Append is selected again on every rebuild, so an earlier choice of replace is reset
            // when the file type or date format changes.
            appendToOutline.setChecked(true);

            // Import offers eight types and no HTML; runImportExport tests the same indices, so
            // this list and those checks must change together.
            fileTypes =new String[] { "Bonsai CSV", "Bonsai CSV (UTF-8)", "Bonsai OTL" , "Treepad HJT","Treeline TRLN", "Text TXT", "Text TXT (UTF-8)", "Opml OPML" };
            String outlinerImportDirectory = AppUtil.getStorageDirectory(ImportExportEdit.this).getAbsolutePath() + "/outliner/import/";
            String defaultImportExportFile = "file://" + outlinerImportDirectory + outlineSettings.getOutlineName().trim();

            // Each check compares selectedFileType by content with one entry. Only the two CSV
            // types show the date format spinner, since only the CSV importers and exporters
            // receive a date pattern.
            if (selectedFileType.compareTo(fileTypes[0]) == 0) {
                fileExtension = "csv";
                fileName.setText(defaultImportExportFile + "." + fileExtension);
                dateFormat.setVisibility(View.VISIBLE);
                dateFormatLabel.setVisibility(View.VISIBLE);
            }
            if (selectedFileType.compareTo(fileTypes[1]) == 0) {
                fileExtension = "csv";
                fileName.setText(defaultImportExportFile + "." + fileExtension);
                dateFormat.setVisibility(View.VISIBLE);
                dateFormatLabel.setVisibility(View.VISIBLE);
            }
            if (selectedFileType.compareTo(fileTypes[2]) == 0) {
                fileExtension = "OTL";
                fileName.setText(defaultImportExportFile + "." + fileExtension);
                dateFormat.setVisibility(View.GONE);
                dateFormatLabel.setVisibility(View.GONE);
            }
            if (selectedFileType.compareTo(fileTypes[3]) == 0) {
                fileExtension = "hjt";
                fileName.setText(defaultImportExportFile + "." + fileExtension);
                dateFormat.setVisibility(View.GONE);
                dateFormatLabel.setVisibility(View.GONE);
            }
            if (selectedFileType.compareTo(fileTypes[4]) == 0) {
                fileExtension = "trln";
                fileName.setText(defaultImportExportFile + "." + fileExtension);
                dateFormat.setVisibility(View.GONE);
                dateFormatLabel.setVisibility(View.GONE);
            }
            if (selectedFileType.compareTo(fileTypes[5]) == 0) {
                fileExtension = "txt";
                fileName.setText(defaultImportExportFile + "." + fileExtension);
                dateFormat.setVisibility(View.GONE);
                dateFormatLabel.setVisibility(View.GONE);
            }
            if (selectedFileType.compareTo(fileTypes[6]) == 0) {
                fileExtension = "txt";
                fileName.setText(defaultImportExportFile + "." + fileExtension);
                dateFormat.setVisibility(View.GONE);
                dateFormatLabel.setVisibility(View.GONE);
            }
            if (selectedFileType.compareTo(fileTypes[7]) == 0) {
                fileExtension = "opml";
                fileName.setText(defaultImportExportFile + "." + fileExtension);
                dateFormat.setVisibility(View.GONE);
                dateFormatLabel.setVisibility(View.GONE);
            }
            // A default file that exists but can't be read empties and disables the field.
            if (fileUri == null) {
                Uri uri = Uri.parse(fileName.getText().toString());
                File file = new File(uri.getPath());
                if (file.exists() && ! file.canRead()) {
                    fileName.setText("");
                    fileName.setEnabled(false);
                }
            }

            progressMessage = getString(R.string.importOutline);
            // These messages feed the progress dialog and the failure toast; runImportExport
            // replaces errorMessage with a more specific text when it runs.
            errorMessage = fileName.getText().toString() + " not found or no " + selectedFileType;
        };

        // export
        if (importExportMode.compareTo(new String("export")) == 0) {
            setTitle(getString(R.string.exportOutline) + " " + outlineSettings.getOutlineName());

            // Export never merges into an outline, so the append and replace choices are hidden.
            appendToOutline.setVisibility(View.GONE);
            replaceOutline.setVisibility(View.GONE);

            fileNameSetButton.setVisibility(View.VISIBLE);

            // basic file types
            fileTypes = new String[] { "Bonsai CSV", "Bonsai CSV (UTF-8)"};

            // further file types only if the outliner package verifies
            if (AppUtil.verifyPackage("at.ff.outliner", getApplicationContext(), false)) {
                // The export order puts HTML at index 3, which shifts the later types by one
                // compared with the import list.
                fileTypes = new String[]{
                        "Bonsai CSV", "Bonsai CSV (UTF-8)" ,
                        "Bonsai OTL", "HTML", "Treepad HJT","Treeline TRLN",
                        "Text TXT", "Text TXT (UTF-8)",
                        "Opml OPML"
                };
            }

            if (selectedFileType.compareTo(fileTypes[0]) == 0) {
                fileExtension = "csv";
                fileName.setText(AppUtil.getStorageDirectory(ImportExportEdit.this).getAbsolutePath() + "/outliner/import/" + outlineSettings.getOutlineName().trim() + ".csv");
                dateFormat.setVisibility(View.VISIBLE);
                dateFormatLabel.setVisibility(View.VISIBLE);
            }

            if (selectedFileType.compareTo(fileTypes[1]) == 0) {
                fileExtension = "csv";
                fileName.setText(AppUtil.getStorageDirectory(ImportExportEdit.this).getAbsolutePath() + "/outliner/import/" + outlineSettings.getOutlineName().trim() + ".csv");
                dateFormat.setVisibility(View.VISIBLE);
                dateFormatLabel.setVisibility(View.VISIBLE);
            }

            // further file types only if the outliner package verifies
            if (AppUtil.verifyPackage("at.ff.outliner", getApplicationContext(), false)) {
                if (selectedFileType.compareTo(fileTypes[2]) == 0) {
                    fileExtension = "OTL";
                    fileName.setText(AppUtil.getStorageDirectory(ImportExportEdit.this).getAbsolutePath() + "/outliner/import/" + outlineSettings.getOutlineName().trim() + ".OTL");
                    dateFormat.setVisibility(View.GONE);
                    dateFormatLabel.setVisibility(View.GONE);
                }
                if (selectedFileType.compareTo(fileTypes[3]) == 0) {
                    fileExtension = "html";
                    // For HTML every space in the whole path becomes an underscore: outline "My
                    // Notes" gives ".../outliner/import/My_Notes.html".
                    String outlinerImportFile = (AppUtil.getStorageDirectory(ImportExportEdit.this).getAbsolutePath() + "/outliner/import/" + outlineSettings.getOutlineName().trim() + ".html").replace(" ","_");
                    fileName.setText(outlinerImportFile);
                    dateFormat.setVisibility(View.GONE);
                    dateFormatLabel.setVisibility(View.GONE);
                }
                if (selectedFileType.compareTo(fileTypes[4]) == 0) {
                    fileExtension = "hjt";
                    fileName.setText(AppUtil.getStorageDirectory(ImportExportEdit.this).getAbsolutePath() + "/outliner/import/" + outlineSettings.getOutlineName().trim() + ".hjt");
                    dateFormat.setVisibility(View.GONE);
                    dateFormatLabel.setVisibility(View.GONE);
                }
                if (selectedFileType.compareTo(fileTypes[5]) == 0) {
                    fileExtension = "trln";
                    fileName.setText(AppUtil.getStorageDirectory(ImportExportEdit.this).getAbsolutePath() + "/outliner/import/" + outlineSettings.getOutlineName().trim() + ".trln");
                    dateFormat.setVisibility(View.GONE);
                    dateFormatLabel.setVisibility(View.GONE);
                }
                if (selectedFileType.compareTo(fileTypes[6]) == 0) {
                    fileExtension = "txt";
                    fileName.setText(AppUtil.getStorageDirectory(ImportExportEdit.this).getAbsolutePath() + "/outliner/import/" + outlineSettings.getOutlineName().trim() + ".txt");
                    dateFormat.setVisibility(View.GONE);
                    dateFormatLabel.setVisibility(View.GONE);
                }
                // Text TXT (UTF-8) gets the same .txt extension as the ISO-8859-1 text type; only
                // the charset used in runImportExport differs.
                if (selectedFileType.compareTo(fileTypes[7]) == 0) {
                    fileExtension = "txt";
                    fileName.setText(AppUtil.getStorageDirectory(ImportExportEdit.this).getAbsolutePath() + "/outliner/import/" + outlineSettings.getOutlineName().trim() + ".txt");
                    dateFormat.setVisibility(View.GONE);
                    dateFormatLabel.setVisibility(View.GONE);
                }
                if (selectedFileType.compareTo(fileTypes[8]) == 0) {
                    fileExtension = "opml";
                    fileName.setText(AppUtil.getStorageDirectory(ImportExportEdit.this).getAbsolutePath() + "/outliner/import/" + outlineSettings.getOutlineName().trim() + ".opml");
                    dateFormat.setVisibility(View.GONE);
                    dateFormatLabel.setVisibility(View.GONE);
                }
            }
            progressMessage = getString(R.string.exportOutline);
            errorMessage = fileName.getText().toString() + " (write error) ";
        }

        // Labels and the OK and cancel buttons use fontSize minus 5: with the default 20 they are
        // 15 sp, while the field, radio buttons and file button are 20 sp.
        fileTypeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize - 5);
        dateFormatLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize - 5);
        appendToOutline.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        replaceOutline.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        fileNameLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize - 5);
        fileName.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        fileNameSetButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        okButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize - 5);
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize - 5);

    }

    /**
     * import or export using current form fields
     */
    private boolean runImportExport() {

        // import
        if (importExportMode.compareTo(new String("import")) == 0) {

            // runImportExport follows the branch for the current mode and returns false at the
            // first failure, leaving errorMessage for the toast in ImportTask; it runs in
            // ImportTask's background step. The message is set before any work, so every failure
            // below reports it.
            errorMessage = fileName.getText().toString() + " (read error or not an import file) ";
            ActivityHolder activityHolder = new ActivityHolder(outlineId, activity);

            // reconstitute fullList if necessary
            ArrayList importedList = null;
            // In append mode the stored activities, ordered by rowPos, are loaded and handed to
            // the importer as its starting list. In replace mode importedList stays null, so only
            // the imported entries are kept.
            if (appendToOutline.isChecked()) {
                activityHolder.setFullList(dbAdapter.fetchActivities(outlineId, "rowPos"), 3);
                importedList = activityHolder.getFullList();
            }

            Uri uri = fileUri;
            if (uri == null) {
                uri = Uri.parse(fileName.getText().toString());
            }

            InputStream inputStream = null;
            try {
                // A missing file or an unresolvable URI ends the import with false before any
                // format is parsed.
                inputStream = getContentResolver().openInputStream(uri);
            }
            catch (FileNotFoundException e) {
                Log.e("outl.ImportExportEdit", "saveState(), openInputStream failed " + fileName.getText().toString(), e);
                return false;
            }

            // Only one branch matches, because selectedFileType is a single spinner entry and
            // fileTypes holds no duplicates. Each importer gets the same stream and outline id and
            // returns the list to store.
            if (selectedFileType.compareTo(fileTypes[0]) == 0) {
                XmlImporter bonsaiSync = new XmlImporter(this);

                // The pattern is the spinner text, such as "MM/dd/yy"; the two CSV types parse
                // dates with it and differ only in the charset they pass.
                SimpleDateFormat csvDateFormatSDF = new SimpleDateFormat(csvDateFormat);
                try {
                    importedList = bonsaiSync.importCsv(outlineId, inputStream, csvDateFormatSDF, "ISO-8859-1", importedList);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            if (selectedFileType.compareTo(fileTypes[1]) == 0) {
                XmlImporter bonsaiSync = new XmlImporter(this);
                SimpleDateFormat csvDateFormatSDF = new SimpleDateFormat(csvDateFormat);
                try {
                    importedList = bonsaiSync.importCsv(outlineId, inputStream, csvDateFormatSDF, "UTF-8", importedList);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            if (selectedFileType.compareTo(fileTypes[2]) == 0) {
                XmlImporter bonsaiSync = new XmlImporter(this);
                try {
                    importedList = bonsaiSync.parseOtlXml(outlineId, inputStream, false, importedList, false);
                }
                catch (XmlPullParserException e) {
                    e.printStackTrace();
                    return false;
                }
                catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            if (selectedFileType.compareTo(fileTypes[3]) == 0) {
                TreepadSync treepadSync = new TreepadSync(this);
                try {
                    importedList = treepadSync.parseTreepad(outlineId, null, inputStream, null, false, importedList);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            if (selectedFileType.compareTo(fileTypes[4]) == 0) {
                SyncTreeline syncTreeline = new SyncTreeline(this);
                try {
                    importedList = syncTreeline.parseTrln(outlineId, outlineSettings, inputStream, false, importedList);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            if (selectedFileType.compareTo(fileTypes[5]) == 0) {
                OutlineTextIo outlineTextIo = new OutlineTextIo(this);
                try { importedList = outlineTextIo.readOutline(outlineId, null, inputStream, "ISO-8859-1", false, importedList); }
                catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            if (selectedFileType.compareTo(fileTypes[6]) == 0) {
                OutlineTextIo outlineTextIo = new OutlineTextIo(this);
                try { importedList = outlineTextIo.readOutline(outlineId, null, inputStream, "UTF-8", false, importedList); }
                catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            if (selectedFileType.compareTo(fileTypes[7]) == 0) {
                OpmlSync opmlSync = new OpmlSync(this);
                try {
                    importedList = opmlSync.parseOpml(outlineId, inputStream, importedList);
                }
                catch (XmlPullParserException e) {
                    e.printStackTrace();
                    return false;
                }
                catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }

            // An empty or null result counts as failure and skips replaceAllActivities, so nothing
            // is written for that import.
            if (importedList != null && importedList.size() > 0) {
                activityHolder.setFullList(importedList, 3);
                // Notes are converted only for rich-text outlines, and only after the list has
                // been set on the holder, since convertNotes is given getFullList.
                if (outlineSettings.isRichText() == true) {
                    activityHolder.convertNotes(activityHolder.getFullList(), "import_sync");
                }
                // The whole list is written back in both modes; append differs only in that the
                // existing entries were already in the list.
                dbAdapter.replaceAllActivities(outlineId, activityHolder.getFullList());
            }
            else {
                return false;
            }

        }

        // export
        if (importExportMode.compareTo(new String("export")) == 0) {
            errorMessage = fileName.getText().toString() + " (write error) ";
            ActivityHolder activityHolder = new ActivityHolder(outlineId, activity);
            // Export always starts from the stored activities in rowPos order.
            activityHolder.setFullList(dbAdapter.fetchActivities(outlineId, "rowPos"), 3);
            ArrayList exportedList = activityHolder.getFullList();

            // Without a picked document the typed path is created on disk first. createNewFile
            // returns false without an exception when the file already exists, so an existing file
            // is reused, while a missing parent folder makes it throw and ends the export with
            // false.
            Uri uri = fileUri;
            if (uri == null) {
                File file = new File(fileName.getText().toString());
                try { file.createNewFile(); }
                catch (IOException e) {
                    Log.e("outl.ImportExportEdit", "saveState(), createNewFile failed " + fileName.getText().toString(), e);
                    return false;
                }
                uri = Uri.fromFile(file);
            }

            OutputStream outputStream = null;
            try {
                // Mode "wt" opens the target for writing and truncates it, so a shorter export
                // leaves none of an older, longer file behind.
                outputStream = getContentResolver().openOutputStream(uri, "wt");
            }
            catch (FileNotFoundException e) {
                Log.e("outl.ImportExportEdit", "saveState(), openOutputStream failed " + fileName.getText().toString(), e);
                return false;
            }

            Log.i("outl.ImportExportEdit", "saveState(), export: " + fileExtension + " " +outlineSettings.getOutlineName());
            Log.i("outl.ImportExportEdit", "saveState(), export: " + uri.toString());

            // A writer returning false or throwing ends the export with false.
            if (selectedFileType.compareTo(fileTypes[0]) == 0) {
                XmlImporter bonsaiSync = new XmlImporter(this);
                SimpleDateFormat csvDateFormatSDF = new SimpleDateFormat(csvDateFormat);
                try {
                    fileName.getText().toString();
                    if (bonsaiSync.exportCsv(outlineId, outputStream, csvDateFormatSDF, "ISO-8859-1", exportedList) == false) return false;
                }
                catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            if (selectedFileType.compareTo(fileTypes[1]) == 0) {
                XmlImporter bonsaiSync = new XmlImporter(this);
                SimpleDateFormat csvDateFormatSDF = new SimpleDateFormat(csvDateFormat);
                try {
                    fileName.getText().toString();
                    if (bonsaiSync.exportCsv(outlineId, outputStream, csvDateFormatSDF, "UTF-8", exportedList) == false) return false;
                }
                catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }

            // further file types only if the outliner package verifies
            if (AppUtil.verifyPackage("at.ff.outliner", getApplicationContext(), false)) {
                if (selectedFileType.compareTo(fileTypes[2]) == 0) {
                    XmlImporter bonsaiSync = new XmlImporter(this);
                    try {
                        fileName.getText().toString();
                        // bonsaiData is true when the outline's sync flag starts with "bonsai";
                        // the Treepad, Treeline, text and OPML writers get the same test with
                        // their own prefix.
                        boolean bonsaiData = outlineSettings.getSyncFl().matches(new String("bonsai.*"));
                        if (bonsaiSync.exportOtl(outlineId, outputStream, "UTF-8", bonsaiData, exportedList) == false) return false;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        return false;
                    }
                }
                if (selectedFileType.compareTo(fileTypes[3]) == 0) {
                    HtmlExporter htmlExporter = new HtmlExporter(this);
                    try {
                        if (htmlExporter.writeHtml(outlineId, outputStream, exportedList) == false) return false;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        return false;
                    }
                }
                if (selectedFileType.compareTo(fileTypes[4]) == 0) {
                    TreepadSync treepadSync = new TreepadSync(this);
                    try {
                        fileName.getText().toString();
                        boolean treepadData = outlineSettings.getSyncFl().matches(new String("treepad.*"));
                        if (treepadSync.exportTreepad(outlineId, outputStream, null, treepadData, exportedList) == false) return false;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        return false;
                    }
                }
                if (selectedFileType.compareTo(fileTypes[5]) == 0) {
                    SyncTreeline syncTreeline = new SyncTreeline(this);
                    try {
                        fileName.getText().toString();
                        boolean treelineData = outlineSettings.getSyncFl().matches(new String("treeline.*"));
                        if (syncTreeline.writeTrln(outlineId, outputStream, treelineData, exportedList) == false) return false;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        return false;
                    }
                }
                if (selectedFileType.compareTo(fileTypes[6]) == 0) {
                    OutlineTextIo outlineTextIo = new OutlineTextIo(this);
                    try {
                        fileName.getText().toString();
                        boolean txtData = outlineSettings.getSyncFl().matches(new String("txt.*"));
                        if (outlineTextIo.writeOutline(outlineId, outputStream, "ISO-8859-1", txtData, exportedList) == false) return false;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        return false;
                    }
                }
                if (selectedFileType.compareTo(fileTypes[7]) == 0) {
                    OutlineTextIo outlineTextIo = new OutlineTextIo(this);
                    try {
                        fileName.getText().toString();
                        boolean txtData = outlineSettings.getSyncFl().matches(new String("txt.*"));
                        if (outlineTextIo.writeOutline(outlineId, outputStream, "UTF-8", txtData, exportedList) == false) return false;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        return false;
                    }
                }
                if (selectedFileType.compareTo(fileTypes[8]) == 0) {
                    OpmlSync opmlSync = new OpmlSync(this);
                    try {
                        fileName.getText().toString();
                        boolean opmlData = outlineSettings.getSyncFl().matches(new String("opml.*"));
                        if (opmlSync.exportOpml(outlineId, outputStream, "UTF-8", opmlData, exportedList) == false) return false;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        return false;
                    }
                }
            }
            // The stream is closed only after a writer has finished. A failure to close is
            // printed, but the export still counts as a success.
            try { outputStream.close(); } catch (IOException e) { e.printStackTrace(); }
        }

        return true;
    }

    /**
     * callback from the document pickers
     *
     * @param requestCode 0: import, 1: export
     * @param resultCode RESULT_OK
     * @param data data object
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 comes from openDocumentPicker and 1 from the export branch of chooseFile;
        // a cancelled picker or a result without data changes nothing.
        switch (requestCode) {
            // import
            case 0:
                if (resultCode == RESULT_OK) {
                    if (data != null && data.getData() != null) {
                        // The URI goes into fileUri, which runImportExport prefers over the text.
                        // The field shows only the URI's path and stays disabled until
                        // updateFormFields re-enables it.
                        this.fileUri = data.getData();
                        String URIPath = data.getData().getPath();
                        fileName.setText(URIPath);
                        fileName.setEnabled(false);
                    }
                }
                break;

            // export
            case 1:
                if (resultCode == RESULT_OK) {
                    if (data != null && data.getData() != null) {
                        this.fileUri = data.getData();
                        String URIPath = data.getData().getPath();
                        fileName.setText(URIPath);
                        fileName.setEnabled(false);
                        // For export, choosing the target is the last step, so the OK button is
                        // clicked in code and the export starts at once.
                        okButton.performClick();
                    }
                }
                break;
            default:
                break;
        }
    }


    /** file list adapter */
    ArrayAdapter fileListAdapter = null;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // fileListAdapter is created here and reused by chooseFile, which clears it before each
        // listing.
        fileListAdapter = new ArrayAdapter(this,android.R.layout.simple_list_item_1);

        String theme = AppUtil.applyTheme(this);

        setContentView(R.layout.import_export_edit);

        AppUtil.applyStatusAndNavigationBar(theme, this, findViewById(R.id.toolbar));

        // All views are looked up before updateFormFields, which reads and changes them.
        fileTypeLabel = (TextView) findViewById(R.id.fileTypeLabel);
        fileType = (Spinner) findViewById(R.id.fileType);
        dateFormatLabel = (TextView) findViewById(R.id.dateFormatLabel);
        dateFormat = (Spinner) findViewById(R.id.dateFormat);
        appendToOutline = (RadioButton) findViewById(R.id.appendToOutline);
        replaceOutline = (RadioButton) findViewById(R.id.replaceOutline);
        fileNameLabel = (TextView) findViewById(R.id.fileNameLabel);
        fileName = (EditText) findViewById(R.id.fileName);
        fileNameSetButton = (Button) findViewById(R.id.fileNameSetButton);
        okButton = (Button) findViewById(R.id.ok);
        cancelButton = (Button) findViewById(R.id.cancel);

        // Saved state takes precedence over the intent, so a recreated activity keeps its outline
        // and mode.
        this.outlineId = (savedInstanceState == null) ? null : (Long) savedInstanceState.getSerializable("outline_id");

        if (outlineId == null) {
            Bundle extras = getIntent().getExtras();
            // Bundle.getLong yields 0 when the key is absent, so outlineId stays null only when
            // the intent has no extras at all.
            this.outlineId = extras != null ? extras.getLong("outline_id") : null;
        }

        this.importExportMode = (savedInstanceState == null) ? null : (String) savedInstanceState .getSerializable("importExportFl");

        if (importExportMode == null) {
            Bundle extras = getIntent().getExtras();
            importExportMode = extras != null ? extras.getString("importExportFl") : null;
        }

        dbAdapter = new TreepadDatabase(this);
        dbAdapter.openDatabase();
        // outlineSettings supplies the outline name for titles and default paths, and the
        // rich-text and sync flags read in runImportExport.
        outlineSettings = dbAdapter.getOutline(outlineId);

        // This first call builds fileTypes and dateFormats, which the spinner adapters below need.
        updateFormFields();

        ArrayAdapter spinnerArrayAdapter = new SizedArrayAdapter(this, android.R.layout.simple_spinner_item, fileTypes);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fileType.setAdapter(spinnerArrayAdapter);
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        int fileTypePos;
        if (importExportMode.equals("import")) {
            fileTypePos = preferences.getInt("importExport.lastImportFileTypePos", 0);
        }
        else {
            fileTypePos = preferences.getInt("importExport.lastExportFileTypePos", 0);
        }

        // A stored position is applied only if it fits the current list: a saved export position
        // of 5 with only the two CSV types offered leaves the spinner at 0.
        if( fileTypePos <= fileTypes.length-1) fileType.setSelection(fileTypePos);
        fileType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView parent, View view, int position, long id) {

                Object item = parent.getItemAtPosition(position);
                // The spinner text becomes selectedFileType, which updateFormFields and
                // runImportExport match against fileTypes.
                selectedFileType = item.toString();

                preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                SharedPreferences.Editor editor = preferences.edit();
                // Positions are stored per mode because the import and export lists differ in
                // length and order.
                if (importExportMode.equals("import")) {
                    editor.putInt("importExport.lastImportFileTypePos", position);
                }
                else {
                    editor.putInt("importExport.lastExportFileTypePos", position);
                }
                editor.commit();

                updateFormFields();
            }

            public void onNothingSelected(AdapterView parent) {
            }
        });

        spinnerArrayAdapter = new SizedArrayAdapter(this, android.R.layout.simple_spinner_item, dateFormats);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dateFormat.setAdapter(spinnerArrayAdapter);
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        int dateFormatPos = preferences.getInt("importExport.csvDateFormatPos", 0);
        // updateFormFields has already set csvDateFormat from this same stored position, so the
        // spinner and the format agree.
        dateFormat.setSelection(dateFormatPos);
        dateFormat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView parent, View view, int position, long id) {

                Object item = parent.getItemAtPosition(position);
                csvDateFormat = item.toString();

                preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("importExport.csvDateFormatPos", position);
                // The commit has to come before updateFormFields, which rereads csvDateFormat from
                // this preference.
                editor.commit();

                updateFormFields();
            }
            public void onNothingSelected(AdapterView parent) {
            }
        });

        fileNameSetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                chooseFile();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each click starts a new ImportTask; its progress dialog can't be cancelled and
                // covers the form until the task ends.
                new ImportTask().execute();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // RESULT_CANCELED tells the caller that nothing was imported or exported.
                setResult(RESULT_CANCELED);
                ImportExportEdit.this.finish();
            }
        });

    }

    /** font size */
    static int fontSize = 20;

    /** sized array adapter */
    static class SizedArrayAdapter extends ArrayAdapter {

        /**
         * Plain ArrayAdapter over the given array; only the views it returns are resized.
         */
        public SizedArrayAdapter(Context context, int textViewResourceId, Object[] objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {

            // The drop-down row reuses the closed-spinner view from getView and then gets fontSize
            // and padding: 2 px left, 8 dp top and right through AppUtil.dpToPx, and 8 px bottom.
            View v = super.getView(position, convertView, parent);
            TextView textView = (TextView) v.findViewById(android.R.id.text1);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            textView.setPadding(2, AppUtil.dpToPx(getContext(), 8), AppUtil.dpToPx(getContext(), 8), 8);
            return v;
        }

        @Override
        public View getView (int position, View convertView, ViewGroup parent) {

            // The closed spinner shows its text at the current fontSize, applied each time a view
            // is bound.
            View v = super.getView(position, convertView, parent);
            TextView textView = (TextView) v.findViewById(android.R.id.text1);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            return v;
        }
    }

    /**
     * import/export task
     */
    private class ImportTask extends AsyncTask<Void, Void, Boolean> {

        protected Boolean runImport(Void... voids) {

            // The background step only delegates to runImportExport, so all import and export
            // logic stays in the activity.
            return runImportExport();
        }

        protected void finishImport(Boolean success) {

            try{
                // An exception from dismissing the dialog is printed and ignored, so the result
                // below is still handled.
                progressDialog.dismiss();
            }
            catch(Exception e){
                e.printStackTrace();
            }

            // On success the caller gets RESULT_OK and the form closes. On failure it stays open
            // with the toast, so settings can be changed and the action retried.
            if (success == true) {
                setResult(RESULT_OK);
                ImportExportEdit.this.finish();
            }
            else {
                Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Runs on the AsyncTask background thread.
         */
        protected Boolean doInBackground(Void... voids) {
            return runImport(voids);
        }

        /**
         * Runs on the UI thread, where the dialog can be dismissed and the activity finished.
         */
        protected void onPostExecute(final Boolean success) {
            finishImport(success);
        }

        @Override
        protected void onPreExecute() {
            // Shown on the UI thread before the background work, with the message set by
            // updateFormFields; it is indeterminate and not cancelable.
            progressDialog = ProgressDialog.show(ImportExportEdit.this, null, progressMessage, true, false);
        }
    }

    /**
     * pause
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * destroy
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * start
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The toolbar from the layout becomes the action bar each time the activity starts.
        setSupportActionBar(findViewById(R.id.toolbar));
    }

    /**
     * resume
     */
    @Override
    protected void onResume() {
        super.onResume();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The font size is stored as a string preference: "18" gives 18 sp text and 13 sp labels.
        // onResume runs after onCreate, so the first updateFormFields uses the previous static
        // value, and later rebuilds use this one.
        fontSize = new Integer(preferences.getString("fontSizeActivityEdit", new Integer(20).toString()));
        AppUtil.applyLanguage(this);
    }

    /**
     * save data
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are read back at the start of onCreate, ahead of the intent extras.
        outState.putSerializable("outline_id", outlineId);
        outState.putSerializable("importExportFl", importExportMode);
    }
}
