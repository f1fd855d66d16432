/*
 * Drives the app's MainActivity through Phone, feeding it the page's plugin calls and the phone's
 * events as JSON lines and checking the printed replies, notifications, alarms, chooser intents
 * and the Robolectric shadows of system services. Each test starts from a fresh Phone. The first
 * line fed starts the activity, unless a test calls start itself.
 */
package sy.dalil.test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The app as the page and the phone reach it, through the start in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
  /**
   * JUnit makes a new instance for each test method, so every test gets its own Phone, and no
   * activity runs until the first line or start().
   */
  final Phone p = new Phone();
  final Context c = RuntimeEnvironment.getApplication();

  /**
   * Builds the bridge message that the page posts, and Phone adds the callbackId to it. The
   * options are pasted in raw, so they must be JSON object text: call("netType", "{}") gives
   * {"pluginId":"SharePic","methodName":"netType","options":{}}.
   */
  static String call(String method, String options) {
    return "{\"pluginId\":\"SharePic\",\"methodName\":\"" + method + "\",\"options\":" + options + "}";
  }

  /**
   * Builds a host share line. With a null subject the key is left out, so Phone's intent gets no
   * EXTRA_SUBJECT. Text and subject are not escaped, so they must not hold quotes or backslashes.
   */
  static String share(String text, String subject) {
    return "{\"host\":\"share\",\"text\":\"" + text + "\"" + (subject == null ? "" : ",\"subject\":\"" + subject + "\"") + "}";
  }

  /**
   * Joins the output of all the lines with no separator, so tests check it with contains.
   */
  String run(String... lines) throws Exception {
    StringBuilder b = new StringBuilder();
    for (String l : lines) b.append(p.line(l));
    return b.toString();
  }

  @Test
  public void startsTheBridgeWithSharePicAndDalilPip() throws Exception {
    p.start(c.getPackageManager().getLaunchIntentForPackage("sy.dalil.test"));
    assertNotNull(p.app.getBridge().getPlugin("SharePic"));
    assertNotNull(shadowOf(p.web).getJavascriptInterface("DalilPip"));
    assertEquals("https://localhost", shadowOf(p.web).getLastLoadedUrl());
    // Only the prefix is checked, since the value of connected depends on the shadow network's
    // default state.
    assertTrue(p.line(call("netType", "{}")).get(0)
      .contains("\"methodName\":\"netType\",\"success\":true,\"data\":{\"connected\":"));
    // Checks that these resources exist under their entry names in R.
    assertEquals("ic_stat_durub", c.getResources().getResourceEntryName(R.drawable.ic_stat_durub));
    assertEquals("file_paths", c.getResources().getResourceEntryName(R.xml.file_paths));
  }

  @Test
  public void setNavKeepsTheScreenOnAndAutoEnterFollows() throws Exception {
    // Phone prints a "screen kept on" line only when FLAG_KEEP_SCREEN_ON changes, and autoEnter
    // reads the PiP params the activity set last.
    assertTrue(run("{\"pip\":\"setNav\",\"on\":true}").contains("screen kept on: true"));
    assertTrue(ShadowActivityClient.autoEnter());
    assertTrue(run("{\"pip\":\"setNav\",\"on\":false}").contains("screen kept on: false"));
    assertFalse(ShadowActivityClient.autoEnter());
  }

  @Test
  public void supportedFollowsTheDevice() throws Exception {
    assertTrue(run("{\"pip\":\"supported\"}").contains("supported() = true"));
    // Phone.start turned the feature on, so the first answer is true. Clearing it here on the same
    // package manager flips the next answer.
    shadowOf(c.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, false);
    assertTrue(run("{\"pip\":\"supported\"}").contains("supported() = false"));
  }

  @Test
  public void leavingOnSdk35LeavesPipToAutoEnter() throws Exception {
    // With no setNav yet, auto-enter is off and the activity is not in PiP, so Phone stops the
    // activity and prints no picture-in-picture line.
    assertFalse(run("{\"host\":\"leave\"}").contains("picture-in-picture"));
    // Brings the stopped activity back to resumed, so the next leave starts from a running
    // activity.
    p.ctl.restart().resume();
    assertTrue(run("{\"pip\":\"setNav\",\"on\":true}", "{\"host\":\"leave\"}").contains("picture-in-picture: true"));
    assertFalse(p.app.isInPictureInPictureMode()); // not entered by hand
  }

  @Test
  public void pipChangeTellsThePage() throws Exception {
    // Phone prints each newly evaluated script as "page <- …", so this checks the exact JavaScript
    // the activity runs on a mode change.
    assertTrue(run("{\"host\":\"pipMode\",\"on\":true}")
      .contains("page <- document.body.classList.toggle('pip',true);window.dispatchEvent(new Event('resize'))"));
    assertTrue(run("{\"host\":\"pipMode\",\"on\":false}").contains("toggle('pip',false)"));
  }

  @Test
  public void reminderBroadcastPostsANotificationThatOpensTheApp() {
    c.sendBroadcast(new Intent(c, ReminderReceiver.class).putExtra("id", 7).putExtra("title", "T").putExtra("text", "X"));
    // A broadcast with no extras at all, so the receiver's handling of missing id, title and text
    // is exercised.
    c.sendBroadcast(new Intent(c, ReminderReceiver.class));
    // Runs the queued broadcasts on the main looper. Without this, no notification would be posted
    // yet.
    shadowOf(android.os.Looper.getMainLooper()).idle();
    NotificationManager nm = c.getSystemService(NotificationManager.class);
    Notification n = shadowOf(nm).getNotification(7);
    assertEquals("dalil_remind", n.getChannelId());
    assertEquals("T", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("X", n.extras.getString(Notification.EXTRA_TEXT));
    assertTrue(shadowOf(n.contentIntent).isActivity());
    assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    // After the extra-less broadcast, a notification with id 9100 must also be present.
    assertNotNull(shadowOf(nm).getNotification(9100));
  }

  @Test
  public void askNotifyAsksOnlyWhenMissing() throws Exception {
    // POST_NOTIFICATIONS is not granted at first, so Phone catches the permission request intent
    // and prints it. The call still resolves with success.
    String o = run(call("askNotify", "{}"));
    assertTrue(o.contains("asks for permission: android.permission.POST_NOTIFICATIONS"));
    assertTrue(o.contains("\"success\":true"));
    shadowOf(p.app.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    assertFalse(run(call("askNotify", "{}")).contains("asks for permission"));
  }

  @Test
  public void batteryFreeAndSettings() throws Exception {
    assertTrue(run(call("batteryFree", "{}")).contains("\"data\":{\"free\":false}"));
    // Marking the package as ignoring battery optimizations flips the reply from false to true.
    shadowOf(c.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("sy.dalil.test", true);
    assertTrue(run(call("batteryFree", "{}")).contains("\"data\":{\"free\":true}"));
    // Phone prints a started activity as "activity: <action> <data>".
    assertTrue(run(call("batterySettings", "{}")).contains("activity: android.settings.APPLICATION_DETAILS_SETTINGS package:sy.dalil.test"));
  }

  @Test
  public void shareSendsTheJpegThroughTheChooser() throws Exception {
    // The payload is Base64 of a short JPEG header followed by three bytes, and title sets the
    // chooser's title.
    String o = run(call("share", "{\"b64\":\"/9j/AQID\",\"text\":\"hi\",\"title\":\"Go\"}"));
    assertTrue(o.contains("chooser \"Go\": android.intent.action.SEND image/jpeg text=hi stream=content://sy.dalil.test.fileprovider/cache/trip.jpg"));
    // Reads the shared file back through the FileProvider URI, so this checks what the receiving
    // app would read.
    byte[] got = c.getContentResolver().openInputStream(Uri.parse("content://sy.dalil.test.fileprovider/cache/trip.jpg")).readAllBytes();
    assertArrayEquals(new byte[] { (byte) 0xff, (byte) 0xd8, (byte) 0xff, 1, 2, 3 }, got);
    // A payload that is not Base64 must give a failed reply and no chooser.
    assertTrue(run(call("share", "{\"b64\":\"not base64!\"}")).contains("\"success\":false"));
  }

  @Test
  public void shareTextSendsTextThroughTheChooser() throws Exception {
    // With no title option, the chooser gets the app's fixed title string.
    assertTrue(run(call("shareText", "{\"text\":\"hi\"}")).contains("chooser \"ابعثها لرفقاتك\": android.intent.action.SEND text/plain text=hi"));
  }

  @Test
  public void coldStartShareIsTakenOnce() throws Exception {
    // As the first line, this share starts the activity with the SEND intent. That is the
    // cold-start path, and Phone returns without posting anything.
    run(share("there", "Hi"));
    // Subject and text are joined with a newline. In the JSON reply that is \n, written \\n in
    // Java.
    assertTrue(run(call("takeShared", "{}")).contains("\"data\":{\"text\":\"Hi\\nthere\"}"));
    // A second take finds nothing, so the shared text is handed out once.
    assertTrue(run(call("takeShared", "{}")).contains("\"data\":{}"));
  }

  @Test
  public void shareWhileRunningGoesToTheListenerOrIsKept() throws Exception {
    // Starts the app without a share and empties anything kept.
    run(call("takeShared", "{}"));
    // A share to the running app arrives through newIntent.
    run(share("Hi there", "Hi")); // nobody listens yet: kept
    // The expected text is "Hi there" alone. Here the subject is not put in front of the text,
    // unlike the cold start, where text "there" gave "Hi\nthere".
    assertTrue(run(call("takeShared", "{}")).contains("{\"text\":\"Hi there\"}"));
    run(call("addListener", "{\"eventName\":\"shared\"}"));
    String o = run(share("b", null));
    // The event arrives as a reply on the addListener call's own callback, so it carries
    // methodName addListener.
    assertTrue(o.contains("\"methodName\":\"addListener\",\"success\":true,\"data\":{\"text\":\"b\"}"));
    // A share sent to a listener is not also kept for takeShared.
    assertTrue(run(call("takeShared", "{}")).contains("\"data\":{}"));
  }

  @Test
  public void netTypeReadsTheActiveNetwork() throws Exception {
    ConnectivityManager cm = c.getSystemService(ConnectivityManager.class);
    NetworkCapabilities n = ShadowNetworkCapabilities.newInstance();
    shadowOf(n).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
    shadowOf(n).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    // The active network gets Wi-Fi transport plus NOT_METERED, so all three flags in the reply
    // must be true.
    shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), n);
    assertTrue(run(call("netType", "{}")).contains("{\"connected\":true,\"unmetered\":true,\"wifi\":true}"));
  }

  @Test
  public void notifyAtSchedulesTheReminderAndAPastTimeGoesOffASecondLater() throws Exception {
    long at = System.currentTimeMillis() + 60000;
    // Phone prints the alarm list whenever it changes, as "[id <id> at <ms>]".
    assertTrue(run(call("notifyAt", "{\"id\":3,\"at\":" + at + ",\"title\":\"T\",\"text\":\"X\"}")).contains("alarms: [id 3 at " + at + "]"));
    long now = System.currentTimeMillis();
    // at 1 lies far in the past. The app must not schedule it in the past; it schedules it about a
    // second from now.
    run(call("notifyAt", "{\"id\":4,\"at\":1,\"title\":\"Back\",\"text\":\"Home\"}"));
    long when = shadowOf(c.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().triggerAtTime;
    // The window from now+1000 to now+3000 allows for the time the call itself takes.
    assertTrue(when >= now + 1000 && when < now + 3000);
    // Waiting 1200 ms fires only the alarms due by then: id 4 is due, id 3 is still about 60 s
    // away.
    String o = run("{\"host\":\"wait\",\"ms\":1200}");
    assertTrue(o.contains("notification 4 on dalil_remind: Back / Home"));
    assertFalse(o.contains("notification 3"));
  }

  @Test
  public void notifyCancelRemovesThatIdOnly() throws Exception {
    // Both alarms lie far in the future, so neither fires during the test.
    run(call("notifyAt", "{\"id\":1,\"at\":9999999999999}"), call("notifyAt", "{\"id\":2,\"at\":9999999999999}"));
    assertTrue(run(call("notifyCancel", "{\"id\":1}")).contains("alarms: [id 2 at 9999999999999]"));
  }
}
