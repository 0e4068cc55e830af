package com.galvevio.ap1775567649.controllers;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.galvevio.ap1775567649.services.AppressPrefetchCache;

/**
 * Shared cold-restart entry point for flows that reset the native UI.
 *
 * <p>Order of operations:</p>
 * <ol>
 *   <li>Preview-mode / state guards — preview builds skip the restart
 *       unless explicitly allowed.</li>
 *   <li>Show the auth transition overlay.</li>
 *   <li>Re-sync the FCM device token.</li>
 *   <li>Drop the prefetch cache.</li>
 *   <li>(Optional) wipe cookies + WebStorage + HTTP cache.</li>
 *   <li>Tear down the router, null out the static router reference and
 *       hand off to {@link Rebuild}.</li>
 * </ol>
 */
public final class AppressColdRestartController {

    public interface Rebuild {
        void run();
    }

    /** Whether the auth transition overlay is pending. */
    public static boolean isOverlayPending = false;

    private AppressColdRestartController() {}

    /**
     * Defaults: no web-data wipe, and the restart is allowed in preview mode.
     */
    public static void perform(Activity activity, ViewGroup rootLayout, Rebuild rebuild) {
        perform(activity, rootLayout, false, true, rebuild);
    }

    public static void perform(
            Activity activity,
            ViewGroup rootLayout,
            boolean wipeWebData,
            Rebuild rebuild
    ) {
        // Unlike the two-argument form, this one defaults to blocking the restart in preview mode.
        perform(activity, rootLayout, wipeWebData, false, rebuild);
    }

    public static void perform(
            Activity activity,
            ViewGroup rootLayout,
            boolean wipeWebData,
            boolean allowInPreview,
            Rebuild rebuild
    ) {
        // Every guard returns silently: no overlay is shown and rebuild is never called.
        if ((AppressAppController.isPreviewMode && !allowInPreview)
                || activity == null
                || activity.isDestroyed()
                || rebuild == null) {
            return;
        }

        // All steps touch views or WebView state, so the whole sequence runs on the main thread.
        Runnable runOnMain = () -> {
            // Cover the old tabs right away.
            AppressAppController.showAuthTransitionOverlay();

            // 1. Reconcile the FCM token.
            AppressAppController.syncFcmToken(activity);

            // 2. Drop the prefetch cache so nothing from the previous
            //    session is served.
            AppressPrefetchCache.getInstance().clear();

            // 3. Wipe cookies + WebStorage + HTTP cache when requested.
            if (wipeWebData) {
                CookieManager cookieManager = CookieManager.getInstance();
                // Removal with a null callback is asynchronous; flush writes the cookie store to
                // disk.
                cookieManager.removeAllCookies(null);
                cookieManager.flush();
                // Each wipe step swallows its own exception so one failure does not stop the
                // restart.
                try {
                    WebStorage.getInstance().deleteAllData();
                } catch (Exception ignored) {}
                try {
                    // The WebView HTTP cache is shared across the app, so a throwaway instance can
                    // clear it and is destroyed at once.
                    WebView cleaner = new WebView(activity);
                    cleaner.clearCache(true);
                    cleaner.destroy();
                } catch (Exception ignored) {}
            }

            // 4. Tear down the router and clear the static reference so
            //    the rebuild starts clean.
            new Handler(Looper.getMainLooper()).post(() -> {
                // Runs on a later main-loop pass, after the overlay and wipes above have been
                // applied.
                if (AppressAppController.router != null) {
                    AppressAppController.router.teardownAppLayout();
                }
                // Cleared before rebuild, so until the rebuild sets a new router, code that checks
                // router for null does nothing.
                AppressAppController.router = null;
                rebuild.run();
            });
        };

        // On the main thread the steps run synchronously; from any other thread they are posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runOnMain.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runOnMain);
        }
    }
}
