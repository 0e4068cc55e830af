package com.galvevio.ap1775567649.controllers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.CapacitorWebView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.galvevio.ap1775567649.R;
import com.galvevio.ap1775567649.integrations.translatepress.AppressTranslatepressController;
import com.galvevio.ap1775567649.models.AppressConstants;
import com.galvevio.ap1775567649.models.AppressI18n;
import com.galvevio.ap1775567649.models.AppressScreenNode;
import com.galvevio.ap1775567649.services.AppressAdsService;
import com.galvevio.ap1775567649.services.AppressAuthGateService;
import com.galvevio.ap1775567649.services.AppressCssVariableResolver;
import com.galvevio.ap1775567649.services.AppressFileChooserService;
import com.galvevio.ap1775567649.services.AppressNetworkService;
import com.galvevio.ap1775567649.services.AppressRemoteConfigService;
import com.galvevio.ap1775567649.services.AppressRootUrl;
import com.galvevio.ap1775567649.views.AppressLoadingOverlayView;
import com.galvevio.ap1775567649.views.AppressLoadingScreenView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Boots the app and joins its parts: bridges, splash, remote config, auth gate and the router
 * that builds the tabs, menus and screens. All state is static and shared by the whole process.
 */
public final class AppressAppController {

    private static final String PREFS_NAME = "AppressPrefs";
    private static final String BASE_BRIDGE_NAME = "AppressBaseBridge";
    private static final String PUSH_SYNCED_KEY = "appress_push_synced";
    /** The data key of a push notification that carries the page to open. */
    private static final String NOTIFICATION_URL_EXTRA = "url";

    public static AppressRoutingController router;
    public static JSONObject globalConfig;
    public static String appId;
    public static String domainUrl;
    public static String cachedAppCss;
    public static String userAgentSuffix = "AppressApp/Android";
    /** Preview builds show a customer's site; this build is never one. */
    public static boolean isPreviewMode = false;
    public static boolean isFirstScreenLoading = true;
    /** Runs once, when the first screen has loaded (the router hands its tab preloads over). */
    public static Runnable onFirstScreenReady;

    private static Activity sharedActivity;
    private static String pendingNotificationUrl;

    private AppressAppController() {}

    public static Activity getSharedActivity() {
        return sharedActivity;
    }

    /**
     * Called from MainActivity.onCreate, after Capacitor has built its WebView.
     */
    public static void initialize(Activity activity) {
        sharedActivity = activity;
        AppressStatusBarController.applyTransparent(activity);
        AppressNetworkService.getInstance().start(activity);
        AppressCssVariableResolver.getInstance().init(activity);
        if (activity instanceof ComponentActivity) {
            // Launchers have to be registered before the activity is started.
            AppressFileChooserService.getInstance().registerWith((ComponentActivity) activity);
            installBackHandler((ComponentActivity) activity);
        }
        AppressTranslatepressController.bootstrap();

        WebView capWebView = findCapWebView(contentView(activity));
        if (capWebView != null) {
            capWebView.addJavascriptInterface(new AppressBridgeController.MasterBridgeHandler(activity),
                    AppressConstants.MASTER_BRIDGE_NAME);
            capWebView.addJavascriptInterface(new AppressBridgeController.AppressBaseBridgeHandler(activity, globalConfig),
                    BASE_BRIDGE_NAME);
        }

        boot(activity);
        // A tap on a notification that starts the app arrives as the launch intent.
        handleNotificationIntent(activity.getIntent(), activity);
    }

    /**
     * Shows the splash, loads the config from the site and builds the layout from it. Runs again
     * for a retry and for every cold restart.
     */
    private static void boot(Activity activity) {
        if (activity == null || activity.isDestroyed()) return;
        ViewGroup content = contentView(activity);
        isFirstScreenLoading = true;
        onFirstScreenReady = null;
        AppressLoadingScreenView.show(activity, content, "", true, null);

        domainUrl = AppressRootUrl.get(activity);
        appId = activity.getString(R.string.appress_app_id);
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        AppressRemoteConfigService.fetchConfig(activity, domainUrl, appId, prefs,
                new AppressRemoteConfigService.ConfigCallback() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        applyConfig(activity, content, data);
                    }

                    @Override
                    public void onUpToDate(JSONObject data) {
                        if (data.length() > 0) applyConfig(activity, content, data);
                        else showBootError(activity, content);
                    }

                    @Override
                    public void onError(Exception e) {
                        // Offline or the site failing: the last config the site sent still works.
                        JSONObject cached = cachedConfig(prefs);
                        if (cached != null) applyConfig(activity, content, cached);
                        else showBootError(activity, content);
                    }
                });
    }

    private static JSONObject cachedConfig(SharedPreferences prefs) {
        try {
            JSONObject data = new JSONObject(prefs.getString("appress_config", "{}")).optJSONObject("data");
            return data != null && data.length() > 0 ? data : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static void showBootError(Activity activity, ViewGroup content) {
        String message = AppressRemoteConfigService.isNetworkAvailable(activity)
                ? AppressI18n.get("NETWORK_ERROR") : AppressI18n.get("NO_INTERNET");
        AppressLoadingScreenView.show(activity, content, message, false, () -> boot(activity));
    }

    private static void applyConfig(Activity activity, ViewGroup content, JSONObject config) {
        if (activity.isDestroyed()) return;
        // The active language picks its host (the root URL from now on) and its config variant.
        AppressTranslatepressController.applyVariantForActiveLanguage(activity, config);
        if (!AppressRootUrl.get(activity).equals(domainUrl)) {
            // The language lives on another host: its config comes from there.
            boot(activity);
            return;
        }
        globalConfig = config;
        cachedAppCss = config.optString("app_css", "");
        JSONObject splash = config.optJSONObject("splash");
        if (splash != null) {
            AppressLoadingScreenView.setOverrides(splash.optString("background_color", ""), splash.optString("logo_url", ""));
            AppressLoadingScreenView.setFooterText(activity, splash.optString("footer_text", ""));
        }
        AppressAdsService.getInstance().bootstrap(activity);

        AppressAuthGateService gate = AppressAuthGateService.shared;
        gate.uninstallObservers();
        router = new AppressRoutingController(activity);
        if (gate.isGateRequired(config) && !gate.isLoggedIn(config)) {
            // The app opens on the auth screen alone, and is built again once the user is in.
            globalConfig = authGateLayout(config);
            router.bootstrap(content, globalConfig);
            gate.installLoginObserver(config, () -> AppressColdRestartController.perform(activity, content, () -> boot(activity)));
        } else {
            router.bootstrap(content, config);
            // With the gate off nothing is observed, but the gate still needs the site's origin
            // to tell the login state (auth reports, biometric pairing, push sync).
            gate.installLogoutObserver(config, gate.isGateRequired(config)
                    ? () -> AppressColdRestartController.perform(activity, content, () -> boot(activity)) : null);
            String notificationUrl = pendingNotificationUrl;
            pendingNotificationUrl = null;
            if (notificationUrl != null) handleNotificationIntent(new Intent().putExtra(NOTIFICATION_URL_EXTRA, notificationUrl), activity);
        }
        syncFcmToken(activity);
    }

    /** The config with a single, nav-less tab on the auth screen and no menus. */
    private static JSONObject authGateLayout(JSONObject config) {
        try {
            JSONObject gated = new JSONObject(config.toString());
            JSONArray screens = gated.optJSONArray("app_screens");
            String authId = "";
            for (int i = 0; screens != null && i < screens.length(); i++) {
                JSONObject s = screens.optJSONObject(i);
                if (s != null && "auth".equals(s.optString("role"))) {
                    authId = s.optString("_id", "");
                    break;
                }
            }
            JSONObject tab = new JSONObject().put("type", "screen").put("screen_id", authId)
                    .put("url", AppressAuthGateService.shared.resolveAuthURL(config));
            gated.put("bottom_navigation", new JSONObject().put("enabled", false).put("items", new JSONArray().put(tab)));
            gated.remove("side_menu");
            gated.remove("right_menu");
            return gated;
        } catch (Exception e) {
            return config;
        }
    }

    /**
     * Back goes to the in-app browser, then an open menu, then the standalone stack, then the
     * front screen's history; with none of them the activity handles it.
     */
    private static void installBackHandler(ComponentActivity activity) {
        activity.getOnBackPressedDispatcher().addCallback(activity, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                AppressRoutingController r = router;
                if (r != null) {
                    if (r.handleInAppBrowserBackPressed()) return;
                    if (r.sideMenuView != null && r.sideMenuView.isOpen()) { r.closeSideMenu(); return; }
                    if (r.rightMenuView != null && r.rightMenuView.isOpen()) { r.closeRightMenu(); return; }
                    if (!r.activeScreenStack.isEmpty()) { r.popStandaloneScreen(); return; }
                    AppressScreenNode front = r.activeTabNode;
                    if (front != null && front.view.webView != null && front.view.webView.canGoBack()) {
                        front.view.webView.goBack();
                        return;
                    }
                }
                setEnabled(false);
                activity.getOnBackPressedDispatcher().onBackPressed();
                setEnabled(true);
            }
        });
    }

    private static ViewGroup contentView(Activity activity) {
        return (ViewGroup) activity.findViewById(android.R.id.content);
    }

    /** The Capacitor WebView under root (screens' own WebViews are not it), or null. */
    public static WebView findCapWebView(ViewGroup root) {
        if (root == null) return null;
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof CapacitorWebView) return (WebView) child;
            if (child instanceof ViewGroup) {
                WebView found = findCapWebView((ViewGroup) child);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static void notifyFirstScreenLoaded(Activity activity, ViewGroup rootContent) {
        notifyFirstScreenLoaded(activity, rootContent, null);
    }

    /**
     * The first loaded screen ends the splash; later calls do nothing.
     */
    public static void notifyFirstScreenLoaded(Activity activity, ViewGroup rootContent, WebView webView) {
        if (!isFirstScreenLoading) return;
        isFirstScreenLoading = false;
        AppressLoadingScreenView.fadeOutAndHide(rootContent, 300, null);
        // A cold restart's overlay stays until the rebuilt app shows its first screen.
        hideAuthTransitionOverlay();
        Runnable ready = onFirstScreenReady;
        onFirstScreenReady = null;
        if (ready != null) ready.run();
        if (webView != null && globalConfig != null) {
            AppressCssVariableResolver.getInstance().resolveAll(webView, globalConfig);
        }
    }

    public static void showAuthTransitionOverlay() {
        AppressColdRestartController.isOverlayPending = true;
        AppressLoadingOverlayView.show(sharedActivity);
    }

    public static void hideAuthTransitionOverlay() {
        AppressColdRestartController.isOverlayPending = false;
        AppressLoadingOverlayView.hide(sharedActivity);
    }

    /** The stored language is read again by the boot, which picks its host and config. */
    public static void coldRestartForLanguageChange() {
        Activity activity = sharedActivity;
        if (activity == null) return;
        AppressColdRestartController.perform(activity, contentView(activity), () -> boot(activity));
    }

    /**
     * Keeps the site told which push token this device has, for the user now logged in: asks for
     * the notification permission first (request 101, MainActivity calls back), then posts the
     * token once per token and user.
     */
    public static void syncFcmToken(Activity activity) {
        if (activity == null || activity.isDestroyed()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(activity,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.POST_NOTIFICATIONS}, 101);
            return;
        }
        final String origin = AppressBridgeController.resolveOriginForAjax();
        final String user = AppressAuthGateService.shared.currentUsername();
        final String cookie = origin.isEmpty() ? null : CookieManager.getInstance().getCookie(origin);
        final String id = appId;
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful() || task.getResult() == null || origin.isEmpty()) return;
            String token = task.getResult();
            SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String synced = token + "|" + (user == null ? "" : user);
            if (synced.equals(prefs.getString(PUSH_SYNCED_KEY, ""))) return;
            new Thread(() -> {
                if (postPushToken(origin, id, token, cookie)) prefs.edit().putString(PUSH_SYNCED_KEY, synced).apply();
            }).start();
        });
    }

    private static boolean postPushToken(String origin, String id, String token, String cookie) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(origin + "/?appress=1&action=push.register_token").openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("User-Agent", userAgentSuffix);
            if (cookie != null && !cookie.isEmpty()) conn.setRequestProperty("Cookie", cookie);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            byte[] body = ("app_id=" + URLEncoder.encode(String.valueOf(id), "UTF-8")
                    + "&platform=android&token=" + URLEncoder.encode(token, "UTF-8")).getBytes(StandardCharsets.UTF_8);
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            if (conn.getResponseCode() != 200) return false;
            try (InputStream in = conn.getInputStream()) {
                return new JSONObject(new String(readAll(in), StandardCharsets.UTF_8)).optBoolean("success", false);
            }
        } catch (Exception e) {
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int n;
        while ((n = in.read(chunk)) != -1) buf.write(chunk, 0, n);
        return buf.toByteArray();
    }

    /**
     * A tapped notification: its page opens in the app as a link would, and the pages learn that
     * the notification feed changed. Without a URL the tap has only brought the app forward.
     */
    public static void handleNotificationIntent(Intent intent, Activity activity) {
        String url = intent != null ? intent.getStringExtra(NOTIFICATION_URL_EXTRA) : null;
        if (url == null || url.isEmpty()) return;
        if (router == null) {
            // The launch intent: routed once the app is built.
            pendingNotificationUrl = url;
            return;
        }
        router.handleUrlRouting(url, null);
        AppressBridgeController.broadcastFromNative("notification:changed", null);
    }

    /** The previewed customer's host in preview mode, else null. */
    public static String previewCustomerHost() {
        return isPreviewMode ? AppressRootUrl.host(sharedActivity) : null;
    }

    /** Expires every cookie of a host, the web data store of one site. */
    public static void wipeDataStoreForHost(String host) {
        CookieManager cm = CookieManager.getInstance();
        String origin = "https://" + host;
        String cookies = cm.getCookie(origin);
        if (cookies == null) return;
        for (String pair : cookies.split(";")) {
            int eq = pair.indexOf('=');
            String name = (eq < 0 ? pair : pair.substring(0, eq)).trim();
            if (!name.isEmpty()) cm.setCookie(origin, name + "=; Max-Age=0; path=/");
        }
        cm.flush();
    }

    public static void showPreviewModeAlert(Activity activity, String feature) {
        if (activity == null || activity.isDestroyed()) return;
        new AlertDialog.Builder(activity)
                .setTitle(feature)
                .setMessage(feature + " is not available in preview mode.")
                .setPositiveButton(AppressI18n.get("ALERT_OK"), null)
                .show();
    }
}
