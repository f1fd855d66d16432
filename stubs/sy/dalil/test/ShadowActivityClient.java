package sy.dalil.test;

import android.app.ActivityClient;
import android.app.PictureInPictureParams;
import android.os.IBinder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the phone's activity manager: keeps the picture-in-picture params that the activity
 * set last (Robolectric drops them), as the system reads them when the user leaves the app.
 */
@Implements(value = ActivityClient.class, isInAndroidSdk = false)
public class ShadowActivityClient {
  static PictureInPictureParams params;

  @Implementation
  protected void setPictureInPictureParams(IBinder token, PictureInPictureParams p) { params = p; }

  static boolean autoEnter() { return params != null && params.isAutoEnterEnabled(); }

  @Resetter
  public static void reset() { params = null; }
}
