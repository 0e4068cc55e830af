/*
 * Produces JavaScript source strings that are evaluated inside Android WebViews so page scripts
 * and the native app can exchange messages, and injects two bundles of them on the main thread.
 * Each public builder returns a self-contained snippet ending in a semicolon, so snippets can be
 * joined into one script without separators. Most messages are JSON strings with a type field
 * posted to window.AppressNativeBridge, and a few snippets can use AppressMasterBridge instead.
 * injectMasterHook joins eight snippets for content WebViews and injectMenuHook joins four for
 * menu WebViews, while appCssJS, pagePaintedJS, authNudgeJS and nestedScrollGuardJS are included
 * in neither bundle. Snippets share state through window.Appress, where the click interceptor
 * reads the prefetch API that prefetchOnVisibleJS publishes.
 */
package com.galvevio.ap1775567649.services;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import com.galvevio.ap1775567649.controllers.AppressAppController;
import com.galvevio.ap1775567649.controllers.AppressBridgeController;

import java.io.UnsupportedEncodingException;

/**
 * Has only static members and no fields, so callers need no instance. Every call rebuilds its
 * snippet as a new string, which means inputs such as the app id and the preview flag are read at
 * the moment of the call and never cached between injections.
 */
public class AppressSlaveJSService {

    /**
     * Forces the page to keep exactly one viewport meta tag with zoom disabled. lock() creates the
     * tag under head, or under the root element when head is missing, if none exists. Otherwise it
     * rewrites the first tag's content only when it differs and deletes every later tag. A page
     * that ships a first tag with a different width and a second tag therefore ends with the first
     * tag carrying the fixed value and the second removed. lock() runs at once, again on
     * DOMContentLoaded, and again whenever the head observer reports a viewport tag being added or
     * its content or name attribute changing.
     */
    public static String viewportLockJS() {
        // Comparing content before setAttribute keeps the observer from looping: the rewrite
        // itself triggers an attribute mutation, lock() runs again, finds the value already equal
        // and writes nothing. Removing surplus tags produces only removedNodes, which the observer
        // never inspects, so deletions cause no extra pass. The observer is attached to
        // document.head as soon as head exists, or deferred to DOMContentLoaded otherwise. If
        // MutationObserver is missing or throws while being set up, the error is swallowed and the
        // immediate and DOMContentLoaded locks still apply.
        return "(function(){" +
                "  var CONTENT='width=device-width, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=no';" +
                "  function lock(){" +
                "    var head=document.head||document.documentElement; if(!head) return;" +
                "    var metas=document.querySelectorAll('meta[name=\"viewport\"]');" +
                "    if(metas.length===0){" +
                "      var m=document.createElement('meta'); m.name='viewport'; m.content=CONTENT; head.appendChild(m); return;" +
                "    }" +
                "    if(metas[0].getAttribute('content')!==CONTENT) metas[0].setAttribute('content',CONTENT);" +
                "    for(var i=1;i<metas.length;i++){ metas[i].parentNode&&metas[i].parentNode.removeChild(metas[i]); }" +
                "  }" +
                "  lock();" +
                "  var again=function(){ try{ lock(); }catch(_){} };" +
                "  document.addEventListener('DOMContentLoaded', again);" +
                "  try {" +
                "    var mo=new MutationObserver(function(muts){" +
                "      for(var i=0;i<muts.length;i++){" +
                "        var m=muts[i];" +
                "        if(m.type==='attributes'&&m.target&&m.target.tagName==='META'&&m.target.getAttribute('name')==='viewport'){ again(); return; }" +
                "        if(m.type==='childList'){" +
                "          for(var j=0;j<m.addedNodes.length;j++){" +
                "            var n=m.addedNodes[j];" +
                "            if(n&&n.tagName==='META'&&n.getAttribute&&n.getAttribute('name')==='viewport'){ again(); return; }" +
                "          }" +
                "        }" +
                "      }" +
                "    });" +
                "    var watch=function(){ if(document.head) mo.observe(document.head,{childList:true,subtree:true,attributes:true,attributeFilter:['content','name']}); };" +
                "    if(document.head) watch(); else document.addEventListener('DOMContentLoaded', watch);" +
                "  } catch(_) {}" +
                "})();";
    }

    /**
     * Runtime CSS injection: decodes base64 CSS and writes it to
     * <style id="appress-native-css"> in <head>, or updates that element
     * when it is already present.
     *
     * CSS is shipped base64-encoded so line endings, quotes and multi-byte
     * UTF-8 chars don't have to survive a JS string literal. Base64
     * (ASCII-only) + atob() + TextDecoder restore the original text.
     */
    public static String appCssJS(int statusBarHeight, String css) {
        // A null stylesheet becomes empty, which encodes to an empty base64 string. atob('') then
        // yields no bytes, TextDecoder yields an empty string, and the page receives only the
        // status-bar variable rule plus the inline custom property.
        if (css == null) css = "";
        // `Base64.NO_WRAP` strips line breaks; atob needs a single linear string.
        String encoded = "";
        // UTF-8 support is required of every Java runtime, so this catch is not expected to run.
        // If it did, encoded would stay empty and the generated script would behave exactly like
        // the null-CSS case, injecting only the status-bar variable.
        try {
            // Base64 output contains only letters, digits, plus, slash and equals, none of which
            // can close or break the single-quoted atob literal below, so the encoded text needs
            // no escaping. NO_WRAP matters because a line break inside a quoted JS string is a
            // syntax error. For example the single character é is the UTF-8 bytes C3 A9 and
            // travels as w6k=.
            encoded = Base64.encodeToString(
                    css.getBytes("UTF-8"),
                    Base64.NO_WRAP
            );
        } catch (UnsupportedEncodingException ignored) {}

        // __appressOnReady is defined once per page and reused by later injections: it runs fn at
        // once when the root element and a head or body exist, otherwise retries each animation
        // frame (or 16 ms) and silently gives up after 600 retries, about ten seconds at 60 frames
        // per second. atob returns one character per byte, so the bytes are copied into a
        // Uint8Array and decoded to rebuild multi-byte characters. The style element is found by
        // id and rewritten only when its text differs, so re-injection never duplicates it. With
        // height 24 the CSS starts with a :root rule setting the variable to 24px, and the same
        // value is also set inline on the root element.
        return  "(function(){" +
                // Robust DOM-ready shim.
                "  if (!window.__appressOnReady) {" +
                "    window.__appressOnReady = function(fn){" +
                "      if (document.documentElement && (document.head || document.body)) { try { fn(); } catch(_){} return; }" +
                "      var tries = 0;" +
                "      (function tick(){" +
                "        if (document.documentElement && (document.head || document.body)) { try { fn(); } catch(_){} return; }" +
                "        if (++tries > 600) return;" +
                "        if (typeof requestAnimationFrame === 'function') requestAnimationFrame(tick);" +
                "        else setTimeout(tick, 16);" +
                "      })();" +
                "    };" +
                "  }" +
                // Decode the base64 blob into the original CSS (UTF-8).
                "  var bin=atob('" + encoded + "');" +
                "  var u8=new Uint8Array(bin.length);" +
                "  for(var i=0;i<bin.length;i++) u8[i]=bin.charCodeAt(i);" +
                "  var css=new TextDecoder('utf-8').decode(u8);" +
                // Status-bar height var prepended to the CSS.
                "  var fullCss=" +
                    jsStringLiteral(":root{--appress-status-bar-height:" + statusBarHeight + "px}\n")
                    + "+css;" +
                "  window.__appressOnReady(function(){" +
                "    var s=document.getElementById('appress-native-css');" +
                "    if(s){" +
                "      if(s.textContent!==fullCss) s.textContent=fullCss;" +
                "    }else{" +
                "      s=document.createElement('style');" +
                "      s.id='appress-native-css';" +
                "      s.textContent=fullCss;" +
                "      (document.head||document.documentElement).appendChild(s);" +
                "    }" +
                "    document.documentElement.style.setProperty('--appress-status-bar-height','" + statusBarHeight + "px');" +
                "  });" +
                "})();";
    }

    /**
     * JS-string-literal escape — wraps the input in single quotes and escapes
     * backslashes / quotes / newlines so it can be inlined into the IIFE as
     * a literal CSS prefix.
     */
    private static String jsStringLiteral(String s) {
        // Backslashes must be doubled first; doing it after the quote and newline replacements
        // would double the backslashes those steps insert and corrupt the result. For example the
        // input a'b followed by a line feed becomes 'a\'b\n', where the \n is a literal backslash
        // and n that the JS parser turns back into a line feed. Only these three characters are
        // rewritten, which covers the only call site: a prefix built in appCssJS from constant
        // text and an int height.
        return "'" + s
                .replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                + "'";
    }

    /**
     * Bootstraps window.Appress and bridge compatibility for a page. The app id passes through
     * AppressBridgeController.escapeJS before being placed between single quotes, and the preview
     * flag is copied from AppressAppController.isPreviewMode when the string is built, so a later
     * change needs a fresh injection. The window.Capacitor shim turns any method access on a
     * registered plugin into a function that stores resolve and reject under a generated
     * callbackId in window._capRequests and posts the call; fromNative settles and deletes that
     * entry, rejecting when res.error is set. An existing window.Capacitor is left untouched, and
     * window._capRequests is then not created here.
     */
    public static String coreSlaveJS(String appId) {
        // After the shim, window.androidBridge and
        // window.webkit.messageHandlers.AppressNativeBridge are created as forwarders when absent,
        // so scripts written for either bridge shape reach AppressNativeBridge. reloadScreens
        // copies only non-null id, role, url and stack as strings, so reloadScreens({id: 5, x: 1})
        // posts match {id: '5'}; reloadCurrentScreen posts a separate reloadScreen type with no
        // match. Biometric promises resolve only when something invokes the resolver stored in
        // __bioResolvers, or at once with reason no_native when the bridge is missing, and never
        // reject. _post is reached through this, so the methods must be called on
        // window.Appress.biometric rather than detached.
        return
                // ── 0. App ID ───────────────────────────────────────────────
                "window.Appress = window.Appress || {}; window.Appress.appId = '" + AppressBridgeController.escapeJS(appId) + "';\n" +
                // Preview-mode flag taken from AppressAppController.
                "window.Appress.isPreviewMode = " + (AppressAppController.isPreviewMode ? "true" : "false") + ";\n" +

                // ── 0.5 Capacitor shim ───────────────────────────────────────
                // Minimal window.Capacitor that routes plugin calls over
                // AppressNativeBridge; only installed when none exists yet.
                "if (!window.Capacitor) {\n" +
                "    window.Capacitor = {\n" +
                "        isNative: true, Plugins: {},\n" +
                "        getPlatform: function() { return 'android'; },\n" +
                "        isNativePlatform: function() { return true; },\n" +
                "        registerPlugin: function(pluginName) {\n" +
                "            if (!this.Plugins[pluginName]) {\n" +
                "                this.Plugins[pluginName] = new Proxy({}, {\n" +
                "                    get: function(target, methodName) {\n" +
                "                        return function(options) {\n" +
                "                            return new Promise(function(resolve, reject) {\n" +
                "                                var id = 'req_' + Date.now() + '_' + Math.floor(Math.random() * 1000);\n" +
                "                                window._capRequests[id] = { resolve: resolve, reject: reject };\n" +
                "                                if (window.AppressNativeBridge) {\n" +
                "                                    window.AppressNativeBridge.postMessage(JSON.stringify(\n" +
                "                                        { type: 'message', callbackId: id, pluginId: pluginName, methodName: methodName, options: options || {} }\n" +
                "                                    ));\n" +
                "                                } else { reject(new Error('nativeBridge missing')); }\n" +
                "                            });\n" +
                "                        };\n" +
                "                    }\n" +
                "                });\n" +
                "            }\n" +
                "            return this.Plugins[pluginName];\n" +
                "        },\n" +
                "        fromNative: function(res) {\n" +
                "            if (res && res.callbackId && window._capRequests[res.callbackId]) {\n" +
                "                if (res.error) { window._capRequests[res.callbackId].reject(res.error); }\n" +
                "                else { window._capRequests[res.callbackId].resolve(res.data); }\n" +
                "                delete window._capRequests[res.callbackId];\n" +
                "            }\n" +
                "        }\n" +
                "    };\n" +
                "    window._capRequests = {};\n" +
                "}\n" +
                "if (!window.androidBridge && window.AppressNativeBridge) {\n" +
                "    window.androidBridge = { postMessage: function(msg) { window.AppressNativeBridge.postMessage(msg); } };\n" +
                "}\n" +
                "if (!window.webkit && window.AppressNativeBridge) {\n" +
                "    window.webkit = { messageHandlers: { AppressNativeBridge: { postMessage: function(msg) { window.AppressNativeBridge.postMessage(msg); } } } };\n" +
                "}\n" +

                // ── 0.6 Screen Reload API (Slave) ────────────────────────────
                // Lets any slave page ask the native side to reload cached
                // screens in the back stack.
                //
                //   window.Appress.reloadScreenById("vault");
                //   window.Appress.reloadScreenByRole("chat");
                //   window.Appress.reloadPreviousScreen();
                //   window.Appress.reloadScreens({ id: "vault" });
                //   window.Appress.reloadCurrentScreen();
                "(function(){\n" +
                "    function postMatch(match) {\n" +
                "        try {\n" +
                "            if (window.AppressNativeBridge && typeof window.AppressNativeBridge.postMessage === 'function') {\n" +
                "                window.AppressNativeBridge.postMessage(JSON.stringify({ type: 'reload_screens', match: match || {} }));\n" +
                "            }\n" +
                "        } catch (e) {}\n" +
                "    }\n" +
                "    window.Appress.reloadScreenById   = function(id)   { postMatch({ id:   String(id   || '') }); };\n" +
                "    window.Appress.reloadScreenByRole = function(role) { postMatch({ role: String(role || '') }); };\n" +
                "    window.Appress.reloadPreviousScreen = function()   { postMatch({ stack: 'previous' }); };\n" +
                "    window.Appress.reloadCurrentScreen  = function()   {\n" +
                "        try {\n" +
                "            if (window.AppressNativeBridge && typeof window.AppressNativeBridge.postMessage === 'function') {\n" +
                "                window.AppressNativeBridge.postMessage(JSON.stringify({ type: 'reloadScreen' }));\n" +
                "            }\n" +
                "        } catch (e) {}\n" +
                "    };\n" +
                "    window.Appress.reloadScreens = function(opts) {\n" +
                "        var m = {};\n" +
                "        if (opts && typeof opts === 'object') {\n" +
                "            if (opts.id    != null) m.id    = String(opts.id);\n" +
                "            if (opts.role  != null) m.role  = String(opts.role);\n" +
                "            if (opts.url   != null) m.url   = String(opts.url);\n" +
                "            if (opts.stack != null) m.stack = String(opts.stack);\n" +
                "        }\n" +
                "        postMatch(m);\n" +
                "    };\n" +
                "})();\n" +

                // ── 0.7 Biometric auth API (Slave) ───────────────────────────
                // Every method posts a `biometric_*` message to the bridge and
                // resolves with the native callback's payload.
                //
                //   const r = await window.Appress.biometric.enable();
                //   const s = await window.Appress.biometric.status();
                //   const ok = await window.Appress.biometric.signIn();
                //   await window.Appress.biometric.offerIfNeeded();
                //   await window.Appress.biometric.forgetLocal();
                //   await window.Appress.biometric.disable();
                "window.Appress.__bioResolvers = window.Appress.__bioResolvers || {};\n" +
                "window.Appress.biometric = window.Appress.biometric || {\n" +
                "    _post: function(type) {\n" +
                "        return new Promise(function(resolve) {\n" +
                "            var id = 'bio_' + Date.now() + '_' + Math.random().toString(36).slice(2, 9);\n" +
                "            window.Appress.__bioResolvers[id] = resolve;\n" +
                "            if (window.AppressNativeBridge && typeof window.AppressNativeBridge.postMessage === 'function') {\n" +
                "                window.AppressNativeBridge.postMessage(JSON.stringify({ type: type, callbackId: id }));\n" +
                "            } else {\n" +
                "                resolve({ success: false, reason: 'no_native' });\n" +
                "            }\n" +
                "        });\n" +
                "    },\n" +
                "    enable:  function() { return this._post('biometric_enable'); },\n" +
                "    disable: function() { return this._post('biometric_disable'); },\n" +
                "    status:  function() { return this._post('biometric_status'); },\n" +
                "    signIn:  function() { return this._post('biometric_sign_in'); },\n" +
                "    offerIfNeeded: function() { return this._post('biometric_offer'); },\n" +
                "    forgetLocal:   function() { return this._post('biometric_forget_local'); }\n" +
                "};\n"
                ;
    }

    /**
     * "Page painted" signal: posts `appress_page_painted` to native exactly
     * once, whichever comes first — 200ms after `load` plus one rAF,
     * 3.5s after `DOMContentLoaded` plus one rAF, or a 12s fallback.
     * No MutationObserver is used here.
     */
    public static String pagePaintedJS() {
        // Whichever path fires first wins, because sendPaintedEvent sets didReportPaint before
        // posting and every later call returns immediately. With DOMContentLoaded at 0 s and load
        // at 1 s, the load path reports at about 1.2 s plus one frame, long before the 3.5 s path.
        // Listeners only catch events still to come, so when the snippet is evaluated after load
        // the report comes from the 12 s timer. The flag is set even when no bridge exists, so in
        // that case nothing is ever sent. The window flag keeps repeat injections from adding more
        // timers.
        return "(function(){" +
                "  if (window.__appressPagePaintedWired) return;" +
                "  window.__appressPagePaintedWired = true;" +
                "  var didReportPaint = false;" +
                "  function sendPaintedEvent() {" +
                "    if (didReportPaint) return;" +
                "    didReportPaint = true;" +
                "    if (window.AppressNativeBridge && typeof window.AppressNativeBridge.postMessage === 'function') {" +
                "      try { window.AppressNativeBridge.postMessage(JSON.stringify({ type: 'appress_page_painted' })); } catch (e) {}" +
                "    }" +
                "  }" +
                // 200ms after `load`, then one rAF before reporting.
                "  window.addEventListener('load', function(){ setTimeout(function(){ requestAnimationFrame(sendPaintedEvent); }, 200); });" +
                "  window.addEventListener('DOMContentLoaded', function(){ setTimeout(function(){ requestAnimationFrame(sendPaintedEvent); }, 3500); });" +
                // Hard safety net: fire after 12s even if neither load nor
                // DOMContentLoaded ever lands. Duplicates are no-ops.
                "  setTimeout(sendPaintedEvent, 12000);" +
                "})();";
    }

    // ==========================================================================
    // Full-screen auth overlay JS — controlled by native
    // ==========================================================================

    /**
     * window.Appress.authOverlay.show() / .hide() — tells native to show or
     * hide its full-screen auth overlay. Native owns the visual; JS just
     * toggles it via the bridge.
     *
     * Bridge calls (first available wins):
     *   webkit AppressNativeBridge / AppressNativeBridge: {type:'auth_overlay_show'|'auth_overlay_hide'}
     *   webkit AppressMasterBridge:                      {method:'authOverlayShow'|'authOverlayHide'}
     *   AppressMasterBridge.authOverlayShow() / authOverlayHide()
     */
    public static String authOverlayJS() {
        // Installs once, keyed on window.Appress.authOverlay already existing. _post tries four
        // routes in order and stops at the first present: the webkit AppressNativeBridge handler,
        // the webkit AppressMasterBridge handler, window.AppressNativeBridge, then a direct
        // AppressMasterBridge method. When coreSlaveJS ran with no prior window.webkit and a
        // native bridge present, its webkit alias forwards to AppressNativeBridge, so the first
        // route is taken and carries the auth_overlay_show or auth_overlay_hide type. Master
        // routes carry method names instead of a type field. Errors are swallowed, and when no
        // route exists the call does nothing.
        return
            "(function(){\n" +
            "  window.Appress = window.Appress || {};\n" +
            "  if (window.Appress.authOverlay) return;\n" +
            "  function _post(action){\n" +
            "    var slaveMsg     = JSON.stringify({ type: 'auth_overlay_' + action });\n" +
            "    var masterIosMsg = JSON.stringify({ method: action === 'show' ? 'authOverlayShow' : 'authOverlayHide' });\n" +
            "    var masterFn     = action === 'show' ? 'authOverlayShow' : 'authOverlayHide';\n" +
            "    try {\n" +
            "      if (window.webkit && window.webkit.messageHandlers && window.webkit.messageHandlers.AppressNativeBridge) { window.webkit.messageHandlers.AppressNativeBridge.postMessage(slaveMsg); return; }\n" +
            "      if (window.webkit && window.webkit.messageHandlers && window.webkit.messageHandlers.AppressMasterBridge) { window.webkit.messageHandlers.AppressMasterBridge.postMessage(masterIosMsg); return; }\n" +
            "      if (window.AppressNativeBridge && typeof window.AppressNativeBridge.postMessage === 'function') { window.AppressNativeBridge.postMessage(slaveMsg); return; }\n" +
            "      if (window.AppressMasterBridge && typeof window.AppressMasterBridge[masterFn] === 'function') { window.AppressMasterBridge[masterFn](); }\n" +
            "    } catch (e) {}\n" +
            "  }\n" +
            "  window.Appress.authOverlay = { show: function(){ _post('show'); }, hide: function(){ _post('hide'); } };\n" +
            "})();\n";
    }

    // ==========================================================================
    // Debounced auth-state nudge — fires on any network response
    // ==========================================================================

    /**
     * Hooks fetch + XMLHttpRequest so that any network round-trip that
     * completes reports the current "logged-in" body-class state to native
     * with a ~200ms debounce.
     *
     * Just a DETECTOR. No knowledge of login/logout — it reports every time
     * and lets the native side decide what to do.
     *
     * Bridge priority: AppressMasterBridge.authReport(status), then
     * AppressNativeBridge.postMessage(JSON).
     */
    public static String authNudgeJS() {
        // Every completed fetch, whether it resolved or rejected, and every XMLHttpRequest
        // loadend, which fires after success, error, abort or timeout, restarts one shared 200 ms
        // timer, so a burst collapses into a single report: responses at 0, 100 and 250 ms produce
        // one report at about 450 ms. The report is '1' when body has the logged-in class and '0'
        // otherwise, including before body exists, and is sent even when unchanged. The fetch
        // wrapper returns the original response and rethrows the original error, so callers see
        // the same outcome. The window flag prevents wrapping twice.
        return
            "(function(){\n" +
            "  if (window.__appressAuthHooked) return;\n" +
            "  window.__appressAuthHooked = true;\n" +
            "  var _t = null;\n" +
            "  function _fire(){\n" +
            "    _t = null;\n" +
            "    try {\n" +
            "      var cur = document.body && document.body.classList.contains('logged-in') ? '1' : '0';\n" +
            "      if (window.AppressMasterBridge && typeof window.AppressMasterBridge.authReport === 'function') {\n" +
            "        window.AppressMasterBridge.authReport(cur);\n" +
            "      } else if (window.AppressNativeBridge && typeof window.AppressNativeBridge.postMessage === 'function') {\n" +
            "        window.AppressNativeBridge.postMessage(JSON.stringify({ type: 'authReport', status: cur }));\n" +
            "      }\n" +
            "    } catch (_) {}\n" +
            "  }\n" +
            "  function _nudge(){\n" +
            "    if (_t) clearTimeout(_t);\n" +
            "    _t = setTimeout(_fire, 200);\n" +
            "  }\n" +
            "  if (typeof window.fetch === 'function') {\n" +
            "    var _f = window.fetch;\n" +
            "    window.fetch = function(){\n" +
            "      return _f.apply(this, arguments).then(function(r){ _nudge(); return r; }, function(e){ _nudge(); throw e; });\n" +
            "    };\n" +
            "  }\n" +
            "  if (window.XMLHttpRequest && window.XMLHttpRequest.prototype) {\n" +
            "    var _s = window.XMLHttpRequest.prototype.send;\n" +
            "    window.XMLHttpRequest.prototype.send = function(){\n" +
            "      try { this.addEventListener('loadend', _nudge); } catch (_) {}\n" +
            "      return _s.apply(this, arguments);\n" +
            "    };\n" +
            "  }\n" +
            "})();\n";
    }

    // =========================
    // Link Interception JS
    // =========================
    public static String linkInterceptJS() {
        // A bubbling click listener on document, so clicks already prevented by the page or a
        // capture listener are left alone. Menu and first-launch triggers are checked before
        // anchors; anchors then pass the download, inline-selector and same-path tests in that
        // order, and a pathname ending in report.PDF still yields extension pdf whatever its
        // query. A link counts as internal when either host contains the other, such as a
        // subdomain. Same host and path, ignoring a trailing slash, query and hash, keeps normal
        // WebView navigation. isSkipped is read before kick and status after it, so prefetchState
        // describes the fetch kick just started or kept.
        return "document.addEventListener('click', function(e) {\n" +
                "   if (e.defaultPrevented) return;\n" +
                "   // Left Side Menu trigger (legacy class name kept for backward compat).\n" +
                "   var menuTrigger = e.target.closest('.appress-open-menu, [data-appress-action=\"menu-toggle\"]');\n" +
                "   if (menuTrigger) {\n" +
                "       e.preventDefault();\n" +
                "       if (window.AppressNativeBridge) window.AppressNativeBridge.postMessage(JSON.stringify({ type: 'open_side_menu' }));\n" +
                "       return;\n" +
                "   }\n" +
                "   // Right Side Menu trigger (added 2026-05-15).\n" +
                "   var rightMenuTrigger = e.target.closest('.appress-open-right-menu, [data-appress-action=\"right-menu-toggle\"]');\n" +
                "   if (rightMenuTrigger) {\n" +
                "       e.preventDefault();\n" +
                "       if (window.AppressNativeBridge) window.AppressNativeBridge.postMessage(JSON.stringify({ type: 'open_right_menu' }));\n" +
                "       return;\n" +
                "   }\n" +
                "   var dismissTrigger = e.target.closest('.appress-dismiss-first-launch-screen');\n" +
                "   if (dismissTrigger) {\n" +
                "       e.preventDefault();\n" +
                "       if (window.AppressNativeBridge) window.AppressNativeBridge.postMessage(JSON.stringify({ type: 'pop_standalone' }));\n" +
                "       return;\n" +
                "   }\n" +
                "   var a = e.target.closest('a');\n" +
                "   if (a && a.href) {\n" +
                "       var href = a.getAttribute('href');\n" +
                "       if (!href || href.startsWith('javascript:') || href.startsWith('tel:') || href.startsWith('mailto:') || href === '#') return;\n" +
                "       if (href.indexOf('accounts.google.com') !== -1 || href.indexOf('googleapis.com/auth') !== -1) return;\n" +
                // Elementor Lightbox guard — let Elementor's own lightbox handle these clicks.
                "       var lbAttr = a.getAttribute('data-elementor-open-lightbox');\n" +
                "       if (lbAttr && lbAttr !== 'no' && lbAttr !== '0') return;\n" +
                "       if (a.hasAttribute('data-elementor-lightbox-slideshow')) return;\n" +
                // Direct download short-circuit — a link whose pathname ends in a
                // known file extension is handed to native as `download_file`
                // instead of being navigated. The pathname is taken from the
                // parsed URL so query/hash don't mask the extension.
                "       try {\n" +
                "           var pn = new URL(a.href).pathname || '';\n" +
                "           var di = pn.lastIndexOf('.');\n" +
                "           var ext = (di >= 0 ? pn.substring(di + 1) : '').toLowerCase();\n" +
                "           var DLEXT = {pdf:1,doc:1,docx:1,xls:1,xlsx:1,ppt:1,pptx:1,odt:1,ods:1,odp:1,rtf:1,csv:1,zip:1,rar:1,'7z':1,tar:1,gz:1,bz2:1,mp3:1,mp4:1,mov:1,avi:1,mkv:1,webm:1,wav:1,m4a:1,m4v:1,ogg:1,ogv:1,flac:1,aac:1,wma:1,jpg:1,jpeg:1,png:1,gif:1,webp:1,svg:1,bmp:1,heic:1,heif:1,tiff:1,exe:1,msi:1,dmg:1,apk:1,deb:1,rpm:1,iso:1};\n" +
                "           if (DLEXT[ext]) {\n" +
                "               e.preventDefault();\n" +
                "               var fname = pn.split('/').pop() || ('download.' + ext);\n" +
                "               if (window.AppressNativeBridge) window.AppressNativeBridge.postMessage(JSON.stringify({ type: 'download_file', url: a.href, filename: fname }));\n" +
                "               return;\n" +
                "           }\n" +
                "       } catch(_) {}\n" +
                // Inline-link short-circuit — an anchor matching one of
                // window.Appress.inlineLinkSelectors is sent to native as
                // `navigate_inline_link` instead of a regular navigation.
                "       try {\n" +
                "           var sels = (window.Appress && window.Appress.inlineLinkSelectors) || [];\n" +
                "           for (var si = 0; si < sels.length; si++) {\n" +
                "               var s = sels[si];\n" +
                "               if (s && a.matches(s)) {\n" +
                "                   e.preventDefault();\n" +
                "                   try { if (window.AppressNativeBridge) window.AppressNativeBridge.postMessage(JSON.stringify({ type: 'navigate_inline_link', url: a.href })); } catch(__) {}\n" +
                "                   return;\n" +
                "               }\n" +
                "           }\n" +
                "       } catch(_) {}\n" +
                "       var aUrl;\n" +
                "       try { aUrl = new URL(a.href); } catch(x) { return; }\n" +
                "       var curUrl = new URL(window.location.href);\n" +
                "       var isExternal = (aUrl.host !== curUrl.host) && !curUrl.host.includes(aUrl.host) && !aUrl.host.includes(curUrl.host);\n" +
                "       var samePath = (aUrl.host === curUrl.host && aUrl.pathname.replace(/\\/$/, '') === curUrl.pathname.replace(/\\/$/, ''));\n" +
                "       if (samePath) return;\n" +
                "       e.preventDefault();\n" +
                // Prefetch priority — kick the tapped link's prefetch and pass its
                // skip/status state along with the navigate_link message.
                "       var skipPoll = false;\n" +
                "       var prefetchState = 'none';\n" +
                "       try {\n" +
                "           if (window.Appress && window.Appress.prefetch) {\n" +
                "               if (typeof window.Appress.prefetch.isSkipped === 'function') skipPoll = window.Appress.prefetch.isSkipped(a.href);\n" +
                "               if (typeof window.Appress.prefetch.kick === 'function') window.Appress.prefetch.kick(a.href);\n" +
                "               if (typeof window.Appress.prefetch.status === 'function') prefetchState = window.Appress.prefetch.status(a.href);\n" +
                "           }\n" +
                "       } catch(_) {}\n" +
                "       if (window.AppressNativeBridge) window.AppressNativeBridge.postMessage(JSON.stringify({ type: 'navigate_link', url: a.href, isExternal: isExternal, skipPrefetchPoll: skipPoll, prefetchState: prefetchState }));\n" +
                "   }\n" +
                "});\n";
    }

    /**
     * QR Scanner trigger — any element with class `appress-qr-scanner-trigger`
     * dispatches `open_qr_scanner` to native, or calls
     * AppressMasterBridge.openQrScanner() when only that bridge exists.
     */
    public static String qrScannerInterceptJS() {
        // Listens in the capture phase on document, so it runs before listeners on the target or
        // in the bubbling phase. preventDefault plus stopPropagation keeps the bubbling link
        // interceptor and page handlers from seeing the click, so a trigger placed inside an
        // anchor opens the scanner without navigating. The window flag keeps a repeated injection
        // from adding a second listener, which would otherwise send two open requests per tap.
        // AppressNativeBridge is preferred over the master bridge, and errors from either route
        // are swallowed.
        return
            "(function(){\n" +
            "  if (window.__appressQrScannerWired) return;\n" +
            "  window.__appressQrScannerWired = true;\n" +
            "  document.addEventListener('click', function(e){\n" +
            "    var t = e.target && e.target.closest && e.target.closest('.appress-qr-scanner-trigger');\n" +
            "    if (!t) return;\n" +
            "    e.preventDefault();\n" +
            "    e.stopPropagation();\n" +
            "    try {\n" +
            "      if (window.AppressNativeBridge && typeof window.AppressNativeBridge.postMessage === 'function') {\n" +
            "        window.AppressNativeBridge.postMessage(JSON.stringify({ type: 'open_qr_scanner' }));\n" +
            "      } else if (window.AppressMasterBridge && typeof window.AppressMasterBridge.openQrScanner === 'function') {\n" +
            "        window.AppressMasterBridge.openQrScanner();\n" +
            "      }\n" +
            "    } catch(_){ }\n" +
            "  }, true);\n" +
            "})();\n";
    }

    /**
     * Real-time notification bridge — listens for
     * `appress:notification:received` / `:changed` window events and pipes
     * them into the in-page notification feed.
     *
     * The contract with the in-page `AppressNotificationsFeed` helper is:
     *   - prependItem(item) — push a fresh row onto the top of the feed.
     *   - refresh()         — re-render the whole feed.
     *
     * If prependItem isn't available (or fails), refresh() is tried instead;
     * the notification indicator is bumped on every received event.
     */
    public static String notificationRealtimeJS() {
        // Installs once per page, keyed on window.Appress._notifRealtimeWired. A received event
        // passes event.detail, or an empty object when there is none, to prependItem; refresh runs
        // only when prependItem is missing or throws, so the feed is never both prepended and
        // refreshed for one event. The notification indicator is bumped by one whichever path ran.
        // A changed event only refreshes and never bumps. Each step has its own try block, so a
        // failure logs a warning and the remaining steps still run.
        return
            "(function(){\n" +
            "  window.Appress = window.Appress || {};\n" +
            "  if (window.Appress._notifRealtimeWired) return; window.Appress._notifRealtimeWired = true;\n" +
            "  window.addEventListener('appress:notification:received', function(e) {\n" +
            "    var item = (e && e.detail) ? e.detail : {};\n" +
            "    var prepended = false;\n" +
            "    try {\n" +
            "      if (window.AppressNotificationsFeed && typeof window.AppressNotificationsFeed.prependItem === 'function') {\n" +
            "        window.AppressNotificationsFeed.prependItem(item);\n" +
            "        prepended = true;\n" +
            "      }\n" +
            "    } catch(err) { console.warn('[Appress] prependItem failed', err, item); }\n" +
            "    if (!prepended) {\n" +
            "      try { if (window.AppressNotificationsFeed && typeof window.AppressNotificationsFeed.refresh === 'function') { window.AppressNotificationsFeed.refresh(); } }\n" +
            "      catch(err) { console.warn('[Appress] refresh fallback failed', err); }\n" +
            "    }\n" +
            "    try { if (window.Appress && window.Appress.indicator && typeof window.Appress.indicator.bump === 'function') { window.Appress.indicator.bump('notification', 1); } }\n" +
            "    catch(err) { console.warn('[Appress] indicator bump failed', err); }\n" +
            "  });\n" +
            "  window.addEventListener('appress:notification:changed', function() {\n" +
            "    try { if (window.AppressNotificationsFeed && typeof window.AppressNotificationsFeed.refresh === 'function') { window.AppressNotificationsFeed.refresh(); } }\n" +
            "    catch(err) { console.warn('[Appress] notification:changed refresh failed', err); }\n" +
            "  });\n" +
            "})();\n";
    }

    /**
     * Scroll tracker — fires {type:'scroll_delta', delta, scrollY, atBottom}
     * via the scroll event, rAF-throttled. atBottom is true within 120px of
     * the maximum scroll position (larger of documentElement / body
     * scrollHeight minus the viewport height).
     */
    public static String scrollTrackerJS() {
        // Sends at most one report per animation frame: the first scroll event schedules a
        // callback and sets ticking, and later events return until that callback clears it. delta
        // is measured from the previous report, positive when moving down. With a document 2000px
        // tall and a window 800px high, maxY is 1200 and atBottom turns true from scrollY 1080; a
        // page no taller than the window has maxY 0, so atBottom is always true. There is no
        // install flag, so each evaluation adds its own listener with its own lastY.
        return
            "(function(){\n" +
            "  var lastY = window.scrollY, ticking = false;\n" +
            "  function maxY(){var d=document.documentElement,b=document.body;var h=Math.max(d.scrollHeight,b?b.scrollHeight:0);return Math.max(0,h-window.innerHeight);}\n" +
            "  document.addEventListener('scroll', function() {\n" +
            "    if (ticking) return;\n" +
            "    requestAnimationFrame(function() {\n" +
            "      var d = window.scrollY - lastY;\n" +
            "      lastY = window.scrollY;\n" +
            "      var atBottom = lastY >= maxY() - 120;\n" +
            "      if (window.AppressNativeBridge) {\n" +
            "        window.AppressNativeBridge.postMessage(JSON.stringify(\n" +
            "          { type: 'scroll_delta', delta: d, scrollY: lastY, atBottom: atBottom }\n" +
            "        ));\n" +
            "      }\n" +
            "      ticking = false;\n" +
            "    });\n" +
            "    ticking = true;\n" +
            "  }, { passive: true });\n" +
            "})();\n";
    }

    /**
     * Page-side prefetch coordinator — uses IntersectionObserver to track which
     * same-origin anchors are near the viewport, hooks touch/pointer and scroll
     * events, and fetches their HTML in the page (at most 3 at a time).
     *
     * Native messages (`{type:'...'}` over AppressNativeBridge):
     *   - `prefetch_store`   → fetched HTML for a URL
     *   - `prefetch_aborted` → a prefetch for a URL failed or was aborted
     *
     * Exposes window.Appress.prefetch { boost, kick, isSkipped, status } for
     * other slave scripts (e.g. linkInterceptJS).
     */
    public static String prefetchOnVisibleJS() {
        // Each URL moves through queued, inflight, completed or aborted, stamped with a time and
        // ignored after five minutes. A link within 200px of the viewport is queued after staying
        // in view 50 ms, and leaving view drops it from the queue; touch, pointerdown, scroll stop
        // and boot boost links, moving a queued entry to the top. The queue pops from its end,
        // last in first out, with at most three fetches in flight. Only same-origin URLs outside
        // the SKIP patterns are fetched; ok text/html bodies go to native as prefetch_store,
        // failures as prefetch_aborted. kick aborts every other fetch, empties the queue and mutes
        // boosts for two seconds.
        return
            "(function(){" +
            "  if (!('IntersectionObserver' in window)) return;" +
            // ── Per-URL state map ────────────────────────────────────────
            // Values: 'inflight' | 'completed' | 'aborted' | 'queued'.
            "  var states = {};" +
            "  var statesAt = {};" +
            // States expire after STATE_TTL and are then treated as unknown.
            "  var STATE_TTL = 5 * 60 * 1000;" +
            // setState: every site that writes a state MUST timestamp
            // isStateFresh: returns TRUE if a recorded state is still within TTL
            "  function setState(url, s) { states[url] = s; statesAt[url] = Date.now(); }" +
            "  function clearState(url) { delete states[url]; delete statesAt[url]; }" +
            "  function isStateFresh(url) { var t = statesAt[url]; return t && (Date.now() - t) < STATE_TTL; }" +
            "  var controllers = {};" +
            // ── Queue + concurrency ──────────────────────────────────────
            "  var queue = [];" +
            "  var MAX_CONCURRENT = 3;" +
            "  var inflightCount = 0;" +
            "  var origin = location.origin;" +
            // In-flight prefetch promises keyed by URL; cleared on settle.
            "  window.Appress = window.Appress || {};" +
            "  window.Appress.__prefetchInflight = window.Appress.__prefetchInflight || {};" +
            // Set by kick() for 2s; boost/dwell requests are dropped meanwhile.
            "  var navigating = false;" +
            "  var navigatingTimer = null;" +
            "  function setNavigating(){" +
            "    navigating = true;" +
            "    if (navigatingTimer) clearTimeout(navigatingTimer);" +
            "    navigatingTimer = setTimeout(function(){ navigating = false; navigatingTimer = null; }, 2000);" +
            "  }" +
            // ── Same-origin filter ───────────────────────────────────────
            "  var SKIP = [" +
            "    /\\/wp-admin(\\/|$)/, /\\/wp-login\\.php/," +
            "    /\\/my-account(\\/|$)/, /\\/cart(\\/|$|-)/," +
            "    /\\/checkout(\\/|$)/, /\\/wp-json\\//," +
            "    /[?&]add[-_]to[-_]cart=/i," +
            "    /[?&]remove[-_]item=/i," +
            "    /[?&]undo[-_]item=/i," +
            "    /[?&]wc-ajax=/i," +
            "    /[?&]_wpnonce=/i, /[?&]nonce=/i," +
            "    /[?&]action=/i," +
            "    /[?&](logout|download|replytocom|preview)=/i," +
            "    /[?&](approve|unapprove|spam|trash|delete|remove|add|save|update|edit|submit|subscribe|unsubscribe)=/i," +
            "    /[?&](nocache|no_cache)=/i," +
            "    /^javascript:/i, /^mailto:/i, /^tel:/i, /^sms:/i" +
            "  ];" +
            "  function passesFilter(abs){" +
            "    if (!abs) return false;" +
            "    if (abs.origin !== origin) return false;" +
            "    for (var i = 0; i < SKIP.length; i++) { if (SKIP[i].test(abs.href)) return false; }" +
            "    return true;" +
            "  }" +
            "  function doFetch(abs){" +
            "    var url = abs.href;" +
            "    var controller = null;" +
            "    try { controller = (typeof AbortController !== 'undefined') ? new AbortController() : null; } catch(_) {}" +
            "    setState(url, 'inflight');" +
            "    if (controller) controllers[url] = controller;" +
            "    inflightCount++;" +
            "    var opts = { credentials: 'include', redirect: 'follow', headers: { 'Accept': 'text/html,application/xhtml+xml' } };" +
            "    if (controller) opts.signal = controller.signal;" +
            "    var promise = fetch(url, opts)" +
            "      .then(function(r){" +
            "        if (!r.ok) return null;" +
            "        var ct = r.headers.get('Content-Type') || '';" +
            "        if (ct.indexOf('text/html') < 0) return null;" +
            "        return r.text().then(function(html){ return { html: html, url: r.url || url }; });" +
            "      })" +
            "      .then(function(payload){" +
            "        if (!payload) return;" +
            "        if (window.AppressNativeBridge && typeof window.AppressNativeBridge.postMessage === 'function') {" +
            "          window.AppressNativeBridge.postMessage(JSON.stringify({ type: 'prefetch_store', url: payload.url, html: payload.html }));" +
            "        }" +
            "        if (states[url] === 'inflight') setState(url, 'completed');" +
            "      })" +
            "      .catch(function(){" +
            // Failed or aborted fetch: notify native so it can evict the entry.
            "        if (states[url] === 'inflight') setState(url, 'aborted');" +
            "        try {" +
            "          if (window.AppressNativeBridge) window.AppressNativeBridge.postMessage(JSON.stringify({ type: 'prefetch_aborted', url: url }));" +
            "        } catch(_) {}" +
            "      })" +
            "      .then(function(){" +
            "        delete controllers[url];" +
            "        delete window.Appress.__prefetchInflight[url];" +
            "        inflightCount--;" +
            "        drainQueue();" +
            "      });" +
            "    window.Appress.__prefetchInflight[url] = promise;" +
            "    return promise;" +
            "  }" +
            "  function drainQueue(){" +
            "    while (inflightCount < MAX_CONCURRENT && queue.length > 0) {" +
            "      var job = queue.pop();" +
            "      if (states[job.abs.href] !== 'queued') continue;" +
            "      doFetch(job.abs);" +
            "    }" +
            "  }" +
            "  function removeFromQueue(url){" +
            "    for (var i = queue.length - 1; i >= 0; i--) {" +
            "      if (queue[i].abs.href === url) { queue.splice(i, 1); return; }" +
            "    }" +
            "  }" +
            // LIFO promote — move an already-queued URL to the top of the queue.
            "  function promoteInQueue(url){" +
            "    for (var i = queue.length - 1; i >= 0; i--) {" +
            "      if (queue[i].abs.href === url) {" +
            "        if (i === queue.length - 1) return;" +
            "        var item = queue.splice(i, 1)[0];" +
            "        queue.push(item);" +
            "        return;" +
            "      }" +
            "    }" +
            "  }" +
            "  function enqueueTop(abs){" +
            "    setState(abs.href, 'queued');" +
            "    queue.push({ abs: abs });" +
            "  }" +
            "  function dwellPrefetch(href){" +
            "    if (navigating) return;" +
            "    var abs; try { abs = new URL(href, location.href); } catch(_) { return; }" +
            "    if (!passesFilter(abs)) return;" +
            "    var s = states[abs.href];" +
            "    if ((s === 'completed' || s === 'inflight' || s === 'queued') && isStateFresh(abs.href)) return;" +
            "    enqueueTop(abs); drainQueue();" +
            "  }" +
            "  function boost(href){" +
            "    if (navigating) return;" +
            "    if (!href || href.charAt(0) === '#') return;" +
            "    var abs; try { abs = new URL(href, location.href); } catch(_) { return; }" +
            "    if (!passesFilter(abs)) return;" +
            "    var s = states[abs.href];" +
            "    var fresh = isStateFresh(abs.href);" +
            "    if ((s === 'completed' || s === 'inflight') && fresh) return;" +
            "    if (s === 'queued' && fresh) { promoteInQueue(abs.href); return; }" +
            "    enqueueTop(abs); drainQueue();" +
            "  }" +
            "  function isSkipped(href){" +
            "    var abs; try { abs = new URL(href, location.href); } catch(_) { return true; }" +
            "    return !passesFilter(abs);" +
            "  }" +
            "  function kick(href){" +
            // Tap: abort every other in-flight fetch and clear the queue; a fresh
            // 'completed' or 'inflight' fetch of the same URL is kept as is.
            "    setNavigating();" +
            "    var abs; try { abs = new URL(href, location.href); } catch(_) { return; }" +
            "    var url = abs.href;" +
            "    var s = states[url];" +
            "    var fresh = isStateFresh(url);" +
            "    for (var u in controllers) {" +
            "      if (u === url) continue;" +
            "      setState(u, 'aborted');" +
            "      try { controllers[u].abort(); } catch(_) {}" +
            "      try { if (window.AppressNativeBridge) window.AppressNativeBridge.postMessage(JSON.stringify({ type: 'prefetch_aborted', url: u })); } catch(_) {}" +
            "    }" +
            "    for (var qi = 0; qi < queue.length; qi++) { clearState(queue[qi].abs.href); }" +
            "    queue.length = 0;" +
            "    if ((s === 'completed' || s === 'inflight') && fresh) return;" +
            "    if (!passesFilter(abs)) return;" +
            "    doFetch(abs);" +
            "  }" +
            "  function status(href) {" +
            "    var abs;" +
            "    try { abs = new URL(href, location.href); } catch(_) { return 'none'; }" +
            "    if (!isStateFresh(abs.href)) return 'none';" +
            "    return states[abs.href] || 'none';" +
            "  }" +
            "  window.Appress.prefetch = { boost: boost, kick: kick, isSkipped: isSkipped, status: status };" +
            // ── IntersectionObserver ─────────────────────────────────────
            // A link must stay visible for DWELL_MS before it is queued.
            "  var DWELL_MS = 50;" +
            "  var timers = new WeakMap();" +
            "  var visibleLinks = new Set();" +
            "  var io = new IntersectionObserver(function(entries){" +
            "    for (var i = 0; i < entries.length; i++) {" +
            "      var entry = entries[i];" +
            "      var a = entry.target;" +
            "      var href = a.getAttribute('href');" +
            "      if (!href) continue;" +
            "      if (entry.isIntersecting) {" +
            "        visibleLinks.add(a);" +
            "        if (timers.has(a)) continue;" +
            "        var abs; try { abs = new URL(href, location.href); } catch(_) { continue; }" +
            "        var s = states[abs.href];" +
            "        if ((s === 'completed' || s === 'inflight' || s === 'queued') && isStateFresh(abs.href)) continue;" +
            "        var timerId = setTimeout((function(el){ return function(){ timers.delete(el); dwellPrefetch(el.getAttribute('href')); }; })(a), DWELL_MS);" +
            "        timers.set(a, timerId);" +
            "      } else {" +
            "        visibleLinks.delete(a);" +
            "        var t = timers.get(a);" +
            "        if (t) { clearTimeout(t); timers.delete(a); }" +
            "        try {" +
            "          var abs2 = new URL(href, location.href);" +
            "          if (states[abs2.href] === 'queued') { removeFromQueue(abs2.href); clearState(abs2.href); }" +
            "        } catch(_) {}" +
            "      }" +
            "    }" +
            "  }, { rootMargin: '200px' });" +
            "  function observeAll(root){" +
            "    (root || document).querySelectorAll('a[href]').forEach(function(a){ io.observe(a); });" +
            "  }" +
            "  function touchHandler(e){" +
            "    var a = e.target && e.target.closest && e.target.closest('a[href]');" +
            "    if (!a) return;" +
            "    boost(a.getAttribute('href'));" +
            "  }" +
            "  document.addEventListener('touchstart', touchHandler, { capture: true, passive: true });" +
            "  document.addEventListener('pointerdown', touchHandler, { capture: true, passive: true });" +
            // When scrolling stops, boost every currently visible link.
            "  var scrollStopTimer = null;" +
            "  function onScrollStop(){" +
            "    scrollStopTimer = null;" +
            "    if (navigating) return;" +
            "    visibleLinks.forEach(function(el){" +
            "      var href = el.getAttribute('href');" +
            "      if (href) boost(href);" +
            "    });" +
            "  }" +
            "  document.addEventListener('scroll', function(){" +
            "    if (scrollStopTimer) clearTimeout(scrollStopTimer);" +
            "    scrollStopTimer = setTimeout(onScrollStop, 50);" +
            "  }, { passive: true, capture: true });" +
            "  document.addEventListener('scrollend', onScrollStop, { passive: true, capture: true });" +
            // Boot: observe all links, boost the ones already on screen, and
            // watch for links added later.
            "  function boot(){" +
            "    observeAll();" +
            "    var vh = window.innerHeight, vw = window.innerWidth;" +
            "    var links0 = document.querySelectorAll('a[href]');" +
            "    for (var i0 = 0; i0 < links0.length; i0++) {" +
            "      var rect0 = links0[i0].getBoundingClientRect();" +
            "      if (rect0.bottom < 0 || rect0.top > vh || rect0.right < 0 || rect0.left > vw) continue;" +
            "      var href0 = links0[i0].getAttribute('href');" +
            "      if (href0) boost(href0);" +
            "    }" +
            "    var mo = new MutationObserver(function(muts){" +
            "      for (var i = 0; i < muts.length; i++) {" +
            "        var m = muts[i];" +
            "        for (var j = 0; j < m.addedNodes.length; j++) {" +
            "          var n = m.addedNodes[j];" +
            "          if (!n || n.nodeType !== 1) continue;" +
            "          if (n.tagName === 'A' && n.getAttribute('href')) io.observe(n);" +
            "          else if (n.querySelectorAll) observeAll(n);" +
            "        }" +
            "      }" +
            "    });" +
            "    try { mo.observe(document.body, { childList: true, subtree: true }); } catch(_) {}" +
            "  }" +
            "  if (document.readyState === 'loading') {" +
            "    document.addEventListener('DOMContentLoaded', boot);" +
            "  } else { boot(); }" +
            "})();";
    }

    /**
     * Nested-scroll guard — on touch devices, disables native swipe-to-refresh
     * (`swipe_refresh.set`) while a touch starts inside a vertically scrollable
     * element that is not at its top, and re-enables it on touchend/touchcancel.
     */
    public static String nestedScrollGuardJS() {
        // Installed only where ontouchstart exists. On touchstart it walks up from the target,
        // through at most 30 elements, to the nearest element other than body or the root whose
        // overflow-y is auto, scroll or overlay and whose content is taller than its box. If that
        // element is scrolled below its top, swipe-to-refresh is disabled once; touchend or
        // touchcancel re-enables it only if this script disabled it. A list scrolled 300px
        // therefore scrolls up on a downward pull instead of refreshing, while at scrollTop 0
        // refresh stays on. Only the nearest scroller counts, even when an outer one is scrolled.
        return
            "(function(){" +
            "  if (!('ontouchstart' in window)) return;" +
            "  var bridge = function(enabled){" +
            "    try { if (window.AppressNativeBridge && window.AppressNativeBridge.postMessage) {" +
            "      window.AppressNativeBridge.postMessage(JSON.stringify({type:'swipe_refresh.set', enabled: !!enabled}));" +
            "    } } catch(e){}" +
            "  };" +
            "  function isVScrollable(el){" +
            "    if (!el || el.nodeType !== 1) return false;" +
            "    if (el === document.body || el === document.documentElement) return false;" +
            "    var s; try { s = window.getComputedStyle(el); } catch(e){ return false; }" +
            "    var oy = s.overflowY;" +
            "    if (oy !== 'auto' && oy !== 'scroll' && oy !== 'overlay') return false;" +
            "    return el.scrollHeight > el.clientHeight;" +
            "  }" +
            "  function findScrollableAncestor(target){" +
            "    var el = target;" +
            "    var hops = 0;" +
            "    while (el && hops < 30) {" +
            "      if (isVScrollable(el)) return el;" +
            "      el = el.parentElement;" +
            "      hops++;" +
            "    }" +
            "    return null;" +
            "  }" +
            "  var disabled = false;" +
            "  document.addEventListener('touchstart', function(e){" +
            "    var t = e.target || e.srcElement;" +
            "    var sc = findScrollableAncestor(t);" +
            "    if (sc && sc.scrollTop > 0) {" +
            "      if (!disabled) { disabled = true; bridge(false); }" +
            "    }" +
            "  }, {capture:true, passive:true});" +
            "  function reEnable(){" +
            "    if (disabled) { disabled = false; bridge(true); }" +
            "  }" +
            "  document.addEventListener('touchend',    reEnable, {capture:true, passive:true});" +
            "  document.addEventListener('touchcancel', reEnable, {capture:true, passive:true});" +
            "})();";
    }

    /**
     * Injects the full slave hook set into a content WebView. Runs directly on
     * the main thread; otherwise posts to it and skips detached WebViews.
     */
    public static void injectMasterHook(WebView view, String appId) {
        // A null view is ignored; nothing is built, evaluated or posted.
        if (view == null) {
            return;
        }
        // Joined into one script, so an uncaught top-level error in one snippet stops the snippets
        // after it. viewportLockJS comes first so zoom is locked as early as possible, and
        // coreSlaveJS precedes the rest so window.Appress and its bridge aliases exist while they
        // install. The click interceptor reads window.Appress.prefetch only when a click happens,
        // so prefetchOnVisibleJS can come last. The string, including the preview flag, is built
        // on the calling thread before any posting.
        String js = viewportLockJS() + coreSlaveJS(appId) + authOverlayJS() + linkInterceptJS() + qrScannerInterceptJS()
                + scrollTrackerJS() + notificationRealtimeJS() + prefetchOnVisibleJS();
        // WebView methods must be called on the main thread; when already there the script is
        // evaluated directly, without the attachment check used on the posted path.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // evaluateJavascript returns before the page finishes running the script, and the null
            // callback means the script's result is discarded.
            view.evaluateJavascript(js, null);
            return;
        }
        // From any other thread the evaluation is posted to the main looper and runs later, after
        // this method has already returned.
        new Handler(Looper.getMainLooper()).post(() -> {
            // A view removed from its parent before the posted task ran is skipped instead of
            // being evaluated.
            if (view.getParent() != null) {
                view.evaluateJavascript(js, null);
            }
        });
    }

    /**
     * Injects the reduced hook set used by menu WebViews (no link interception,
     * scroll tracking or prefetching).
     */
    public static void injectMenuHook(WebView view, String appId) {
        // Same null rule as injectMasterHook: nothing happens for a missing view.
        if (view == null) {
            return;
        }
        // Omits viewport locking, the click interceptor, scroll reports and prefetching, so links
        // in a menu WebView navigate inside it, no scroll_delta messages are sent and this bundle
        // defines no window.Appress.prefetch. coreSlaveJS still comes first so the bridge aliases
        // exist before the overlay and scanner snippets install. Threading follows
        // injectMasterHook.
        String js = coreSlaveJS(appId) + authOverlayJS() + qrScannerInterceptJS() + notificationRealtimeJS();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            view.evaluateJavascript(js, null);
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (view.getParent() != null) {
                view.evaluateJavascript(js, null);
            }
        });
    }
}
