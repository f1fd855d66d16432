package sy.dalil.test;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the phone's WebView: Robolectric has no WebView provider, so the framework's
 * ServiceWorkerController.getInstance() throws. This one takes Capacitor's client and keeps nothing.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
  @Implementation
  protected static ServiceWorkerController getInstance() {
    return new ServiceWorkerController() {
      @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
      @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
    };
  }
}
