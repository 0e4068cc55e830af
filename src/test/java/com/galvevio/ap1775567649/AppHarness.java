package com.galvevio.ap1775567649;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.galvevio.ap1775567649.controllers.AppressAppController;
import com.galvevio.ap1775567649.controllers.AppressBridgeController;
import com.galvevio.ap1775567649.models.AppressConstants;
import com.galvevio.ap1775567649.models.AppressScreenNode;
import com.galvevio.ap1775567649.services.AppressAuthService;
import com.galvevio.ap1775567649.services.AppressNetworkController;
import com.galvevio.ap1775567649.services.AppressNetworkService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import stubs.site.SiteStub;

/** Starts the site stand-in and MainActivity as a user opens the app, and plays the pages' part. */
public final class AppHarness implements AutoCloseable {

    public final SiteStub site;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    private AppHarness(SiteStub site) {
        this.site = site;
    }

    /** The site stand-in running, the root URL setting pointed at it; the app not yet started. */
    public static AppHarness site() throws Exception {
        AppHarness h = new AppHarness(SiteStub.start());
        AppHost.prepare(h.site.origin());
        return h;
    }

    /** The site, then the app started and its first screen loaded. */
    public static AppHarness started() throws Exception {
        AppHarness h = site();
        h.launch();
        h.awaitTabs();
        h.finishLoad(h.activeTab());
        return h;
    }

    public MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    public void awaitTabs() {
        await(() -> AppressAppController.router != null && !AppressAppController.router.tabScreens.isEmpty()
                && AppressAppController.router.activeTabNode != null
                && AppressAppController.router.activeTabNode.view.webView != null);
    }

    /** Runs the main looper until the condition holds (background threads talk to the site). */
    public static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting", System.currentTimeMillis() < deadline);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public AppressScreenNode activeTab() {
        return AppressAppController.router.activeTabNode;
    }

    public AppressScreenNode tab(int index) {
        return AppressAppController.router.tabScreens.get(index);
    }

    /** The URL the screen's WebView was last asked to load. */
    public static String loadedUrl(AppressScreenNode node) {
        return node.view.webView == null ? null : shadowOf(node.view.webView).getLastLoadedUrl();
    }

    /** What the page's WebView reports when its last requested URL has loaded. */
    public static void finishLoad(AppressScreenNode node) {
        AppHost.reportLoaded(node);
        idle();
    }

    /** Every script evaluated in a WebView so far. */
    public static List<String> scripts(WebView wv) {
        return ((ShadowRecordingWebView) Shadow.extract(wv)).scripts;
    }

    /** The JavaScript last evaluated in a WebView. */
    public static String evaluated(WebView wv) {
        return shadowOf(wv).getLastEvaluatedJavascript();
    }

    /** The bridge that a page in this WebView reaches as window.AppressNativeBridge. */
    public static AppressBridgeController.SlaveBridgeHandler bridge(WebView wv) {
        return (AppressBridgeController.SlaveBridgeHandler) shadowOf(wv).getJavascriptInterface(AppressConstants.NATIVE_BRIDGE_NAME);
    }

    /** A page's message to the native side, as its script posts it, then the main looper run. */
    public static void post(AppressScreenNode node, String json) {
        bridge(node.view.webView).postMessage(json);
        idle();
    }

    /** A main-frame navigation request as the WebView hands it to its client. */
    public static WebResourceRequest request(String url, boolean gesture) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }

    /** The top of the standalone stack, or null. */
    public static AppressScreenNode topScreen() {
        List<AppressScreenNode> stack = AppressAppController.router.activeScreenStack;
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /** A tap on bottom navigation item i. */
    public void tapTab(int i) {
        clickables(AppressAppController.router.bottomNavView).get(i).performClick();
        idle();
    }

    /** The views under root that take taps, in drawing order. */
    public static List<View> clickables(View root) {
        List<View> items = new ArrayList<>();
        clickables(root, items);
        return items;
    }

    private static void clickables(View v, List<View> out) {
        if (v.hasOnClickListeners()) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) clickables(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Whether the splash overlay is on the content view. */
    public boolean splashShowing() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return content.findViewWithTag("APPRESS_LOADING_VIEW") != null;
    }

    public void login(String user) {
        CookieManager.getInstance().setCookie(site.origin(), site.sessionCookie(user) + "; path=/");
    }

    @Override
    public void close() {
        if (controller != null) {
            try { controller.pause().stop().destroy(); } catch (Exception ignored) {}
        }
        site.stop();
        // The app's singletons outlive a test in Robolectric's sandbox: nothing of this run stays queued.
        AppressNetworkController.getInstance().invalidateAll("test end");
        // fresh auth state (and debounce) and connectivity tracking for the next run
        forget(AppressAuthService.class);
        forget(AppressNetworkService.class);
        AppressBridgeController.biometricOfferShown = false;
        CookieManager.getInstance().removeAllCookies(null);
        AppressAppController.router = null;
        AppressAppController.globalConfig = null;
    }

    private static void forget(Class<?> singleton) {
        try {
            java.lang.reflect.Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static View find(View root, Class<?> type) {
        return AppHost.find(root, type);
    }
}
