/*
 * Replaces Robolectric's WebView shadow so a test can read back every evaluated script in order,
 * with its callback. shadowOf(wv).getLastEvaluatedJavascript() gives only the latest one.
 */
package com.galvevio.ap1775567649;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView, keeping every script evaluated in it (the pages' view of the app). */
@Implements(WebView.class)
public class ShadowRecordingWebView extends ShadowWebView {

    public final List<String> scripts = new ArrayList<>();
    public final List<ValueCallback<String>> callbacks = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // Both lists are filled before the superclass call, so the last-evaluated value read
        // through shadowOf matches the last entry of scripts.
        scripts.add(script);
        callbacks.add(callback);
        super.evaluateJavascript(script, callback);
    }
}
