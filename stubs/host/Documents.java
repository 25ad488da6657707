/*
 * Stand-in for the phone's document picker provider: it hands the app the file that the user of
 * the start (or a test) picked, with its name, type and bytes, as a content:// Uri.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;

public final class Documents extends ContentProvider {
    static final String AUTHORITY = "host.documents";

    static Uri uri(String path) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).path(new File(path).getAbsolutePath()).build();
    }

    @Override public boolean onCreate() { return true; }

    /**
     * Projection, selection and order are ignored, and every query returns one row with the file's
     * name and size.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        File file = new File(uri.getPath());
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[]{file.getName(), file.length()});
        return cursor;
    }

    @Override public String getType(Uri uri) { return URLConnection.guessContentTypeFromName(uri.getPath()); }

    /**
     * The mode argument is ignored, and the file is always opened read-only.
     */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
