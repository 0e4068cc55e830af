package com.galvevio.ap1775567649;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric has no WebView provider: ServiceWorkerController.getInstance() throws
 * UnsupportedOperationException (WebViewFactory.getProvider). Capacitor >= 7 calls it in
 * Bridge.loadWebView() when server.resolveServiceWorkerRequests is on (the default).
 * Registered for all tests in robolectric.properties.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    public static final class FakeController extends ServiceWorkerController {
        public ServiceWorkerClient client;

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
            this.client = client;
        }
    }

    private static FakeController instance;

    @Implementation
    protected static ServiceWorkerController getInstance() {
        if (instance == null) {
            instance = new FakeController();
        }
        return instance;
    }
}
