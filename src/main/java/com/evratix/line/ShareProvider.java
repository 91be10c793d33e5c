/*
 * A read-only content provider that exposes files stored under the app's files/exports directory,
 * named by the URI's last path segment. openFile streams a file and query reports its display name
 * and size. getType guesses the MIME type from the URI suffix, and insert, update and delete
 * always throw.
 */
package com.evratix.line;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public class ShareProvider extends ContentProvider {
    private File file(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // The name may only contain letters, digits, dot, underscore and hyphen, so it can hold no
        // path separator. A missing or non-matching name, or one that is not a regular file,
        // becomes FileNotFoundException.
        if (name == null || !name.matches("[a-zA-Z0-9._-]+")) throw new FileNotFoundException();
        File f = new File(getContext().getFilesDir(), "exports/" + name);
        if (!f.isFile()) throw new FileNotFoundException();
        return f;
    }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" is served; "rw", "w" and the like are refused.
        if (!mode.equals("r")) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    /**
     * Anything not ending in .pdf or .png is reported as JSON.
     */
    @Override public String getType(Uri uri) { return uri.toString().endsWith(".pdf") ? "application/pdf" : uri.toString().endsWith(".png") ? "image/png" : "application/json"; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Any lookup failure yields a null cursor rather than an exception.
        try { File f = file(uri); MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}); c.addRow(new Object[]{f.getName(), f.length()}); return c; } catch (Exception e) { return null; }
    }
    @Override public int delete(Uri uri, String s, String[] a){throw new UnsupportedOperationException();}
    @Override public Uri insert(Uri uri, ContentValues v){throw new UnsupportedOperationException();}
    @Override public int update(Uri uri, ContentValues v, String s, String[] a){throw new UnsupportedOperationException();}
    @Override public boolean onCreate(){return true;}
}
