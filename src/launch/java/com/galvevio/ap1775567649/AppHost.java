package com.galvevio.ap1775567649;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.galvevio.ap1775567649.models.AppressScreenNode;
import com.galvevio.ap1775567649.services.AppressRootUrl;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import stubs.keystore.AndroidKeyStoreStandIn;

/**
 * The Android host's part under Robolectric, shared by the start command and the tests: what the
 * device has before the app starts, and what the WebView engine reports about a page.
 */
public final class AppHost {

    private AppHost() {}

    /** The device as the app finds it at start, with the root URL setting pointed at the site. */
    public static void prepare(String rootUrl) {
        PackageInfo webview = new PackageInfo();
        webview.packageName = "com.google.android.webview";
        webview.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webview);
        AndroidKeyStoreStandIn.install();   // the device's keystore
        // At process start the system creates the manifest's content providers (Firebase's init).
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.galvevio.ap1775567649.firebaseinitprovider");
        AppressRootUrl.set(RuntimeEnvironment.getApplication(), rootUrl);
    }

    /** What the WebView engine reports once the URL it was last asked for has loaded. */
    public static void reportLoaded(AppressScreenNode node) {
        WebView wv = node.view.webView;
        String url = shadowOf(wv).getLastLoadedUrl();
        node.controller.onPageStarted(wv, url, null);
        node.controller.onPageCommitVisible(wv, url);
        node.controller.onPageFinished(wv, url);
    }

    /** The first view of a type under root, or null. */
    public static View find(View root, Class<?> type) {
        if (type.isInstance(root)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), type);
                if (v != null) return v;
            }
        }
        return null;
    }
}
