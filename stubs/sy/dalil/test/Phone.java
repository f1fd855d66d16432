/*
 * Plays JSON lines against the real MainActivity as the page or the phone would, and returns what
 * the page and the phone showed.
 */
package sy.dalil.test;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.service.notification.StatusBarNotification;
import android.view.WindowManager;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The start (README): stands in for the phone and for the page. It starts the real MainActivity under
 * Robolectric, reads a file of JSON lines (-Dinput), plays each line as the page or the phone would,
 * and prints what came back to the page and what the phone shows. The tests drive the app through it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
  ActivityController<MainActivity> ctl;
  MainActivity app;
  WebView web;
  MediaStoreStub media;
  private int ids;
  private String js, alarms = "[]";
  private boolean keptOn;
  private Intent asked;
  private final Set<Notification> shown = new HashSet<>();

  @Test
  public void run() throws Exception {
    for (String l : Files.readAllLines(Paths.get(System.getProperty("input")))) {
      if (l.isBlank()) continue;
      System.out.println("> " + l);
      for (String o : line(l)) System.out.println("  " + o);
    }
  }

  /** Does one line of input and gives what it printed. */
  List<String> line(String text) throws Exception {
    JSONObject j = new JSONObject(text);
    List<String> out = new ArrayList<>();
    String host = j.optString("host");
    if (ctl == null) {
      start(host.equals("share") ? shared(j) : null);
      if (host.equals("share")) return settle(out);
    }
    if (j.has("pluginId")) {
      j.put("callbackId", String.valueOf(++ids));
      ((MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge")).postMessage(j.toString());
    } else if (j.has("pip")) {
      Object pip = shadowOf(web).getJavascriptInterface("DalilPip");
      boolean nav = j.getString("pip").equals("setNav");
      java.lang.reflect.Method m = nav ? pip.getClass().getMethod("setNav", boolean.class) : pip.getClass().getMethod("supported");
      m.setAccessible(true);
      Object r = nav ? m.invoke(pip, j.getBoolean("on")) : m.invoke(pip);
      if (!nav) out.add("DalilPip.supported() = " + r);
    } else switch (host) {
      case "share": ctl.newIntent(shared(j)); break;
      case "wait": pass(j.getLong("ms")); break;
      case "leave":
        ctl.userLeaving().pause();
        // On a real phone, leaving with auto-enter on puts the activity into picture-in-picture.
        // Here the mode change is only handed to onPictureInPictureModeChanged, so
        // isInPictureInPictureMode stays false.
        if (ShadowActivityClient.autoEnter() || app.isInPictureInPictureMode()) pip(true, out);
        else ctl.stop();
        break;
      case "pipMode": pip(j.getBoolean("on"), out); break;
      case "answer": answer(j.getBoolean("grant")); break;
      case "media":
        out.add("gallery: " + media.add(new java.io.File(j.getString("file")), j.isNull("taken") ? null : j.getLong("taken"),
          j.getLong("added"), j.has("dur") ? j.getLong("dur") : null, j.has("thumb") ? new java.io.File(j.getString("thumb")) : null));
        break;
      default: out.add("unknown line");
    }
    return settle(out);
  }

  void start(Intent in) {
    PackageInfo wv = new PackageInfo();
    wv.packageName = "com.google.android.webview";
    wv.versionName = "130.0.6723.86";
    ShadowWebView.setCurrentWebViewPackage(wv);
    media = Robolectric.setupContentProvider(MediaStoreStub.class, "media");
    ctl = Robolectric.buildActivity(MainActivity.class, in).setup();
    app = ctl.get();
    web = app.getBridge().getWebView();
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
  }

  private Intent shared(JSONObject j) throws Exception {
    Intent in = new Intent(Intent.ACTION_SEND).setClassName("sy.dalil.test", MainActivity.class.getName());
    in.setType("text/plain");
    if (j.has("text")) in.putExtra(Intent.EXTRA_TEXT, j.getString("text"));
    if (j.has("subject")) in.putExtra(Intent.EXTRA_SUBJECT, j.getString("subject"));
    return in;
  }

  private void pip(boolean on, List<String> out) {
    out.add("picture-in-picture: " + on);
    app.onPictureInPictureModeChanged(on, app.getResources().getConfiguration());
  }

  /** The user answers the permission prompt that is open; the prompt hands the answer back. */
  private void answer(boolean grant) {
    String[] p = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
    int[] r = new int[p.length];
    java.util.Arrays.fill(r, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    if (grant) shadowOf(app.getApplication()).grantPermissions(p);
    else shadowOf(app.getApplication()).denyPermissions(p);
    // A real prompt's answer comes from the system. Here the permissions are granted or denied on
    // the shadow, and the result is fed back with RESULT_OK.
    shadowOf(app).receiveResult(asked, Activity.RESULT_OK, new Intent()
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, p).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, r));
  }

  /** Time passes (for real: the app reads the wall clock), and the alarms that fall due go off. */
  private void pass(long ms) throws Exception {
    Thread.sleep(ms);
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    // Unlike on a phone, alarms go off only during a wait line, and only those due by its end.
    for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms())
      if (a.triggerAtTime <= System.currentTimeMillis()) am.fireAlarm(a);
  }

  /** Lets the plugin thread and the main looper run out, and reports what the page and phone got. */
  private List<String> settle(List<String> out) throws Exception {
    for (int i = 0; i < 3; i++) {
      CountDownLatch done = new CountDownLatch(1);
      app.getBridge().execute(done::countDown);
      done.await(20, TimeUnit.SECONDS);
      for (page(out); !shadowOf(getMainLooper()).isIdle(); page(out)) shadowOf(getMainLooper()).runOneTask();
    }
    for (Intent in; (in = shadowOf(app).getNextStartedActivity()) != null; ) {
      if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(in.getAction())) {
        asked = in;
        out.add("asks for permission: " + String.join(", ", in.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
        continue;
      }
      Intent send = in.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
      out.add(send == null ? "activity: " + in.getAction() + " " + in.getData()
        : "chooser \"" + in.getStringExtra(Intent.EXTRA_TITLE) + "\": " + send.getAction() + " " + send.getType()
          + " text=" + send.getStringExtra(Intent.EXTRA_TEXT) + " stream=" + send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri.class));
    }
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    for (StatusBarNotification s : nm.getActiveNotifications()) {
      Notification n = s.getNotification();
      if (shown.add(n)) out.add("notification " + s.getId() + " on " + n.getChannelId() + ": "
        + n.extras.getString(Notification.EXTRA_TITLE) + " / " + n.extras.getString(Notification.EXTRA_TEXT));
    }
    List<String> a = new ArrayList<>();
    for (ShadowAlarmManager.ScheduledAlarm s : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
      a.add("id " + shadowOf(s.operation).getSavedIntent().getIntExtra("id", 0) + " at " + s.triggerAtTime);
    if (!a.toString().equals(alarms)) out.add("alarms: " + (alarms = a.toString()));
    boolean on = (app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    if (on != keptOn) out.add("screen kept on: " + (keptOn = on));
    return out;
  }

  private void page(List<String> out) {
    String s = shadowOf(web).getLastEvaluatedJavascript();
    if (s != null && s != js) out.add("page <- " + (js = s));
  }
}
