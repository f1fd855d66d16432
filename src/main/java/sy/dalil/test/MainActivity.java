/*
 * Registers a share plugin, then exposes a JavaScript object named DalilPip so page script can
 * switch navigation mode on or off and ask whether picture-in-picture is available. The navOn flag
 * drives three things: keeping the screen on, auto-entering picture-in-picture on API 31+, and
 * entering it manually when the user leaves on API 26–30. When picture-in-picture mode changes,
 * the page gets a pip body class and a resize event.
 */
package sy.dalil.test;

import android.app.PictureInPictureParams;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Rational;
import android.webkit.JavascriptInterface;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  /**
   * Volatile because JavascriptInterface methods run on a WebView background thread, while the UI
   * thread reads this flag.
   */
  private volatile boolean navOn = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Registered before super.onCreate, which builds the bridge that loads the registered plugins.
    registerPlugin(SharePicPlugin.class);
    super.onCreate(savedInstanceState);
    try {
      getBridge().getWebView().addJavascriptInterface(new Object() {
        @JavascriptInterface
        public void setNav(boolean v) {
          navOn = v;
          // Window flags and picture-in-picture params must be changed on the UI thread.
          runOnUiThread(() -> {
            if (v) getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            pipParams();
          });
        }

        @JavascriptInterface
        public boolean supported() {
          return Build.VERSION.SDK_INT >= 26 &&
            getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE);
        }
      }, "DalilPip");
    } catch (Exception e) {}
  }

  private PictureInPictureParams params() {
    PictureInPictureParams.Builder b = new PictureInPictureParams.Builder()
      .setAspectRatio(new Rational(2, 3));
    // On API 31+, auto-enter follows navOn, so leaving during navigation enters a 2:3 portrait
    // window without onUserLeaveHint.
    if (Build.VERSION.SDK_INT >= 31) b.setAutoEnterEnabled(navOn).setSeamlessResizeEnabled(false);
    return b.build();
  }

  private void pipParams() {
    if (Build.VERSION.SDK_INT >= 26) try { setPictureInPictureParams(params()); } catch (Exception e) {}
  }

  @Override
  protected void onUserLeaveHint() {
    super.onUserLeaveHint();
    // عند مغادرة التطبيق أثناء الملاحة على الإصدارات 26 إلى 30: ادخل وضع الصورة داخل الصورة يدويًا
    if (!navOn || Build.VERSION.SDK_INT < 26 || Build.VERSION.SDK_INT >= 31) return;
    try { enterPictureInPictureMode(params()); } catch (Exception e) {}
  }

  @Override
  public void onPictureInPictureModeChanged(boolean inPip, Configuration newConfig) {
    super.onPictureInPictureModeChanged(inPip, newConfig);
    try {
      // inPip concatenates as a bare literal, giving toggle('pip',true) or toggle('pip',false).
      getBridge().getWebView().evaluateJavascript(
        "document.body.classList.toggle('pip'," + inPip + ");window.dispatchEvent(new Event('resize'))", null);
    } catch (Exception e) {}
  }
}
