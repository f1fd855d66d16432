/*
 * Builds real JPEGs with a known colour layout, EXIF orientation and GPS place, adds them to the
 * MediaStoreStub gallery through Phone's media line, and checks three calls. For galleryFind it
 * checks the range filter, order, fields and permission flow; for galleryThumb, scaling and
 * turning; for galleryFile, the copy and the size limit. Replies are read out of the JavaScript
 * that Phone prints.
 */
package sy.dalil.test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

/** galleryFind, galleryThumb and galleryFile on JPEGs made here, through the start and its MediaStore stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {
  /**
   * date_added is kept in seconds, so the tests pass T / 1000 there, while datetaken and the
   * page's from and to are in milliseconds.
   */
  static final long T = 1750000000000L; // a time in milliseconds, as the page sends it
  final Phone p = new Phone();

  /** A JPEG, red on its left half and blue on its right, with EXIF orientation and place where given. */
  File jpeg(int w, int h, int orientation, double[] place) throws Exception {
    Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    b.eraseColor(Color.BLUE);
    Canvas c = new Canvas(b);
    c.clipRect(0, 0, w / 2, h);
    c.drawColor(Color.RED);
    // The file is made in the app's files directory, where the app can read it by path.
    File f = File.createTempFile("photo", ".jpg", RuntimeEnvironment.getApplication().getFilesDir());
    try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.JPEG, 95, o); }
    ExifInterface e = new ExifInterface(f.getPath());
    e.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
    if (place != null) {
      // Writes whole degrees and whole minutes, taken from the fraction times 60, with zero
      // seconds. 33.5 becomes "33/1,30/1,0/1", and 36.25 becomes "36/1,15/1,0/1". Only N and E
      // refs are written, so a place must be non-negative.
      e.setAttribute(ExifInterface.TAG_GPS_LATITUDE, (int) place[0] + "/1," + (int) (place[0] % 1 * 60) + "/1,0/1");
      e.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
      e.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, (int) place[1] + "/1," + (int) (place[1] % 1 * 60) + "/1,0/1");
      e.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
    }
    e.saveAttributes();
    return f;
  }

  /**
   * A null taken becomes JSON null through string concatenation. Any video text is pasted in raw,
   * so it must start with a comma.
   */
  String media(File f, Long taken, long added, String video) throws Exception {
    // The gallery line is the first output. Stripping "gallery: " leaves the item's content URI.
    String l = p.line("{\"host\":\"media\",\"file\":\"" + f + "\",\"taken\":" + taken + ",\"added\":" + added + video + "}").get(0);
    return l.substring("gallery: ".length());
  }

  /** The page's call; gives the reply that came back. */
  JSONObject call(String method, String options) throws Exception {
    // Skips 36 characters, "page <- " plus "window.Capacitor.fromNative(", and the closing
    // parenthesis, leaving the reply JSON. It gives null when no reply came, as while a permission
    // prompt is open.
    for (String o : p.line(AppTest.call(method, options)))
      if (o.startsWith("page <- window.Capacitor.fromNative(")) return new JSONObject(o.substring(36, o.length() - 1));
    return null;
  }

  void grant() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.ACCESS_MEDIA_LOCATION);
  }

  Bitmap thumb(String uri, int max) throws Exception {
    // Flag 0 is Base64.DEFAULT.
    byte[] b = Base64.decode(call("galleryThumb", "{\"uri\":\"" + uri + "\",\"max\":" + max + "}").getJSONObject("data").getString("b64"), 0);
    return BitmapFactory.decodeByteArray(b, 0, b.length);
  }

  /**
   * The thresholds leave room for JPEG blur at the colour edge.
   */
  static boolean red(int pixel) { return Color.red(pixel) > 200 && Color.blue(pixel) < 60; }

  @Test
  public void galleryFindGivesItemsTakenBetweenFromAndToWithTheirPlaces() throws Exception {
    grant();
    String a = media(jpeg(40, 20, 1, new double[] { 33.5, 36.25 }), T + 5000, 1, "");
    media(jpeg(40, 20, 1, null), T + 90000, 1, "");                                 // taken after "to"
    // No datetaken, so the date comes from date_added: (T / 1000 + 7) seconds is T + 7000 ms,
    // inside the range.
    String c = media(jpeg(40, 20, 1, new double[] { 0, 0 }), null, T / 1000 + 7, ""); // no datetaken: by date_added
    // (T / 1000 + 70) seconds is T + 70000 ms, past the "to" of T + 60000.
    media(jpeg(40, 20, 1, null), null, T / 1000 + 70, "");                          // added after "to"
    File still = jpeg(64, 32, 1, null);
    // clip.mp4 never exists on disk. Its MIME type comes from the name, and its size and width
    // from the still image.
    String v = media(new File(still.getParent(), "clip.mp4"), T + 6000, 1, ",\"dur\":1500,\"thumb\":\"" + still + "\"");
    String range = "\"from\":" + (T + 1000) + ",\"to\":" + (T + 60000);
    JSONObject d = call("galleryFind", "{" + range + "}").getJSONObject("data");
    JSONArray items = d.getJSONArray("items");
    assertFalse(d.getBoolean("denied"));
    assertEquals(3, items.length());
    JSONObject i0 = items.getJSONObject(0), i1 = items.getJSONObject(1), i2 = items.getJSONObject(2);
    // Item c is also placed at 0,0, and its reply carries no lat.
    assertEquals(c, i0.getString("uri")); // ordered by datetaken, null first
    assertEquals(T + 7000, i0.getLong("date"));
    assertFalse(i0.has("lat"));
    assertEquals(a, i1.getString("uri"));
    assertEquals(T + 5000, i1.getLong("date"));
    assertEquals("image/jpeg", i1.getString("mime"));
    assertEquals(40, i1.getInt("w"));
    assertEquals(33.5, i1.getDouble("lat"), 1e-4);
    assertEquals(36.25, i1.getDouble("lng"), 1e-4);
    assertEquals(v, i2.getString("uri"));
    assertEquals(1500, i2.getLong("dur"));
    assertEquals("video/mp4", i2.getString("mime"));
    // limit counts images and videos each
    assertEquals(2, call("galleryFind", "{" + range + ",\"limit\":1}").getJSONObject("data").getJSONArray("items").length());
  }

  @Test
  public void galleryFindAsksOrWithNoAskOnlyReportsDenied() throws Exception {
    // No grant() here, so the media permissions are missing.
    media(jpeg(40, 20, 1, null), T, 1, "");
    List<String> o = p.line(AppTest.call("galleryFind", "{\"noAsk\":true}"));
    assertEquals(1, o.size()); // and no prompt
    assertTrue(o.get(0).contains("\"data\":{\"denied\":true}"));
    // With no noAsk the app prompts, so no reply comes until the prompt is answered.
    assertNull(call("galleryFind", "{}"));
    // The answer resolves the pending call, and its reply is the first output.
    assertTrue(p.line("{\"host\":\"answer\",\"grant\":false}").get(0).contains("\"data\":{\"denied\":true}"));
    assertNull(call("galleryFind", "{}"));
    assertTrue(p.line("{\"host\":\"answer\",\"grant\":true}").get(0).contains("\"denied\":false"));
  }

  @Test
  public void galleryThumbScalesAndTurnsByExif() throws Exception {
    // 1000x500 turned by 90 degrees is 500x1000. Fitted to a long side of 240, that gives 120x240,
    // and the red left half moves to the top.
    Bitmap t = thumb(media(jpeg(1000, 500, 6, null), T, 1, ""), 240);       // EXIF 90: red comes on top
    assertEquals(120, t.getWidth());
    assertEquals(240, t.getHeight());
    assertTrue(red(t.getPixel(60, 20)) && !red(t.getPixel(60, 220)));
    // 400x200 fits 200 wide as 200x100. Turning by 180 degrees puts red on the right.
    t = thumb(media(jpeg(400, 200, 3, null), T, 1, ""), 200);               // 180: red on the right
    assertEquals(200, t.getWidth());
    assertTrue(red(t.getPixel(180, 50)) && !red(t.getPixel(20, 50)));
    // Turning by 270 degrees gives 100x200 at max 200, with red in the bottom half.
    t = thumb(media(jpeg(400, 200, 8, null), T, 1, ""), 200);               // 270: red at the bottom
    assertTrue(red(t.getPixel(50, 180)) && !red(t.getPixel(50, 20)));
    t = thumb(media(jpeg(100, 50, 1, null), T, 1, ""), 240);                // never enlarged
    assertEquals(100, t.getWidth());
    File still = jpeg(64, 32, 1, null);
    // For a video the thumbnail comes from the stub's loadThumbnail path, the 64x32 still, which
    // is not enlarged either.
    t = thumb(media(new File(still.getParent(), "v.mp4"), T, 1, ",\"dur\":1,\"thumb\":\"" + still + "\""), 240);
    assertEquals(64, t.getWidth());
    // A content URI of another authority is refused with this message.
    assertEquals("not a gallery uri", call("galleryThumb", "{\"uri\":\"content://sy.dalil.test.fileprovider/cache/trip.jpg\"}")
      .getJSONObject("error").getString("message"));
  }

  @Test
  public void galleryFileCopiesUpToMaxBytes() throws Exception {
    File f = jpeg(40, 20, 1, null);
    String uri = media(f, T, 1, "");
    JSONObject d = call("galleryFile", "{\"uri\":\"" + uri + "\"}").getJSONObject("data");
    File copy = new File(d.getString("path"));
    assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(copy.toPath()));
    assertEquals(f.length(), d.getLong("size"));
    assertEquals("image/jpeg", d.getString("mime"));
    // The file is more than 10 bytes long, so the reply carries only tooBig and no path.
    assertEquals("{\"tooBig\":true}", call("galleryFile", "{\"uri\":\"" + uri + "\",\"maxBytes\":10}").getJSONObject("data").toString());
    // The copy's directory must be empty afterwards: the earlier copy is deleted, and no partial
    // copy is left.
    assertEquals(0, copy.getParentFile().list().length); // the earlier copy is gone, and no part is left
    assertFalse(call("galleryFile", "{\"uri\":\"" + android.net.Uri.fromFile(f) + "\"}").getBoolean("success"));
  }
}
