package com.galvevio.ap1775567649.services;

import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import com.galvevio.ap1775567649.controllers.AppressAppController;

import java.net.URL;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Auth gate: resolves the auth screen URL from the config's app_screens (role == 'auth')
 * and watches the wordpress_logged_in_ cookie to report login and logout transitions.
 */
public final class AppressAuthGateService {

    /**
     * One shared instance holds all observer and polling state. Every delayed task runs on the
     * main looper.
     */
    public static final AppressAuthGateService shared = new AppressAuthGateService();

    private AppressAuthGateService() {}

    /** Callback - login observed; fired once, then the observer is cleared. */
    public interface LoginCallback {
        void onLoggedIn();
    }

    /** Callback - logout observed; retained until uninstalled. */
    public interface LogoutCallback {
        void onLoggedOut();
    }

    /** The server origin derived from the app domain URL (scheme + host). */
    private String serverOrigin;

    // Login-once mode state (consumed once fired).
    private LoginCallback loginOnce;
    // Logout-persistent mode state (retained until uninstalled).
    private LogoutCallback logoutPersistent;

    private boolean lastKnownLoggedIn;

    // Burst polling state.
    private Handler pollHandler;
    private Runnable pollRunnable;
    private int pollBurstTicksRemaining = 0;

    // Set while a logout is waiting for confirmation, so only one confirmation is scheduled.
    private boolean logoutConfirmationPending = false;

    // -----------------------------------------------------------------------
    // Gate-required predicate.

    /**
     * True when the config enables require_auth_to_open and app_screens
     * contains a screen with role == 'auth'.
     */
    public boolean isGateRequired(JSONObject config) {
        if (config == null) return false;
        if (!AppressConfigService.parseBool(config, "require_auth_to_open", false)) return false;
        // An auth screen with an empty url counts as no auth screen, so the gate stays off even
        // when require_auth_to_open is true.
        return !resolveAuthURL(config).isEmpty();
    }

    // -----------------------------------------------------------------------
    // Auth URL resolver - reads app_screens[].role=='auth'.

    /**
     * Resolve the auth URL from the config's app_screens array.
     * Finds the screen with role == "auth" and returns its url.
     * Returns an empty string when unresolvable.
     */
    public String resolveAuthURL(JSONObject config) {
        if (config == null) return "";
        JSONArray appScreens = config.optJSONArray("app_screens");
        if (appScreens == null) return "";
        for (int i = 0; i < appScreens.length(); i++) {
            JSONObject s = appScreens.optJSONObject(i);
            if (s == null) continue;
            String role = s.optString("role", "");
            if ("auth".equals(role)) {
                // Only the first screen with role 'auth' is used. Later ones are ignored.
                return s.optString("url", "");
            }
        }
        return "";
    }

    // -----------------------------------------------------------------------
    // Server origin helper - derives scheme://host from AppressAppController.domainUrl.

    /**
     * Derive the server origin (scheme + host, no path) from the runtime domain URL.
     * @param config Unused; the domain is carried by AppressAppController at runtime.
     */
    public String resolveServerOrigin(JSONObject config) {
        String domain = AppressAppController.domainUrl;
        if (domain == null || domain.isEmpty()) return "";
        try {
            URL url = new URL(domain);
            // Path, query and port are dropped, so a domain with an explicit port gives an origin
            // without that port.
            return url.getProtocol() + "://" + url.getHost();
        } catch (Exception e) {
            return "";
        }
    }

    // -----------------------------------------------------------------------
    // Login detection via CookieManager.

    /**
     * True when the effective origin has a wordpress_logged_in_ cookie.
     * Uses the preview customer host in preview mode, else the saved server origin.
     */
    public boolean isLoggedIn() {
        String origin = effectiveOrigin();
        if (origin.isEmpty()) return false;
        CookieManager cm = CookieManager.getInstance();
        String cookieString = cm.getCookie(origin);
        // This is a plain substring test on the whole cookie header, not a parse of cookie names.
        return cookieString != null && cookieString.contains("wordpress_logged_in_");
    }

    /**
     * True when the server for the given config has a wordpress_logged_in_ cookie.
     * Uses the preview customer host in preview mode, else the origin resolved from the config.
     */
    public boolean isLoggedIn(JSONObject config) {
        String origin = previewOriginIfActive();
        if (origin.isEmpty()) origin = resolveServerOrigin(config);
        if (origin.isEmpty()) return false;
        CookieManager cm = CookieManager.getInstance();
        String cookieString = cm.getCookie(origin);
        return cookieString != null && cookieString.contains("wordpress_logged_in_");
    }

    /** Resolve the preview customer host to an origin string, or "" when not in preview mode. */
    private String previewOriginIfActive() {
        String previewHost = AppressAppController.previewCustomerHost();
        if (previewHost == null || previewHost.isEmpty()) return "";
        // The preview origin is always https, whatever scheme the preview host uses.
        return "https://" + previewHost;
    }

    /**
     * The effective origin to use for cookie checks:
     * the customer host when in preview mode, else the saved server origin.
     */
    private String effectiveOrigin() {
        String previewOrigin = previewOriginIfActive();
        if (!previewOrigin.isEmpty()) return previewOrigin;
        return serverOrigin != null ? serverOrigin : "";
    }

    /** The current logged-in WordPress username, parsed from the log-in cookie. Returns null if not logged in. */
    public String currentUsername() {
        // This reads the saved server origin, not the preview origin, so in preview mode it looks
        // at the server's cookies.
        if (serverOrigin == null || serverOrigin.isEmpty()) return null;
        String cookieString = CookieManager.getInstance().getCookie(serverOrigin);
        return parseLoggedInUsername(cookieString);
    }

    /**
     * Parse the wordpress_logged_in_<hash> value from a semicolon-separated cookie string and return
     * the segment before the first '|'.
     * Format: "wordpress_logged_in_<hash>=<user>%7C<expiry>%7C<hash>" (URL-encoded)
     */
    private static String parseLoggedInUsername(String cookieString) {
        if (cookieString == null) return null;
        String[] parts = cookieString.split(";");
        for (String raw : parts) {
            String pair = raw.trim();
            if (!pair.startsWith("wordpress_logged_in_")) continue;
            int eq = pair.indexOf('=');
            // A cookie with no '=' or an empty value is skipped, and the next one is tried.
            if (eq < 0 || eq == pair.length() - 1) continue;
            String value = pair.substring(eq + 1);
            // URL-decode the value (%7C -> |, etc.)
            try {
                value = URLDecoder.decode(value, "UTF-8");
            } catch (Exception ignored) {}
            int bar = value.indexOf('|');
            // For "user1%7C1700000000%7Cabc" this decodes to "user1|1700000000|abc" and returns
            // "user1". If there is no '|', or the value starts with '|', the whole value is
            // returned.
            return bar > 0 ? value.substring(0, bar) : value;
        }
        return null;
    }

    // -----------------------------------------------------------------------
    // Login-once observer.

    /** Install a login-once observer that fires the callback when the login cookie appears, then clears itself. */
    public void installLoginObserver(JSONObject config, LoginCallback onLoggedIn) {
        // Both install methods overwrite the shared serverOrigin and the lastKnownLoggedIn
        // baseline.
        serverOrigin = resolveServerOrigin(config);
        loginOnce = onLoggedIn;
        // The baseline is the current state, so a user who is already logged in does not fire the
        // login callback. It fires only after a logged-out reading is seen and then the cookie
        // appears.
        lastKnownLoggedIn = isLoggedIn();
        // Kick a poll burst now and repeat every 8s while the login observer is installed.
        scheduleContinuousLoginPoll();
    }

    /** While a login observer is installed, kick a poll burst and reschedule itself after 8 seconds. */
    private void scheduleContinuousLoginPoll() {
        if (loginOnce == null) return;
        kickPollBurst();
        if (pollHandler == null) pollHandler = new Handler(Looper.getMainLooper());
        // This 8000ms chain is separate from pollRunnable, so uninstallObservers does not remove
        // it. It ends on its own at the next run once loginOnce is null.
        pollHandler.postDelayed(this::scheduleContinuousLoginPoll, 8000);
    }

    /** Install a persistent logout observer that fires the callback when a logout is confirmed. */
    public void installLogoutObserver(JSONObject config, LogoutCallback onLoggedOut) {
        serverOrigin = resolveServerOrigin(config);
        logoutPersistent = onLoggedOut;
        lastKnownLoggedIn = isLoggedIn();
    }

    /** Evaluate immediately and start a poll burst. */
    public void forceReevaluate() {
        evaluateAndDispatch();
        kickPollBurst();
    }

    /** Stop observers. */
    public void uninstallObservers() {
        loginOnce = null;
        logoutPersistent = null;
        // Zeroing the counter lets the next kick start a fresh chain instead of only refilling a
        // dead one.
        pollBurstTicksRemaining = 0;
        logoutConfirmationPending = false;
        if (pollHandler != null && pollRunnable != null) {
            pollHandler.removeCallbacks(pollRunnable);
        }
        pollRunnable = null;
    }

    /** True when a logout observer is installed. */
    public boolean hasLogoutObserver() {
        return logoutPersistent != null;
    }

    /** True when a login-once observer is installed. */
    public boolean hasLoginObserver() {
        return loginOnce != null;
    }

    // -----------------------------------------------------------------------
    // Internal state-change dispatch.

    private void evaluateAndDispatch() {
        boolean nowLoggedIn = isLoggedIn();
        // lastKnownLoggedIn becomes false only after a logout is confirmed. Until then, every tick
        // that sees no cookie reaches the logout branch, and logoutConfirmationPending keeps it to
        // one scheduled check.
        if (nowLoggedIn == lastKnownLoggedIn) return;

        if (nowLoggedIn) {
            lastKnownLoggedIn = true;
            // Fire login callback once then clear itself.
            LoginCallback cb = loginOnce;
            // The observer is cleared before the callback runs, so a callback that installs a new
            // login observer keeps it.
            loginOnce = null;
            if (cb != null) cb.onLoggedIn();
        } else {
            // Don't dispatch logout immediately - the cookie can read as missing
            // transiently. Re-check after 600ms and only honor the logout if the
            // cookie is still gone.
            if (logoutConfirmationPending) return;
            logoutConfirmationPending = true;
            if (pollHandler == null) pollHandler = new Handler(Looper.getMainLooper());
            pollHandler.postDelayed(() -> {
                logoutConfirmationPending = false;
                // Re-check: if cookies came back, abort.
                if (isLoggedIn()) return;
                lastKnownLoggedIn = false;
                LogoutCallback cb = logoutPersistent;
                if (cb != null) cb.onLoggedOut();
            }, 600);
        }
    }

    // -----------------------------------------------------------------------
    // Burst polling (fires 5 checks x1.5s after each explicit kick).
    // Self-terminates when both observers are null.

    private void kickPollBurst() {
        if (loginOnce == null && logoutPersistent == null) return;
        // A kick during a running burst only refills the counter. Posting again would start a
        // second chain of pollRunnable and double the checks.
        boolean wasIdle = (pollBurstTicksRemaining == 0);
        // Five ticks 1500ms apart check the state at 1.5s, 3s, 4.5s, 6s and 7.5s after an idle
        // kick.
        pollBurstTicksRemaining = 5;
        if (!wasIdle) return;
        if (pollHandler == null) pollHandler = new Handler(Looper.getMainLooper());
        if (pollRunnable == null) {
            pollRunnable = new Runnable() {
                @Override public void run() {
                    if (loginOnce == null && logoutPersistent == null) {
                        pollBurstTicksRemaining = 0;
                        return;
                    }
                    // The counter drops before the check, so the fifth tick checks and then stops
                    // rescheduling.
                    pollBurstTicksRemaining--;
                    evaluateAndDispatch();
                    if (pollBurstTicksRemaining > 0 && pollHandler != null) {
                        pollHandler.postDelayed(this, 1500);
                    }
                }
            };
        }
        pollHandler.postDelayed(pollRunnable, 1500);
    }
}
