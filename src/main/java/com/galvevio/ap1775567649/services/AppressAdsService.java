/*
 * Keeps one shared instance that drives AdMob ads by running JavaScript in the activity's
 * Capacitor WebView. bootstrap stores the activity, reads the ads_* settings from
 * AppressAppController.globalConfig, installs a window.Appress.Ads controller and asks it to
 * preload the enabled ad types. maybeShowInterstitial counts calls and shows an interstitial only
 * once both a call count and a time gap are met. markBackgrounded records when the app left, and
 * maybeShowAppOpen uses that time to show at most one app-open ad per background. Every script
 * goes through evalMaster, which runs it on the UI thread.
 */
package com.galvevio.ap1775567649.services;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.galvevio.ap1775567649.controllers.AppressAppController;

import org.json.JSONObject;

/**
 * AdMob via Capacitor WebView JS bridge (no native AdMob SDK).
 *
 * - Preload interstitial + app-open via Capacitor.Plugins.AdMob
 * - Cadence controlled by AppressAppController.globalConfig (ads_* keys)
 */
public class AppressAdsService {

    private static final AppressAdsService INSTANCE = new AppressAdsService();

    /**
     * The installer returns early if window.Appress.Ads is already installed, so injecting it
     * again keeps the existing ready flags. Each show call prepares the next ad after the current
     * one finishes or fails. If no ad is ready, it prepares one first and shows it when
     * preparation succeeds. Plugin initialization is cached in one promise, and a failed
     * initialization is swallowed.
     */
    private static final String ADS_INSTALLER_JS =
        "(function(){"
        + "  if (window.Appress && window.Appress.Ads && window.Appress.Ads.__installed) return;"
        + "  window.Appress = window.Appress || {};"
        + "  var Ads = { __installed: true, _initPromise: null, _interstitialId: '', _appOpenId: '', _intReady: false, _aoReady: false };"
        + "  function plugin(){ return window.Capacitor && window.Capacitor.Plugins && window.Capacitor.Plugins.AdMob; }"
        + "  function ensureInit(){"
        + "    if (Ads._initPromise) return Ads._initPromise;"
        + "    var p = plugin(); if (!p) return Promise.reject(new Error('AdMob plugin missing'));"
        + "    Ads._initPromise = p.initialize({ initializeForTesting: false }).catch(function(){});"
        + "    return Ads._initPromise;"
        + "  }"
        + "  Ads.prepareInterstitial = function(adId){"
        + "    Ads._interstitialId = adId;"
        + "    var p = plugin(); if (!p) return;"
        + "    ensureInit().then(function(){"
        + "      p.prepareInterstitial({ adId: adId }).then(function(){ Ads._intReady = true; }).catch(function(){ Ads._intReady = false; });"
        + "    });"
        + "  };"
        + "  Ads.showInterstitial = function(){"
        + "    var p = plugin(); if (!p || !Ads._interstitialId) return;"
        + "    function doShow(){"
        + "      p.showInterstitial().catch(function(){}).then(function(){"
        + "        Ads._intReady = false;"
        + "        p.prepareInterstitial({ adId: Ads._interstitialId }).then(function(){ Ads._intReady = true; }).catch(function(){});"
        + "      });"
        + "    }"
        + "    if (Ads._intReady) { doShow(); }"
        + "    else { ensureInit().then(function(){ p.prepareInterstitial({ adId: Ads._interstitialId }).then(doShow).catch(function(){}); }); }"
        + "  };"
        + "  Ads.prepareAppOpen = function(adId){"
        + "    Ads._appOpenId = adId;"
        + "    var p = plugin(); if (!p) return;"
        + "    ensureInit().then(function(){"
        + "      p.prepareAppOpenAd && p.prepareAppOpenAd({ adId: adId }).then(function(){ Ads._aoReady = true; }).catch(function(){ Ads._aoReady = false; });"
        + "    });"
        + "  };"
        + "  Ads.showAppOpen = function(){"
        + "    var p = plugin(); if (!p || !Ads._appOpenId || !p.showAppOpenAd) return;"
        + "    function doShow(){"
        + "      p.showAppOpenAd().catch(function(){}).then(function(){"
        + "        Ads._aoReady = false;"
        + "        p.prepareAppOpenAd && p.prepareAppOpenAd({ adId: Ads._appOpenId }).then(function(){ Ads._aoReady = true; }).catch(function(){});"
        + "      });"
        + "    }"
        + "    if (Ads._aoReady) { doShow(); }"
        + "    else { ensureInit().then(function(){ p.prepareAppOpenAd && p.prepareAppOpenAd({ adId: Ads._appOpenId }).then(doShow).catch(function(){}); }); }"
        + "  };"
        + "  window.Appress.Ads = Ads;"
        + "})();";

    private Activity activity;

    private boolean isEnabled = false;

    private boolean interstitialEnabled = false;
    private String interstitialUnitId = "";
    /**
     * These defaults apply until bootstrap reads the config: four calls and 90 seconds between
     * interstitials, and 240 seconds for app-open ads.
     */
    private int interstitialMinPushes = 4;
    private long interstitialMinSecondsMs = 90 * 1000;

    private boolean appOpenEnabled = false;
    private String appOpenUnitId = "";
    private long appOpenCooldownMs = 240 * 1000;

    private int navPushCounter = 0;
    /**
     * Zero means no interstitial has been shown yet, so the time check passes at once and only the
     * call count gates the first one.
     */
    private long lastInterstitialShownAtMs = 0;

    /**
     * Zero means there is no pending background. maybeShowAppOpen resets it to zero after each
     * show.
     */
    private long lastBackgroundedAtMs = 0;
    private long lastAppOpenShownAtMs = 0;

    private boolean didInjectRuntimeScript = false;

    public static AppressAdsService getInstance() {
        return INSTANCE;
    }

    /**
     * Config is re-read on every call. If globalConfig is null, earlier settings stay and nothing
     * is injected, but the activity is still replaced. A new activity has a new Capacitor WebView,
     * which needs the installer again.
     */
    public void bootstrap(Activity activity) {
        if (this.activity != activity) didInjectRuntimeScript = false;
        this.activity = activity;

        JSONObject g = AppressAppController.globalConfig;
        if (g == null) return;

        isEnabled = g.optBoolean("ads_enabled", false);

        interstitialEnabled = g.optBoolean("ads_interstitial_enabled", false);
        interstitialUnitId = g.optString("ads_interstitial_unit_id_android", "").trim();
        // The minimum call count is clamped to at least 1. The seconds values are not clamped, so
        // a zero or negative value makes that time check always pass.
        interstitialMinPushes = Math.max(1, g.optInt("ads_interstitial_min_pushes", 4));
        interstitialMinSecondsMs = g.optLong("ads_interstitial_min_seconds", 90) * 1000;

        appOpenEnabled = g.optBoolean("ads_app_open_enabled", false);
        appOpenUnitId = g.optString("ads_app_open_unit_id_android", "").trim();
        appOpenCooldownMs = g.optLong("ads_app_open_cooldown_secs", 240) * 1000;

        // Settings are updated even when ads are disabled, but nothing is injected or preloaded in
        // that case.
        if (!isEnabled) return;

        // Inject JS controller and preload ads.
        installJsControllerIfNeeded();
        // The preloads go through evalMaster after the installer, so they reach the page after it.
        preloadInterstitialIfNeeded();
        preloadAppOpenIfNeeded();
    }

    public void maybeShowInterstitial() {
        if (!isEnabled || !interstitialEnabled || interstitialUnitId.isEmpty()) return;

        // Every call that passes the guards counts, including calls that end without showing an
        // ad.
        navPushCounter += 1;
        long nowMs = System.currentTimeMillis();

        // Example with the defaults: the fourth call shows an ad if at least 90 seconds have
        // passed since the last one. If only 60 seconds have passed, the counter keeps rising, and
        // the first later call at 90 seconds or more shows it.
        boolean pushesOk = navPushCounter >= interstitialMinPushes;
        boolean secondsOk = (nowMs - lastInterstitialShownAtMs) >= interstitialMinSecondsMs;
        if (!pushesOk || !secondsOk) return;

        // The counter and timestamp reset before the JS call, whether or not the page has an ad
        // ready.
        navPushCounter = 0;
        lastInterstitialShownAtMs = nowMs;

        evalMaster("window.Appress && window.Appress.Ads && window.Appress.Ads.showInterstitial && window.Appress.Ads.showInterstitial();");
    }

    public void markBackgrounded() {
        lastBackgroundedAtMs = System.currentTimeMillis();
    }

    public void maybeShowAppOpen() {
        if (!isEnabled || !appOpenEnabled || appOpenUnitId.isEmpty()) return;
        // With no background recorded, for example on a first launch, no app-open ad is shown.
        if (lastBackgroundedAtMs <= 0) return;

        long nowMs = System.currentTimeMillis();
        // The cooldown measures time spent away. With 240 seconds, returning after 3 minutes shows
        // nothing and keeps the timestamp, so a later call still measures from the same
        // background.
        if ((nowMs - lastBackgroundedAtMs) < appOpenCooldownMs) return;

        // one shot per background; wait for next background to show again
        lastBackgroundedAtMs = 0;
        lastAppOpenShownAtMs = nowMs;

        evalMaster("window.Appress && window.Appress.Ads && window.Appress.Ads.showAppOpen && window.Appress.Ads.showAppOpen();");
    }

    private void installJsControllerIfNeeded() {
        if (didInjectRuntimeScript) return;
        // The flag is set before evaluation, so the installer is sent once per activity. evalMaster
        // clears it again if no WebView was found.
        didInjectRuntimeScript = true;
        evalMaster(ADS_INSTALLER_JS);
    }

    private void preloadInterstitialIfNeeded() {
        if (!interstitialEnabled || interstitialUnitId.isEmpty()) return;
        evalMaster("window.Appress && window.Appress.Ads && window.Appress.Ads.prepareInterstitial && window.Appress.Ads.prepareInterstitial("
            + jsString(interstitialUnitId) + ");");
    }

    private void preloadAppOpenIfNeeded() {
        if (!appOpenEnabled || appOpenUnitId.isEmpty()) return;
        evalMaster("window.Appress && window.Appress.Ads && window.Appress.Ads.prepareAppOpen && window.Appress.Ads.prepareAppOpen("
            + jsString(appOpenUnitId) + ");");
    }

    private void evalMaster(String js) {
        // If the activity is missing, finishing or destroyed, the script is dropped without
        // notice.
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) return;
        activity.runOnUiThread(() -> {
            // The WebView is looked up on the UI thread each time a script runs, not cached.
            WebView root = AppressAppController.findCapWebView(
                (ViewGroup) activity.findViewById(android.R.id.content)
            );
            // Nothing runs if no Capacitor WebView is found under the content view; the installer
            // is then sent again by the next bootstrap.
            if (root != null) {
                root.evaluateJavascript(js, null);
            } else if (ADS_INSTALLER_JS.equals(js)) {
                didInjectRuntimeScript = false;
            }
        });
    }

    /**
     * Escapes backslashes, then single quotes, so ab'c becomes 'ab\'c' and a unit ID is passed as
     * one JS string literal.
     */
    private static String jsString(String s) {
        return "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }
}
