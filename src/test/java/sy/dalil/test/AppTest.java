package sy.dalil.test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app as the page and the phone reach it, through the start in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
  final Phone p = new Phone();

  static String call(String method, String options) {
    return "{\"pluginId\":\"SharePic\",\"methodName\":\"" + method + "\",\"options\":" + options + "}";
  }

  @Test
  public void startsTheBridgeWithSharePicAndDalilPip() throws Exception {
    Context c = RuntimeEnvironment.getApplication();
    p.start(c.getPackageManager().getLaunchIntentForPackage("sy.dalil.test"));
    assertNotNull(p.app.getBridge().getPlugin("SharePic"));
    assertNotNull(shadowOf(p.web).getJavascriptInterface("DalilPip"));
    assertEquals("https://localhost", shadowOf(p.web).getLastLoadedUrl());
    assertTrue(p.line(call("netType", "{}")).get(0)
      .contains("\"methodName\":\"netType\",\"success\":true,\"data\":{\"connected\":"));
    assertEquals("ic_stat_durub", c.getResources().getResourceEntryName(R.drawable.ic_stat_durub));
    assertEquals("file_paths", c.getResources().getResourceEntryName(R.xml.file_paths));
  }
}
