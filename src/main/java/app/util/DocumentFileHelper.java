/*
 * Copies data between local File objects and a Storage Access Framework tree named by a base URI,
 * creating nested subdirectories under it as needed. setBaseUri checks that the tree exists and is
 * writable; if not, it clears the base URI and tells the user. While the base URI is null, every
 * other method returns false or null. writeFile resolves the directory through createDirectories,
 * finds or creates the named file and streams bytes into it. copyFileToDocument feeds it a file
 * stream, while copyDocumentToFile goes the other way and skips the copy when the local file is at
 * least as new.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import at.outliner.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DocumentFileHelper {
    private final Context context;
    private Uri baseUri = null;

    public DocumentFileHelper(Context context, Uri uri) {
        this.context = context;
        setBaseUri(uri);
    }

    /**
     * Copies the named document from dirPath under the base tree into file. It returns false if
     * the base, name, file, directory or document is missing; dirPath is created when absent even
     * if the document then is not found.
     */
    public boolean copyDocumentToFile(String fileName, String dirPath, File file, long destinationModified) {
        DocumentFile documentFile;
        if (this.baseUri != null && fileName != null && file != null && (documentFile = createDirectories(dirPath)) != null && (documentFile = documentFile.findFile(fileName)) != null) {
            Uri uri = documentFile.getUri();
            // Times are compared in whole seconds, and a destinationModified of zero or less
            // disables the check. Example: destination 5500 ms and source 5900 ms both give 5 s,
            // so the copy is skipped and true is returned.
            if (destinationModified > 0 && destinationModified / 1000 >= documentFile.lastModified() / 1000) {
                Log.i("FileSystemHelper", "copyDocumentFileToFile(), not copied, destination newer then source " + documentFile.lastModified() + " <= " + destinationModified);
                return true;
            }
            // Both streams close through try-with-resources; any error, including a null stream
            // from the resolver, ends in false.
            try (InputStream openInputStream = this.context.getContentResolver().openInputStream(uri);
                 OutputStream fileOutputStream = new FileOutputStream(file)) {
                byte[] buffer = new byte[1024];
                while (true) {
                    int read = openInputStream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    fileOutputStream.write(buffer, 0, read);
                }
                Log.i("FileSystemHelper", "copyDocumentFileToFile() successful: " + file.getAbsolutePath());
                return true;
            } catch (Exception e) {
                Log.e("FileSystemHelper", "copyDocumentFileToFile() failed cannot open or close input/output stream: " + file.getAbsolutePath(), e);
                return false;
            }
        }
        return false;
    }

    public boolean copyFileToDocument(File file, String dirPath, String fileName) {
        if (this.baseUri != null && file != null) {
            try {
                FileInputStream fileInputStream = new FileInputStream(file);
                // writeFile does the directory lookup and the copy, and it closes the stream
                // itself on success.
                boolean written = writeFile(dirPath, fileName, fileInputStream);
                fileInputStream.close();
                return written;
            } catch (Exception e) {
                Log.e("FileSystemHelper", "copyFileToDocumentFile(): cannot open or close input stream " + file.getAbsolutePath(), e);
            }
        }
        return false;
    }

    /** Erstellt Verzeichnisse im SAF, so genannte directories in App Speicherverwaltung oder Datenspeichersystem */
    public DocumentFile createDirectories(String dirPath) {
        Uri uri = this.baseUri;
        if (uri == null) {
            return null;
        }

        /** Auswahl des Speicherziels */
        DocumentFile dir = DocumentFile.fromTreeUri(this.context, uri);
        if (dir == null || !dir.exists()) {
            Log.e("FileSystemHelper", "returnCreateDirectory(), baseDir does not exist");
            dir = null;
        } else {
            /** Hilfsliste für alle zu durchsuchenden / bearbeitenden Pfade */
            for (String dirName : dirPath.split("/")) {
                DocumentFile nextDir = dir.findFile(dirName);
                if (nextDir == null || !nextDir.exists()) {
                    /** Fackelt die Objekterstellung ab*/
                    dir = dir.createDirectory(dirName);
                    if (dir == null) {
                        Log.e("FileSystemHelper", "returnCreateDirectory(), error creating nextDir");
                        return null;
                    }
                    Log.i("FileSystemHelper", "returnCreateDirectory() created: " + dir.getUri());
                } else {
                    dir = nextDir;
                }
            }
            Log.i("FileSystemHelper", "returnCreateDirectory() returned: " + dir.getUri());
        }
        return dir;
    }

    /** Datenspeicherkontrolle, ob das geforderte Verzeichnis existiert */
    public void setBaseUri(Uri uri) {
        // Assigned before the check, so a null argument simply leaves the helper with no base and
        // skips the notification.
        this.baseUri = uri;
        if (this.baseUri == null) {
            Log.e("FileSystemHelper", "setBaseUri(): null");
            return;
        }

        Log.i("FileSystemHelper", "setBaseUri(): " + this.baseUri + " " + this.baseUri.getPath());

        boolean checkFailed = false;
        try {
            DocumentFile baseDir = DocumentFile.fromTreeUri(this.context, this.baseUri);
            // The tree must exist and be writable.
            if (baseDir == null || !baseDir.exists() || !baseDir.canWrite()) {
                checkFailed = true;
                Log.e("FileSystemHelper", "setBaseUri(): no permission for documents directory");
                // Thrown inside the try so that it lands in the catch below. That catch clears
                // baseUri and shows the message both for a failed check and for any exception from
                // fromTreeUri.
                throw new RuntimeException("setBaseUri(): no permission for documents directory");
            }
        } catch (Exception e) {
            this.baseUri = null;
            checkFailed = true;
            Log.e("FileSystemHelper", "setBaseUri(): no permission for documents directory1", e);
            try {
                ((Activity) this.context).runOnUiThread(new Runnable() {
                    @Override // java.lang.Runnable
                    public void run() {
                        /** Toast ist eine kleine, sich von selbst "auflösende" Phänomen, als eine Art von Popup in der Mitte des unteren Displayrands */
                        Toast.makeText(DocumentFileHelper.this.context, DocumentFileHelper.this.context.getText(R.string.prefsUseDocumentsDirectoryExplanationRecheck), Toast.LENGTH_LONG).show();
                        Toast.makeText(DocumentFileHelper.this.context, DocumentFileHelper.this.context.getText(R.string.prefsUseDocumentsDirectoryExplanationRecheck), Toast.LENGTH_LONG).show();
                        Toast.makeText(DocumentFileHelper.this.context, DocumentFileHelper.this.context.getText(R.string.prefsUseDocumentsDirectoryExplanationRecheck), Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e2) {
            }
        }

        if (checkFailed) {
            // Passes the recheck text to AppUtil.showNotification whenever the check failed.
            AppUtil.showNotification(this.context, "NOTIFICATION_CHANNEL_ID_ERROR", -723, this.context.getString(R.string.prefsUseDocumentsDirectory), this.context.getString(R.string.prefsUseDocumentsDirectoryExplanationRecheck), true, false, -1);
        }
    }

    /** Speichert den Output von einem Ordner in SAF -> Verzeichnis von InputStream = Quelle */
    public boolean writeFile(String dirPath, String fileName, InputStream inputStream) {
        if (this.baseUri == null || inputStream == null) {
            return false;
        }
        DocumentFile createDirectories = createDirectories(dirPath);
        if (createDirectories == null) {
            return false;
        }
        DocumentFile documentFile = createDirectories.findFile(fileName);
        if (documentFile == null) {
            // A missing file is created with a generic text MIME type.
            documentFile = createDirectories.createFile("text/*", fileName);
        }
        Uri uri = documentFile == null ? null : documentFile.getUri();
        if (uri == null) {
            return false;
        }
        /** OutputStream wird über den ContentResolver auf die Ziel-Uri geöffnet */
        try (OutputStream openOutputStream = this.context.getContentResolver().openOutputStream(uri, "wt")) {
            // A null stream from the resolver falls through to false.
            if (openOutputStream != null) {
                byte[] buffer = new byte[1024];
                while (true) {
                    int read = inputStream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    openOutputStream.write(buffer, 0, read);
                }
                // The caller's input stream is closed here only on success; on failure the caller
                // must close it.
                inputStream.close();
                Log.i("FileSystemHelper", "writeFile() successful " + uri.toString());
                return true;
            }
        } catch (Exception e) {
            Log.e("FileSystemHelper", "writeFile() failed " + uri.toString(), e);
        }
        return false;
    }
}
