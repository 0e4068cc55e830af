package com.galvevio.ap1775567649.services;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebStorage;

import androidx.fragment.app.FragmentActivity;

import com.galvevio.ap1775567649.controllers.AppressAppController;
import com.galvevio.ap1775567649.controllers.AppressBridgeController;
import com.galvevio.ap1775567649.integrations.translatepress.AppressTranslatepressController;
import com.galvevio.ap1775567649.models.AppressScreenNode;

public class AppressAuthService {
    public String lastAuthState = null;
    private static AppressAuthService instance;
    private long lastCascadeMs = 0;
    private static final long CASCADE_DEBOUNCE_MS = 3000;

    private AppressAuthService() {}

    /** Derive the login state from the origin's cookies and report it. */
    public void reportFromCookies(String origin) {
        if (origin == null || origin.isEmpty()) return;
        String cookie = CookieManager.getInstance().getCookie(origin);
        // This matches a wordpress_logged_in_ cookie with a non-empty name suffix, either at the
        // start or after ';'. "(?s)" lets the pattern span newlines, and the value may be empty.
        String state = cookie != null && cookie.matches("(?s).*(^|;\\s*)wordpress_logged_in_[^=;\\s]+=.*") ? "1" : "0";
        AppressAuthGateService.shared.forceReevaluate();
        handleAuthReport(state);
    }

    /**
     * Only instance creation is synchronized. handleAuthReport and its fields have no locking.
     */
    public static synchronized AppressAuthService getInstance() {
        if (instance == null) {
            instance = new AppressAuthService();
        }
        return instance;
    }

    public void handleAuthReport(String newState) {
        long now = System.currentTimeMillis();
        boolean wouldTransition = lastAuthState != null && !lastAuthState.equals(newState);
        // Both flags use lastAuthState before it is updated at the end. A transition reported
        // inside the 3000ms window does not cascade and is not adopted: after a cascade at t=0, an
        // opposite report at t=2000 leaves lastAuthState as it is, so a later report still cascades.
        boolean inDebounce = (now - lastCascadeMs) < CASCADE_DEBOUNCE_MS;

        // First report of the session while logged in: run the biometric offer flow.
        if (lastAuthState == null && "1".equals(newState)
                && AppressAppController.router != null
                && AppressAppController.router.activeTabNode != null) {
            if (AppressAuthGateService.shared.isLoggedIn()) {
                Activity act =
                    AppressAppController.router.activeTabNode.view.getActivity();
                if (act != null) {
                    new Handler(Looper.getMainLooper())
                        .post(() -> AppressBridgeController.performBiometricOfferFlow(act));
                }
            }
        }

        // The first report never cascades. The baseline comes from the cookie jar, not from
        // newState.
        if (lastAuthState == null) {
            // First observation: adopt the cookie-derived state as the baseline.
            lastAuthState = AppressAuthGateService.shared.isLoggedIn() ? "1" : "0";
            return;
        }
        if (wouldTransition && !inDebounce) {
            // Ignore reports that disagree with the cookie jar.
            String serverLoggedIn = AppressAuthGateService.shared.isLoggedIn() ? "1" : "0";
            // Returns without adopting newState, so the old state stays the baseline.
            if (!serverLoggedIn.equals(newState)) return;

            String prev = lastAuthState;
            boolean observed0to1 = "0".equals(prev) && "1".equals(newState);
            boolean observed1to0 = "1".equals(prev) && "0".equals(newState);
            boolean hasLogoutObserver = observed1to0
                && AppressAuthGateService.shared.hasLogoutObserver();
            boolean hasLoginObserver = observed0to1
                && AppressAuthGateService.shared.hasLoginObserver();

            // Outside preview mode, an installed gate observer owns the transition.
            boolean skipForObserver = !AppressAppController.isPreviewMode
                && (hasLogoutObserver || hasLoginObserver);
            if (skipForObserver) {
                lastAuthState = newState;
                return;
            }

            // The debounce starts here, even if the posted task later finds router null.
            lastCascadeMs = now;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (AppressAppController.router == null) return;

                // Cover the screens with the transition overlay while they reload.
                AppressAppController.showAuthTransitionOverlay();
                AppressPrefetchCache.getInstance().clear();

                // The task uses the captured prev because lastAuthState is overwritten before it
                // runs.
                if ("1".equals(prev) && "0".equals(newState)) {
                    // Logout: wipe session state before the reload.
                    if (AppressAppController.isPreviewMode) {
                        // Preview mode only wipes the preview host's data store.
                        String previewHost = AppressAppController.previewCustomerHost();
                        if (previewHost != null && !previewHost.isEmpty()) {
                            AppressAppController.wipeDataStoreForHost(previewHost);
                        }
                    } else {
                        CookieManager cm = CookieManager.getInstance();
                        // With a null callback, removal completes asynchronously, and flush
                        // persists the cookie store.
                        cm.removeAllCookies(null);
                        cm.flush();
                        try {
                            WebStorage.getInstance().deleteAllData();
                        } catch (Exception ignored) {
                        }
                        // Re-arm the biometric offer for the next login.
                        AppressBridgeController.biometricOfferShown = false;
                    }
                }

                Runnable reload = () -> {
                    AppressAppController.router.forceReloadAllScreensForAuthChange();
                    // Re-sync the FCM token for the new auth state.
                    if (AppressAppController.router.activeTabNode != null) {
                        FragmentActivity tabActivity = AppressAppController.router.activeTabNode.view.getActivity();
                        if (tabActivity != null) {
                            AppressAppController.syncFcmToken(tabActivity);
                        }
                    }
                    refreshIndicators();
                };

                // On login, TranslatePress handles the transition before the reload runs.
                if ("0".equals(prev) && "1".equals(newState)) {
                    // On login, the reload is handed to TranslatePress instead of running here.
                    AppressTranslatepressController.handleLoginTransition(reload);
                } else {
                    reload.run();
                }

                // This offer runs when handleLoginTransition returns, which need not be after the
                // reload.
                if ("1".equals(newState)
                        && AppressAppController.router != null
                        && AppressAppController.router.activeTabNode != null
                        && !AppressAppController.isPreviewMode) {
                    FragmentActivity offerActivity =
                        AppressAppController.router.activeTabNode.view.getActivity();
                    if (offerActivity != null) {
                        AppressBridgeController.performBiometricOfferFlow(offerActivity);
                    }
                }
            });
        }
        if (!(wouldTransition && inDebounce)) lastAuthState = newState;
    }

    /** Ask the first tab's page to refresh its cart, message and notification indicators. */
    private void refreshIndicators() {
        if (AppressAppController.router == null) return;
        if (AppressAppController.router.tabScreens == null
                || AppressAppController.router.tabScreens.isEmpty()) return;
        AppressScreenNode firstTab = AppressAppController.router.tabScreens.get(0);
        // Only the first tab's page is refreshed.
        if (firstTab.view == null || firstTab.view.webView == null) return;

        // The guard makes this a no-op on pages without Appress.indicator.refresh.
        firstTab.view.webView.evaluateJavascript(
            "if(window.Appress&&window.Appress.indicator&&window.Appress.indicator.refresh){Appress.indicator.refresh('cart');Appress.indicator.refresh('message');Appress.indicator.refresh('notification');}",
            null);
    }
}
