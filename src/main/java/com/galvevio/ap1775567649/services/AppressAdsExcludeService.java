/*
 * Turns an ads configuration JSON into a self-contained JavaScript snippet, or returns an empty
 * string when there is nothing to block. Hosts come from the preset groups switched on in
 * disable_web_ads_platforms and from a newline-separated list of custom hosts. Both sources are
 * merged, de-duplicated and sorted, then written as a JS array literal. The snippet filters script
 * and iframe src assignments against that array and removes common ad-slot elements.
 */
package com.galvevio.ap1775567649.services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Builds JS that blocks web-ad hosts and removes ad slots inside the in-app WebView.
 */
public class AppressAdsExcludeService {

    /**
     * Maps each preset key, as spelled in disable_web_ads_platforms, to the host substrings it
     * adds. A key that is in the config but not in this map is ignored.
     */
    private static final Map<String, List<String>> PRESETS = new HashMap<>();
    static {
        PRESETS.put("adsense", Arrays.asList(
            "googlesyndication.com", "doubleclick.net",
            "googleadservices.com", "adtrafficquality.google"));
        PRESETS.put("header_bidding", Arrays.asList(
            "prebid.org", "appnexus.com", "adnxs.com",
            "pubmatic.com", "rubiconproject.com",
            "openx.net", "indexexchange.com", "casalemedia.com"));
        PRESETS.put("ezoic", Arrays.asList(
            "ezoic.net", "ezoic.com", "ezodn.com", "ezoiccdn.com"));
        PRESETS.put("mediavine", Arrays.asList("mediavine.com"));
        PRESETS.put("raptive", Arrays.asList("adthrive.com", "raptive.com"));
        PRESETS.put("media_net", Arrays.asList("media.net"));
        PRESETS.put("taboola_outbrain", Arrays.asList(
            "taboola.com", "outbrain.com"));
        PRESETS.put("amazon_ads", Arrays.asList("amazon-adsystem.com"));
        PRESETS.put("criteo", Arrays.asList("criteo.com", "criteo.net"));
    }

    public static String buildInjectionJs(JSONObject config) {
        if (config == null) return "";
        // The disable_web_ads switch must be true; otherwise no presets or custom hosts are read.
        if (!config.optBoolean("disable_web_ads", false)) return "";

        List<String> hosts = new ArrayList<>();

        JSONObject platforms = config.optJSONObject("disable_web_ads_platforms");
        if (platforms != null) {
            // HashMap iteration order is unspecified, but the later sort makes the output
            // independent of it.
            for (Map.Entry<String, List<String>> e : PRESETS.entrySet()) {
                if (platforms.optBoolean(e.getKey(), false)) {
                    hosts.addAll(e.getValue());
                }
            }
        }

        String customRaw = config.optString("disable_web_ads_custom_hosts", "");
        // Splits on both LF and CRLF line endings. An empty config value gives a single empty
        // line, which is skipped.
        for (String line : customRaw.split("\\r?\\n")) {
            String h = line.trim().toLowerCase();
            if (h.isEmpty()) continue;
            h = h.replaceFirst("^https?://", "").replaceFirst("^\\*\\.", "");
            int slash = h.indexOf('/');
            if (slash >= 0) h = h.substring(0, slash);
            // An entry that was only a scheme, or that started with a slash, is empty at this
            // point and is dropped.
            if (h.isEmpty()) continue;
            hosts.add(h);
        }

        // Returns empty when the switch is on but no preset and no custom line produced a host.
        if (hosts.isEmpty()) return "";

        // LinkedHashSet drops duplicates, such as a custom 'doubleclick.net' that the adsense
        // preset also adds. The sort then puts the hosts in alphabetical order.
        List<String> unique = new ArrayList<>(new LinkedHashSet<>(hosts));
        Collections.sort(unique);

        StringBuilder hostsJs = new StringBuilder("[");
        boolean first = true;
        for (String h : unique) {
            if (!first) hostsJs.append(',');
            // Backslashes are escaped before quotes, so the backslashes added for quotes are not
            // doubled again. This keeps each host a valid JS string literal.
            hostsJs.append('"').append(h.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            first = false;
        }
        hostsJs.append(']');

        // The window flag makes a second injection into the same page a no-op. A URL matches when
        // it contains a listed host as a case-insensitive substring. Only script and iframe
        // elements made through document.createElement get the filtering src setter. Ad slots are
        // removed at DOMContentLoaded, or at once if parsing is done, and again for every added
        // element and under it.
        return "(function(){if(window.__appressAdsExcludeInit)return;window.__appressAdsExcludeInit=true;"
            + "var hosts=" + hostsJs.toString() + ";"
            + "function matchHost(v){if(typeof v!=='string')return false;var lv=v.toLowerCase();"
            + "for(var i=0;i<hosts.length;i++){if(lv.indexOf(hosts[i])!==-1)return true;}return false;}"
            + "try{"
            + "  var d=Object.getOwnPropertyDescriptor(HTMLScriptElement.prototype,'src')||Object.getOwnPropertyDescriptor(HTMLElement.prototype,'src');"
            + "  var di=Object.getOwnPropertyDescriptor(HTMLIFrameElement.prototype,'src')||Object.getOwnPropertyDescriptor(HTMLElement.prototype,'src');"
            + "  var oc=document.createElement.bind(document);"
            + "  document.createElement=function(t){"
            + "    var el=oc(t);"
            + "    var tag=(t||'').toLowerCase();"
            + "    if((tag==='script'||tag==='iframe')&&d&&d.set){"
            + "      Object.defineProperty(el,'src',{configurable:true,set:function(v){try{if(matchHost(v))return;}catch(e){}(tag==='iframe'?di:d).set.call(this,v);},get:function(){return (tag==='iframe'?di:d).get.call(this);}});"
            + "    }"
            + "    return el;"
            + "  };"
            + "}catch(e){}"
            + "function nukeSlots(root){try{"
            + "  var q='ins.adsbygoogle,[id^=\"google_ads_iframe\"],[id^=\"div-gpt-ad-\"],[data-ad-client],[data-ad-slot]';"
            + "  if(root&&root.matches&&root.matches(q)){root.remove();return;}"
            + "  (root||document).querySelectorAll(q).forEach(function(n){n.remove();});"
            + "}catch(e){}}"
            + "if(document.readyState==='loading'){document.addEventListener('DOMContentLoaded',function(){nukeSlots(document);});}else{nukeSlots(document);}"
            + "try{var mo=new MutationObserver(function(m){m.forEach(function(r){r.addedNodes&&r.addedNodes.forEach&&r.addedNodes.forEach(function(n){if(n.nodeType===1){nukeSlots(n);}});});});mo.observe(document.documentElement,{childList:true,subtree:true});}catch(e){}"
            + "})();";
    }
}
