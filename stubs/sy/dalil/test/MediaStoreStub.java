package sy.dalil.test;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;

/**
 * Stand-in for the phone's MediaStore, which Robolectric lacks: the provider of the authority "media"
 * (content://media/external/images/media and …/video/media). It keeps photos and videos in SQLite
 * with the columns that the plugin reads, runs the plugin's query on them, opens an item's file and
 * gives a video's thumbnail, an image kept with that video. The start registers it; add() puts a
 * file into the gallery.
 */
public class MediaStoreStub extends ContentProvider {
  private SQLiteDatabase db;

  @Override
  public boolean onCreate() {
    db = SQLiteDatabase.create(null);
    for (String t : new String[] { "images", "video" })
      db.execSQL("CREATE TABLE " + t + " (_id INTEGER PRIMARY KEY, datetaken INTEGER, date_added INTEGER,"
        + " mime_type TEXT, _size INTEGER, width INTEGER, height INTEGER, duration INTEGER, _data TEXT, thumb TEXT)");
    return true;
  }

  /** Puts a file into the gallery: a video when it has a duration, with thumb its still image. */
  Uri add(File file, Long taken, long added, Long duration, File thumb) {
    BitmapFactory.Options o = new BitmapFactory.Options();
    o.inJustDecodeBounds = true;
    BitmapFactory.decodeFile((duration == null ? file : thumb).getPath(), o);
    ContentValues v = new ContentValues();
    v.put("datetaken", taken);
    v.put("date_added", added);
    v.put("mime_type", duration == null ? o.outMimeType : URLConnection.guessContentTypeFromName(file.getName()));
    v.put("_size", file.length());
    v.put("width", o.outWidth);
    v.put("height", o.outHeight);
    v.put("duration", duration);
    v.put("_data", file.getPath());
    v.put("thumb", thumb == null ? null : thumb.getPath());
    String table = duration == null ? "images" : "video";
    return Uri.parse("content://media/external/" + table + "/media/" + db.insert(table, null, v));
  }

  private String column(Uri item, String name) {
    return DatabaseUtils.stringForQuery(db, "SELECT " + name + " FROM " + item.getPathSegments().get(1) + " WHERE _id = ?",
      new String[] { String.valueOf(ContentUris.parseId(item)) });
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
    return db.query(uri.getPathSegments().get(1), projection, selection, args, null, null, sortOrder);
  }

  @Override
  public String getType(Uri uri) { return column(uri, "mime_type"); }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    return ParcelFileDescriptor.open(new File(column(uri, "_data")), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
    // ContentResolver.loadThumbnail asks with a size; any other typed open is the item itself.
    if (opts == null || !opts.containsKey(ContentResolver.EXTRA_SIZE)) return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
    return new AssetFileDescriptor(ParcelFileDescriptor.open(new File(column(uri, "thumb")), ParcelFileDescriptor.MODE_READ_ONLY), 0,
      AssetFileDescriptor.UNKNOWN_LENGTH);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }

  @Override
  public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
