/*
 * Every entry point turns the URI's document id into a File with file(), and id() turns a File
 * back into an id, so rows and created URIs round-trip. The root is static and is set by
 * install(), which must run before the app touches the authority. query() serves both
 * single-document and children lookups from that mapping. call() carries out createDocument and
 * deleteDocument, and openFile() opens the mapped file directly.
 */
package toolkit.downloaderfortumblr;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The device's external storage documents provider, for tests of the document-tree mode: documents
 * "primary:path" are the files under a folder the test gives. It answers the document calls that
 * DocumentsContract makes (a plain provider, as Robolectric's resolver queries the pre-O way).
 */
public class TestDocumentsProvider extends ContentProvider {

    /**
     * The same authority as the device's external storage provider, so tree and document URIs
     * built for it, like the ones the tests make, resolve to this class.
     */
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    /**
     * Shared by the instance Robolectric creates and the static helpers. While it is null, new
     * File(null, child) resolves ids against the working directory.
     */
    private static File root;

    /**
     * Makes the Download folder so a tree rooted at primary:Download exists. Calling it again
     * points every lookup at the new root.
     */
    public static void install(File folder) {
        root = folder;
        new File(root, "Download").mkdirs();
        Robolectric.buildContentProvider(TestDocumentsProvider.class).create(AUTHORITY);
    }

    /**
     * Drops everything up to and including the first colon: "primary:Download/d.jpg" becomes
     * root/Download/d.jpg. An id with no colon gives indexOf -1, so the whole id is used.
     */
    public static File file(String documentId) {
        return new File(root, documentId.substring(documentId.indexOf(':') + 1));
    }

    /**
     * Strips root's absolute path and the separator after it. With root /c/device, the file
     * /c/device/Download/d.jpg gives "primary:Download/d.jpg". The file must lie under root for
     * the cut to land right.
     */
    private static String id(File file) {
        return "primary:" + file.getAbsolutePath().substring(root.getAbsolutePath().length() + 1);
    }

    /**
     * Every row carries the same write, delete and create flags whatever the file is, and values
     * for columns missing from the cursor's projection are dropped by the row builder.
     */
    private static void addRow(MatrixCursor cursor, File file) {
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id(file))
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                .add(Document.COLUMN_SIZE, file.length())
                .add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
                .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE | Document.FLAG_DIR_SUPPORTS_CREATE);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The default projection has no last-modified column, so that value is dropped from rows
        // when the caller passes null.
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[]{Document.COLUMN_DOCUMENT_ID,
                Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE, Document.COLUMN_FLAGS});
        File file = file(DocumentsContract.getDocumentId(uri));
        // A children URI still carries the parent's id, so its folder is listed. A plain file or a
        // missing folder gives null from listFiles and an empty cursor.
        if ("children".equals(uri.getLastPathSegment())) {
            File[] children = file.listFiles();
            if (children != null) for (File child : children) addRow(cursor, child);
        } else if (file.exists()) {
            addRow(cursor, file);
        }
        return cursor;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // DocumentsContract puts the target in EXTRA_URI: the parent folder for createDocument and
        // the document itself for deleteDocument.
        Uri target = extras.getParcelable(DocumentsContract.EXTRA_URI);
        File file = file(DocumentsContract.getDocumentId(target));
        Bundle out = new Bundle();
        if ("android:createDocument".equals(method)) {
            File created = new File(file, extras.getString(Document.COLUMN_DISPLAY_NAME));
            try {
                // A directory MIME type makes a folder; anything else makes an empty file. A false
                // result means the name is taken, and it becomes an exception; no alternative name
                // is tried.
                boolean made = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE)) ? created.mkdir() : created.createNewFile();
                if (!made) throw new IllegalStateException("exists: " + created);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // The new document's URI is built under the parent's tree, and the caller gets it back
            // from the create call.
            out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(target, id(created)));
        } else if ("android:deleteDocument".equals(method)) {
            // File.delete removes a folder only if it is empty.
            file.delete();
        }
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns strings such as "r" or "rw" into the flags open() takes.
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
