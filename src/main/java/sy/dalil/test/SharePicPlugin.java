package sy.dalil.test;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Permission aliases used by galleryFind. "media" is requested on API 33+, "storage" below that,
 * and "mediaLocation" is added on API 29+ so gps can read original EXIF coordinates.
 */
@CapacitorPlugin(
    name = "SharePic",
    permissions = {
        @Permission(alias = "media", strings = { Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO }),
        @Permission(alias = "mediaLocation", strings = { Manifest.permission.ACCESS_MEDIA_LOCATION }),
        @Permission(alias = "storage", strings = { Manifest.permission.READ_EXTERNAL_STORAGE })
    }
)
public class SharePicPlugin extends Plugin {

  @PluginMethod
  public void askNotify(PluginCall call) {
    // POST_NOTIFICATIONS exists only from API 33. The call resolves right after the request is
    // issued, so the user's answer is never reported back to JS.
    if (Build.VERSION.SDK_INT >= 33 &&
      ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.POST_NOTIFICATIONS}, 4711);
    }
    call.resolve(new JSObject());
  }

  // هل التطبيق مُعفى من تحسين البطارية؟
  @PluginMethod
  public void batteryFree(PluginCall call) {
    JSObject ret = new JSObject();
    PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
    // A missing PowerManager is reported as free.
    ret.put("free", pm == null || pm.isIgnoringBatteryOptimizations(getContext().getPackageName()));
    call.resolve(ret);
  }

  // يفتح إعدادات معلومات التطبيق (لإعداد «عدم تقييد البطارية»)
  @PluginMethod
  public void batterySettings(PluginCall call) {
    try {
      Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          Uri.parse("package:" + getContext().getPackageName()));
      // NEW_TASK lets startActivity run from a non-activity context.
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(i);
      call.resolve(new JSObject());
    } catch (Exception e) { call.reject(e.getMessage()); }
  }

  @PluginMethod
  public void share(PluginCall call) {
    try {
      // A missing "b64" decodes to an empty array. Each call overwrites the same cache file,
      // trip.jpg.
      byte[] bytes = Base64.decode(call.getString("b64", ""), Base64.DEFAULT);
      File out = new File(getContext().getCacheDir(), "trip.jpg");
      try (FileOutputStream fos = new FileOutputStream(out)) { fos.write(bytes); }
      // getUriForFile throws if no FileProvider with this authority covers the cache directory.
      // The catch turns that into a rejection.
      Uri uri = FileProvider.getUriForFile(getContext(),
          getContext().getPackageName() + ".fileprovider", out);
      Intent send = new Intent(Intent.ACTION_SEND);
      send.setType("image/jpeg");
      send.putExtra(Intent.EXTRA_STREAM, uri);
      send.putExtra(Intent.EXTRA_TEXT, call.getString("text", ""));
      // Lets the receiving app read the content URI without holding storage permission itself.
      send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      Intent chooser = Intent.createChooser(send, call.getString("title", "ابعثها لرفقاتك"));
      chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getActivity().startActivity(chooser);
      call.resolve(new JSObject());
    } catch (Exception e) { call.reject(e.getMessage()); }
  }

  // === المشاركة الواردة من تطبيقات أخرى ===
  private String pendingShared = null;

  // Only ACTION_SEND intents count. For example, subject "Trip" with text "see this" gives
  // "Trip\nsee this". If the text already contains the subject, only the text is returned. With no
  // text, the subject is returned, possibly null.
  private String sharedOf(Intent in) {
    if (in == null || !Intent.ACTION_SEND.equals(in.getAction())) return null;
    String t = in.getStringExtra(Intent.EXTRA_TEXT);
    String s = in.getStringExtra(Intent.EXTRA_SUBJECT);
    // خذ النص والموضوع معاً بلا تكرار
    if (t == null) return s;
    if (s != null && !t.contains(s)) return s + "\n" + t;
    return t;
  }

  // Captures a share that launched the app cold, before any JS listener can exist.
  @Override
  public void load() { pendingShared = sharedOf(getActivity().getIntent()); }

  @Override
  protected void handleOnNewIntent(Intent intent) {
    super.handleOnNewIntent(intent);
    String t = sharedOf(intent);
    if (t == null) return;
    JSObject ev = new JSObject(); ev.put("text", t);
    // Without a listener the text waits for takeShared. A newer share replaces an older pending
    // one.
    if (hasListeners("shared")) notifyListeners("shared", ev);
    else pendingShared = t; // الواجهة لم تشترك بعد (إطلاق بارد): تُؤخذ بـ takeShared
  }

  // يُرفق المشاركة العالقة منذ الإطلاق البارد (تُسلَّم مرة واحدة)
  @PluginMethod
  public void takeShared(PluginCall call) {
    JSObject ret = new JSObject();
    // Clearing the field after reading makes each pending share delivered at most once.
    if (pendingShared != null) { ret.put("text", pendingShared); pendingShared = null; }
    call.resolve(ret);
  }

  // === حالة الشبكة ===
  @PluginMethod
  public void netType(PluginCall call) {
    JSObject ret = new JSObject();
    try {
      ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
      Network n = cm.getActiveNetwork();
      // With no active network, all three flags stay false.
      NetworkCapabilities c = n == null ? null : cm.getNetworkCapabilities(n);
      boolean connected = c != null;
      // "unmetered" and "wifi" are checked separately because a Wi-Fi network can be metered.
      boolean unmetered = c != null && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
      boolean wifi = c != null && c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
      ret.put("connected", connected);
      ret.put("unmetered", unmetered);
      ret.put("wifi", wifi);
    } catch (Exception e) { ret.put("connected", false); ret.put("unmetered", false); ret.put("wifi", false); }
    // Any failure, such as a null ConnectivityManager, resolves with all flags false instead of
    // rejecting.
    call.resolve(ret);
  }

  // === تذكير محلي محدد الوقت ===
  private PendingIntent remindIntent(int id, String title, String text) {
    // The request code is the reminder id, and PendingIntent matching ignores extras. So one id
    // maps to one alarm slot, and FLAG_UPDATE_CURRENT swaps in the new title and text.
    Intent i = new Intent(getContext(), ReminderReceiver.class);
    i.putExtra("id", id); i.putExtra("title", title); i.putExtra("text", text);
    int f = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    return PendingIntent.getBroadcast(getContext(), id, i, f);
  }

  @PluginMethod
  public void notifyAt(PluginCall call) {
    try {
      // notifyAt and notifyCancel share the default id 9100, so calls without an id target the
      // same reminder.
      int id = call.getInt("id", 9100);
      long at = call.getLong("at", System.currentTimeMillis());
      ReminderReceiver.channel(getContext());
      AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
      PendingIntent pi = remindIntent(id, call.getString("title", ""), call.getString("text", ""));
      // A time in the past or present is pushed to one second from now. For example, at = now −
      // 5000 fires at now + 1000.
      long when = Math.max(at, System.currentTimeMillis() + 1000);
      // يعمل أيضاً في سكون الجهاز
      am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
      call.resolve(new JSObject());
    } catch (Exception e) { call.reject(e.getMessage()); }
  }

  @PluginMethod
  public void notifyCancel(PluginCall call) {
    int id = call.getInt("id", 9100);
    AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
    // Built with empty title and text, yet it still matches the scheduled PendingIntent because
    // extras do not affect matching.
    am.cancel(remindIntent(id, "", ""));
    call.resolve(new JSObject());
  }

  @PluginMethod
  public void shareText(PluginCall call) {
    try {
      // Text-only counterpart of share. It needs no file or URI permission.
      Intent send = new Intent(Intent.ACTION_SEND);
      send.setType("text/plain");
      send.putExtra(Intent.EXTRA_TEXT, call.getString("text", ""));
      Intent chooser = Intent.createChooser(send, call.getString("title", "ابعثها لرفقاتك"));
      chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getActivity().startActivity(chooser);
      call.resolve(new JSObject());
    } catch (Exception e) { call.reject(e.getMessage()); }
  }

  // ===== المعرض: يقرأ مباشرة من MediaStore =====
  private boolean granted(String p) {
    return ContextCompat.checkSelfPermission(getContext(), p) == PackageManager.PERMISSION_GRANTED;
  }

  // Checked from newest to oldest: partial "selected photos" access on 34+, then images or video
  // on 33+, then legacy storage.
  private boolean canRead() {
    // وصول انتقائي (أندرويد 14+): «اختر الصور» يكفي للقراءة
    if (Build.VERSION.SDK_INT >= 34 && granted(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)) return true;
    if (Build.VERSION.SDK_INT >= 33)
      return granted(Manifest.permission.READ_MEDIA_IMAGES) || granted(Manifest.permission.READ_MEDIA_VIDEO);
    return granted(Manifest.permission.READ_EXTERNAL_STORAGE);
  }

  @PluginMethod
  public void galleryFind(PluginCall call) {
    // With noAsk set, a missing permission resolves {denied: true} without showing a prompt.
    if (canRead()) { find(call); return; }
    // لا تطلب إذناً — أخبر الواجهة أن الإذن مفقود فقط
    if (call.getBoolean("noAsk", false)) {
      JSObject r = new JSObject();
      r.put("denied", true);
      call.resolve(r);
      return;
    }
    // On API 34 this requests "media" plus "mediaLocation". On API 28 it requests "storage" alone.
    String a = Build.VERSION.SDK_INT >= 33 ? "media" : "storage";
    if (Build.VERSION.SDK_INT >= 29) requestPermissionForAliases(new String[] { a, "mediaLocation" }, call, "galleryPerm");
    else requestPermissionForAlias(a, call, "galleryPerm");
  }

  @PermissionCallback
  private void galleryPerm(PluginCall call) {
    // Re-checks after the prompt. A denial resolves with denied rather than rejecting, so JS
    // handles it as a normal result.
    if (canRead()) { find(call); return; }
    JSObject r = new JSObject();
    r.put("denied", true);
    call.resolve(r);
  }

  private void find(PluginCall call) {
    try {
      // from and to are epoch milliseconds. The limit applies to each query, so up to 2 × limit
      // items come back, images first and then videos.
      long from = call.getLong("from", 0L);
      long to = call.getLong("to", System.currentTimeMillis());
      int limit = call.getInt("limit", 60);
      JSArray items = new JSArray();
      query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, from, to, limit, items);
      query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, from, to, limit, items);
      JSObject ret = new JSObject();
      ret.put("items", items);
      ret.put("denied", false);
      call.resolve(ret);
    } catch (Exception e) {
      call.reject(e.getMessage());
    }
  }

  private void query(Uri uri, boolean video, long from, long to, int limit, JSArray out) throws Exception {
    String[] proj = video
      ? new String[] { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATE_TAKEN, MediaStore.MediaColumns.DATE_ADDED,
          MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT, MediaStore.Video.Media.DURATION }
      : new String[] { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATE_TAKEN, MediaStore.MediaColumns.DATE_ADDED,
          MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT };
    // بعض الصور تأتي بلا DATE_TAKEN — خذها من DATE_ADDED
    String sel = "(" + MediaStore.MediaColumns.DATE_TAKEN + " BETWEEN ? AND ?) OR (" +
      MediaStore.MediaColumns.DATE_TAKEN + " IS NULL AND " + MediaStore.MediaColumns.DATE_ADDED + " BETWEEN ? AND ?)";
    // DATE_TAKEN is in milliseconds but DATE_ADDED is in seconds, so the second pair is divided.
    // For example, from = 1700000000000 becomes 1700000000.
    String[] sa = { String.valueOf(from), String.valueOf(to), String.valueOf(from / 1000), String.valueOf(to / 1000) };
    try (Cursor c = getContext().getContentResolver().query(uri, proj, sel, sa, MediaStore.MediaColumns.DATE_TAKEN + " ASC")) {
      if (c == null) return;
      int n = 0;
      // The limit is checked per row, so the cursor stops after limit items even when more match.
      while (c.moveToNext() && n < limit) {
        long id = c.getLong(0);
        // DATE_ADDED seconds are multiplied back into milliseconds so every item's date uses one
        // unit.
        long date = c.isNull(1) ? c.getLong(2) * 1000L : c.getLong(1);
        Uri itemUri = ContentUris.withAppendedId(uri, id);
        JSObject it = new JSObject();
        it.put("uri", itemUri.toString());
        it.put("date", date);
        it.put("mime", c.getString(3));
        it.put("size", c.getLong(4));
        it.put("w", c.getInt(5));
        it.put("h", c.getInt(6));
        // Column 7 exists only in the video projection. Photos get gps instead.
        if (video) it.put("dur", c.getLong(7));
        else gps(itemUri, it); // إحداثيات الصورة من الأصل (لا المبسّط) عند منح الإذن
        out.put(it); n++;
      }
    }
  }

  // يستخرج إحداثيات الصورة من بيانات EXIF (الأصل يحوي الإحداثيات)
  private void gps(Uri uri, JSObject it) {
    try {
      Uri src = uri;
      // The original is requested only with ACCESS_MEDIA_LOCATION. Without that permission,
      // opening an original fails, and a plain URI may have its location redacted.
      if (Build.VERSION.SDK_INT >= 29 && granted(Manifest.permission.ACCESS_MEDIA_LOCATION))
        src = MediaStore.setRequireOriginal(uri);
      try (InputStream in = getContext().getContentResolver().openInputStream(src)) {
        if (in == null) return;
        ExifInterface ex = new ExifInterface(in);
        float[] ll = new float[2];
        // The point (0,0) is treated as no location and left out.
        if (ex.getLatLong(ll) && (ll[0] != 0f || ll[1] != 0f)) {
          it.put("lat", ll[0]);
          it.put("lng", ll[1]);
        }
      }
    } catch (Exception ignored) { /* لا إحداثيات */ }
  }

  // ===== صورة مصغّرة وملف مؤقت من المعرض =====
  private static boolean mediaUri(Uri u) {
    // Accepts only content URIs whose authority is "media", the MediaStore provider.
    return u != null && "content".equals(u.getScheme()) && "media".equals(u.getAuthority());
  }

  @PluginMethod
  public void galleryThumb(PluginCall call) {
    try {
      Uri uri = Uri.parse(call.getString("uri", ""));
      if (!mediaUri(uri)) { call.reject("not a gallery uri"); return; }
      int max = call.getInt("max", 240);
      ContentResolver cr = getContext().getContentResolver();
      Bitmap bmp = null;
      int rot = 0;
      String mime = cr.getType(uri);
      if (mime != null && mime.startsWith("video")) {
        // Video thumbnails come from loadThumbnail on API 29+. Older versions take a frame at
        // 500000 µs, which is 0.5 s.
        if (Build.VERSION.SDK_INT >= 29) bmp = cr.loadThumbnail(uri, new android.util.Size(max, max), null);
        else {
          android.media.MediaMetadataRetriever mmr = new android.media.MediaMetadataRetriever();
          try {
            mmr.setDataSource(getContext(), uri);
            bmp = mmr.getFrameAtTime(500000);
          } finally { mmr.release(); }
        }
      } else {
        // مصغّرة بأقرب عينة للحجم المطلوب — لا تُحمَّل الصورة بحجمها الكامل
        BitmapFactory.Options bo = new BitmapFactory.Options();
        // This first pass reads only the dimensions into bo, without allocating pixels.
        bo.inJustDecodeBounds = true;
        try (InputStream in = cr.openInputStream(uri)) { BitmapFactory.decodeStream(in, null, bo); }
        // Doubles the sample while halving still stays at or above max. For 4000×3000 with max
        // 240, the sample goes 2, 4, 8, 16 (4000/32 = 125 < 240 stops it), so the decode is about
        // 250×187.
        int samp = 1;
        while (Math.max(bo.outWidth, bo.outHeight) / (samp * 2) >= max) samp *= 2;
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = samp;
        try (InputStream in = cr.openInputStream(uri)) { bmp = BitmapFactory.decodeStream(in, null, o2); }
        // الاتجاه لقطات الجوال (ExifInterface يقرأ stream مباشرة — لا ملف)
        try (InputStream in = cr.openInputStream(uri)) {
          // Only the three pure rotations are handled. Mirrored orientations leave rot at 0.
          int o = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
          if (o == ExifInterface.ORIENTATION_ROTATE_90) rot = 90;
          else if (o == ExifInterface.ORIENTATION_ROTATE_180) rot = 180;
          else if (o == ExifInterface.ORIENTATION_ROTATE_270) rot = 270;
        } catch (Exception ignored) {}
        // التصغير والتدوير للصور فقط
        if (bmp != null) {
          // The scale never goes above 1, so images are never enlarged. Rotation comes after
          // scaling, and createBitmap shifts the result back into view.
          float f = Math.min(1f, max / (float) Math.max(bmp.getWidth(), bmp.getHeight()));
          Matrix m = new Matrix();
          // Continuing the example, f = 240/250 = 0.96, which brings the longer side down to 240.
          m.postScale(f, f);
          if (rot != 0) m.postRotate(rot);
          // filter = true smooths the downscale.
          bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
        }
      }
      if (bmp == null) { call.reject("no image"); return; }
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // Larger requests (max above 400) get quality 72; thumbnails get 60.
      bmp.compress(Bitmap.CompressFormat.JPEG, max > 400 ? 72 : 60, baos);
      JSObject ret = new JSObject();
      // NO_WRAP keeps the Base64 on one line for the JS side.
      ret.put("b64", Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP));
      call.resolve(ret);
    } catch (Exception e) { call.reject(e.getMessage()); }
  }

  @PluginMethod
  public void galleryFile(PluginCall call) {
    try {
      Uri uri = Uri.parse(call.getString("uri", ""));
      if (!mediaUri(uri)) { call.reject("not a gallery uri"); return; }
      // The default limit is 60 MiB (62914560 bytes).
      long maxBytes = call.getData().optLong("maxBytes", 60L * 1024 * 1024);
      ContentResolver cr = getContext().getContentResolver();
      String mime = cr.getType(uri);
      // "video/webm" gives webm and a 3gp type gives 3gp. Every other or null type gives mp4.
      String ext = mime != null && mime.contains("webm") ? "webm"
        : mime != null && mime.contains("3gp") ? "3gp" : "mp4";
      File dir = new File(getContext().getCacheDir(), "gallery");
      if (!dir.exists()) dir.mkdirs();
      // Empties the gallery cache folder first, so a path returned by an earlier call stops
      // existing.
      File[] old = dir.listFiles();
      if (old != null) for (File f : old) f.delete();
      File out = new File(dir, "clip." + ext);
      long got = 0;
      try (InputStream in = cr.openInputStream(uri); FileOutputStream fos = new FileOutputStream(out)) {
        // A null stream from the resolver is rejected, not treated as an empty file.
        if (in == null) { call.reject("cannot open"); return; }
        byte[] buf = new byte[1 << 18];
        int n;
        while ((n = in.read(buf)) > 0) {
          got += n;
          // The running total is checked before each write. A file of exactly maxBytes passes, and
          // one byte more triggers tooBig.
          if (got > maxBytes) { // تجاوز الحد الأقصى: يُحذف الملف
            // The stream is closed before the partial file is deleted.
            fos.close(); out.delete();
            JSObject big = new JSObject();
            big.put("tooBig", true);
            call.resolve(big);
            return;
          }
          fos.write(buf, 0, n);
        }
      }
      JSObject ret = new JSObject();
      ret.put("path", out.getAbsolutePath());
      // size is the count of bytes actually copied, not the MediaStore SIZE column.
      ret.put("size", got);
      ret.put("mime", mime);
      call.resolve(ret);
    } catch (Exception e) { call.reject(e.getMessage()); }
  }
}
