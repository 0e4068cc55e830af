/*
 * Turns the global config into a JavaScript snippet that loads the configured GA4 measurement ID
 * and blocks other GA IDs, or returns an empty string when nothing is asked for. The snippet
 * replaces window.gtag so that config calls for blocked IDs never reach the data layer. It also
 * wraps document.createElement so that gtag.js script tags for blocked IDs are not loaded.
 */
package com.galvevio.ap1775567649.services;

import org.json.JSONObject;

/**
 * Builds JS that injects GA4; an optional exclude list blocks other GA IDs.
 */
public class AppressAnalyticsService {

    public static String buildInjectionJs(JSONObject globalConfig) {
        if (globalConfig == null) return "";

        String measurementId = globalConfig.optString("google_analytics_id", "").trim();
        // exclude_all_web_ga defaults to true, so a config with none of these keys still yields a
        // snippet, one that blocks every GA ID.
        boolean excludeAll = globalConfig.optBoolean("exclude_all_web_ga", true);
        String excludeRaw = globalConfig.optString("exclude_web_ga_ids", "");

        if (measurementId.isEmpty() && !excludeAll && excludeRaw.trim().isEmpty()) {
            return "";
        }

        StringBuilder excludeJs = new StringBuilder("[");
        boolean first = true;
        // IDs are taken as given after trimming, and blank lines are skipped.
        for (String line : excludeRaw.split("\\r?\\n")) {
            String id = line.trim();
            if (id.isEmpty()) continue;
            if (!first) excludeJs.append(',');
            excludeJs.append('"').append(id.replace("\"", "\\\"")).append('"');
            first = false;
        }
        excludeJs.append(']');

        String mid = measurementId.replace("\"", "\\\"");

        // The configured ID is always allowed, even when excludeAll is on or the same ID also
        // appears in the exclude list. The window flag makes a second injection into the same page
        // a no-op.
        return "(function(){"
            + "if(window.__appressGAInit)return;window.__appressGAInit=true;"
            + "var appId=\"" + mid + "\";"
            + "var excludeAll=" + (excludeAll ? "true" : "false") + ";"
            + "var excludeIds=" + excludeJs.toString() + ";"
            + "var allowed=appId?[appId]:[];"
            + "function blocked(id){if(!id)return false;if(allowed.indexOf(id)!==-1)return false;if(excludeAll)return true;return excludeIds.indexOf(id)!==-1;}"
            + "window.dataLayer=window.dataLayer||[];"
            + "window.gtag=function(){var a=Array.prototype.slice.call(arguments);if(a[0]==='config'&&blocked(a[1]))return;window.dataLayer.push(a);};"
            + "try{var d=Object.getOwnPropertyDescriptor(HTMLScriptElement.prototype,'src')||Object.getOwnPropertyDescriptor(HTMLElement.prototype,'src');"
            + "var oc=document.createElement.bind(document);document.createElement=function(t){var el=oc(t);if((t||'').toLowerCase()==='script'&&d&&d.set){"
            + "Object.defineProperty(el,'src',{configurable:true,set:function(v){try{if(typeof v==='string'&&v.indexOf('googletagmanager.com/gtag/js')!==-1){var m=v.match(/[?&]id=([^&]+)/);if(m&&blocked(decodeURIComponent(m[1])))return;}}catch(e){}d.set.call(this,v);},get:function(){return d.get.call(this);}});"
            + "}return el;};}catch(e){}"
            + "if(appId){try{var s=document.createElement('script');s.async=true;s.src='https://www.googletagmanager.com/gtag/js?id='+encodeURIComponent(appId);"
            + "(document.head||document.documentElement).appendChild(s);window.gtag('js',new Date());window.gtag('config',appId);}catch(e){}}"
            + "})();";
    }
}
