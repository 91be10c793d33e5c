/*
 * Saves sale images into a shared Pictures album folder and records each image's location in the
 * Store, so later calls can find and overwrite the same item. On API 29 and later both methods go
 * through MediaStore. They reuse a stored content URI when its row still exists; otherwise they
 * insert a pending row, write the bitmap, then clear the pending flag, and delete that inserted
 * row if writing fails. Older versions write a plain file into the public Pictures folder and ask
 * the media scanner to index it.
 */
package com.evratix.line;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONObject;

public final class ReceiptAlbum {
  public static final String FOLDER = "EvraTix Lite";
  /**
   * Compared by exact string equality with the RELATIVE_PATH column read back from MediaStore, so
   * its trailing slash matters.
   */
  public static final String RELATIVE = "Pictures/" + FOLDER + "/";

  /**
   * Writes the receipt as a PNG into Pictures/EvraTix Lite and keeps its location under
   * "album:<id>". It rewrites only when the stored location or the revision no longer matches.
   */
  public static void save(Context context, Store store, JSONObject sale, Bitmap receipt, String filename) throws Exception {
    // Both keys are per sale id. The revision string changes whenever the length of
    // Adjustments.history(sale) changes, which forces the receipt to be rewritten.
    String key = "album:" + sale.optString("id"), revisionKey = "albumRevision:" + sale.optString("id");
    String revision = "lite4:" + Adjustments.history(sale).length();
    String existingUri = store.get(key);
    ContentResolver resolver = context.getContentResolver();
    if (Build.VERSION.SDK_INT >= 29) {
      Uri uri = null;
      String relativePath = "";
      // A stored content URI is used only if querying it still returns a row; a missing row or a
      // thrown query leaves uri null and falls through to the name lookup.
      if (existingUri.startsWith("content://")) {
        try (Cursor current = resolver.query(Uri.parse(existingUri), new String[] { MediaStore.MediaColumns.RELATIVE_PATH }, null, null, null)) {
          if (current != null && current.moveToFirst()) {
            uri = Uri.parse(existingUri);
            relativePath = current.getString(0);
          }
        } catch (Exception ignored) {}
      }
      // An image already in the album with the same display name is adopted, so a lost store entry
      // does not create a second file.
      if (uri == null) try (Cursor match = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID },
          MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?", new String[] { filename, RELATIVE }, null)) {
        if (match != null && match.moveToFirst()) {
          uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, match.getLong(0));
          relativePath = RELATIVE;
        }
      }
      // The stored album image is already up to date for this revision.
      if (uri != null && RELATIVE.equals(relativePath) && revision.equals(store.get(revisionKey)) && uri.toString().equals(existingUri)) return;
      // A row found only by name fails the stored-URI check above, so it is rewritten once and its
      // URI is then recorded.
      boolean insert = uri == null;
      ContentValues values = new ContentValues();
      values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
      values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
      values.put(MediaStore.Images.Media.RELATIVE_PATH, RELATIVE);
      if (insert) {
        // The pending flag keeps the new row hidden until the bytes are written and is cleared
        // only after a successful write.
        values.put(MediaStore.Images.Media.IS_PENDING, 1);
        uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) throw new IOException("สร้างรูปในอัลบั้มไม่ได้");
      } else {
        // Updating an existing row also puts it back in the album folder with the expected name
        // and type.
        resolver.update(uri, values, null, null);
      }
      try {
        // Mode "wt" truncates, so a shorter PNG leaves no trailing bytes from the old image.
        try (OutputStream output = resolver.openOutputStream(uri, "wt")) {
          if (output == null || !receipt.compress(Bitmap.CompressFormat.PNG, 100, output)) throw new IOException("บันทึกรูปไม่สำเร็จ");
        }
        if (insert) {
          values.clear();
          values.put(MediaStore.Images.Media.IS_PENDING, 0);
          resolver.update(uri, values, null, null);
        }
        // Location and revision are stored only after the image is complete, so a failed save
        // keeps the previous entries and the next call tries again.
        store.set(key, uri.toString());
        store.set(revisionKey, revision);
      } catch (Exception error) {
        // Only a row created by this call is deleted; an existing image that failed to rewrite is
        // kept.
        if (insert) resolver.delete(uri, null, null);
        throw error;
      }
    } else {
      File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), FOLDER);
      if (!directory.exists() && !directory.mkdirs()) throw new IOException("สร้างอัลบั้มไม่ได้");
      File file = new File(directory, filename);
      // The skip needs the file to exist at the stored absolute path with a matching revision;
      // otherwise the file is overwritten in place.
      if (file.isFile() && file.getAbsolutePath().equals(existingUri) && revision.equals(store.get(revisionKey))) return;
      try (FileOutputStream output = new FileOutputStream(file)) {
        if (!receipt.compress(Bitmap.CompressFormat.PNG, 100, output)) throw new IOException("บันทึกรูปไม่ได้");
      }
      // The scan runs asynchronously with no callback.
      MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() }, new String[] { "image/png" }, null);
      store.set(key, file.getAbsolutePath());
      store.set(revisionKey, revision);
    }
  }

  /**
   * Unlike save, keeps no revision and rewrites the slip on every call; any type other than
   * "transfer" is filed as "other", so each sale has at most two slip keys.
   */
  public static void saveSlip(Context context, Store store, JSONObject sale, Bitmap slip, String type) throws Exception {
    String id = sale.optString("id"), kind = type.equals("transfer") ? "transfer" : "other";
    // Uses the sale number, falling back to the id. Number "A12" gives "slip-A12-transfer.jpg".
    String filename = "slip-" + sale.optString("number", id) + "-" + kind + ".jpg", key = "slip:" + id + ":" + kind;
    String existing = store.get(key);
    ContentResolver resolver = context.getContentResolver();
    if (Build.VERSION.SDK_INT >= 29) {
      Uri uri = null;
      // A stored URI is reused only while its row still sits in the album folder; otherwise a new
      // row is inserted.
      if (existing.startsWith("content://")) try {
        uri = Uri.parse(existing);
        try (Cursor current = resolver.query(uri, new String[] { MediaStore.MediaColumns.RELATIVE_PATH }, null, null, null)) {
          if (current == null || !current.moveToFirst() || !RELATIVE.equals(current.getString(0))) uri = null;
        }
      } catch (Exception ignored) { uri = null; }
      ContentValues values = new ContentValues();
      values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
      values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
      values.put(MediaStore.Images.Media.RELATIVE_PATH, RELATIVE);
      boolean insert = uri == null;
      if (insert) {
        values.put(MediaStore.Images.Media.IS_PENDING, 1);
        uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) throw new IOException("สร้างไฟล์หลักฐานไม่ได้");
      } else {
        resolver.update(uri, values, null, null);
      }
      try {
        try (OutputStream output = resolver.openOutputStream(uri, "wt")) {
          if (output == null || !slip.compress(Bitmap.CompressFormat.JPEG, 92, output)) throw new IOException("บันทึกหลักฐานไม่สำเร็จ");
        }
        if (insert) {
          values.clear();
          values.put(MediaStore.Images.Media.IS_PENDING, 0);
          resolver.update(uri, values, null, null);
        }
        store.set(key, uri.toString());
      } catch (Exception error) {
        if (insert) resolver.delete(uri, null, null);
        throw error;
      }
    } else {
      File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), FOLDER);
      if (!directory.exists() && !directory.mkdirs()) throw new IOException("สร้างอัลบั้มไม่ได้");
      File file = new File(directory, filename);
      try (FileOutputStream output = new FileOutputStream(file)) {
        if (!slip.compress(Bitmap.CompressFormat.JPEG, 92, output)) throw new IOException("บันทึกหลักฐานไม่สำเร็จ");
      }
      MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() }, new String[] { "image/jpeg" }, null);
      store.set(key, file.getAbsolutePath());
    }
  }
}
