/*
 * Runs native QR scanning through ZXing and sorts the scanned text into one of three outcomes. A
 * login payload is checked against the configured domain's host, confirmed in a dialog, and then
 * POSTed as an approve or deny on a background thread with the WebView's cookies. A same-host
 * http(s) URL opens as a standalone screen, another host opens in the in-app browser, and anything
 * else shows an unsupported alert. The static awaitingScan flag links openScanner to
 * handleActivityResult, so the hosting activity must forward its results here.
 */
package com.galvevio.ap1775567649.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.ScanIntentResult;
import com.journeyapps.barcodescanner.ScanOptions;
import com.galvevio.ap1775567649.models.AppressI18n;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Native QR-code login.
 *
 * Two flows live behind one scanner button:
 *   (a) Login payload: after confirmation we POST qr_login.approve
 *       (or qr_login.deny) with the scanned token.
 *
 *   (b) URL: any HTTP(S) URL. Same-host URLs open as a standalone
 *       screen, others in the in-app browser.
 *
 * ZXing's `CaptureActivity` does the scanning. `MainActivity` routes
 * the result back via `handleActivityResult()` below.
 */
public class AppressQrLoginController {

    /**
     * Identifies the scanner's result in onActivityResult, so it must differ from any other
     * request code the activity uses.
     */
    public static final int REQUEST_CODE_SCAN = 43456;

    /**
     * Set just before the scanner launches and cleared when a result with the scanner code
     * arrives, so repeated button taps cannot stack scanners.
     */
    private static boolean awaitingScan = false;

    public static void openScanner(Activity activity) {
        // Ignore while a scan is already in flight.
        if (awaitingScan) return;

        // Limits scanning to QR codes, with a localized prompt, a beep, locked orientation and no
        // saved barcode image.
        ScanOptions options = new ScanOptions();
        options.setDesiredBarcodeFormats("QR_CODE");
        options.setPrompt(AppressI18n.get("QR_SCANNER_PROMPT"));
        options.setBeepEnabled(true);
        options.setOrientationLocked(true);
        options.setBarcodeImageEnabled(false);
        options.setCaptureActivity(CaptureActivity.class);

        Intent intent = options.createScanIntent(activity);
        awaitingScan = true;
        activity.startActivityForResult(intent, REQUEST_CODE_SCAN);
    }

    /**
     * Called from `MainActivity.onActivityResult()` — keeps the
     * ZXing-specific code out of the activity.
     */
    public static boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Returning false tells the caller the result belongs to some other request.
        if (requestCode != REQUEST_CODE_SCAN) return false;
        // Cleared before the contents are checked, so a cancelled scan still lets the button work
        // again.
        awaitingScan = false;

        ScanIntentResult scanResult = ScanIntentResult.parseActivityResult(resultCode, data);
        // Null contents mean the scan produced nothing, for example when the user backed out. The
        // result is still counted as consumed.
        if (scanResult == null || scanResult.getContents() == null) return true;

        handleScannedPayload(activity, scanResult.getContents());
        return true;
    }

    private static void handleScannedPayload(Activity activity, String scanned) {
        // A null scan becomes an empty string, which fails both parsers: splitting gives one part,
        // and new URL("") throws. It therefore ends at the unsupported alert.
        String raw = scanned == null ? "" : scanned.trim();
        Payload payload = parsePayload(raw);
        if (payload != null) {
            handleLoginPayload(activity, payload);
            return;
        }

        URL url = sanitizedUrl(raw);
        if (url != null) {
            handleUrlPayload(activity, url);
            return;
        }

        showAlert(activity, AppressI18n.get("QR_UNSUPPORTED_TITLE"), AppressI18n.get("QR_UNSUPPORTED_BODY"));
    }

    private static void handleLoginPayload(Activity activity, Payload payload) {
        // The host comparison ignores case. If no expected host can be derived, every login
        // payload is rejected as the wrong site.
        String expectedHost = expectedHost(activity);
        if (expectedHost == null || !expectedHost.equalsIgnoreCase(payload.host)) {
            showAlert(activity, AppressI18n.get("QR_WRONG_SITE_TITLE"), AppressI18n.get("QR_WRONG_SITE_BODY"));
            return;
        }

        // Each button posts its own decision. Dismissing the dialog through cancellation sends
        // nothing.
        new AlertDialog.Builder(activity)
            .setTitle(AppressI18n.get("QR_CONFIRM_TITLE"))
            .setMessage(AppressI18n.get("QR_CONFIRM_BODY"))
            .setNegativeButton(AppressI18n.get("QR_CONFIRM_NO"), (dialog, which) ->
                postDecisionAsync(activity, payload.token, "deny")
            )
            .setPositiveButton(AppressI18n.get("QR_CONFIRM_YES"), (dialog, which) ->
                postDecisionAsync(activity, payload.token, "approve")
            )
            .setCancelable(true)
            .show();
    }

    private static void handleUrlPayload(Activity activity, URL url) {
        String targetHost = url.getHost();
        String expectedHost = expectedHost(activity);
        boolean isStay = (expectedHost != null && !expectedHost.isEmpty())
            && targetHost != null
            && targetHost.equalsIgnoreCase(expectedHost);

        activity.runOnUiThread(() -> {
            // If no router is currently set, the scan is dropped.
            if (AppressAppController.router == null) return;
            if (isStay) {
                AppressAppController.router.pushStandaloneScreen(url.toString(), new JSONObject());
            } else {
                AppressAppController.router.openInAppBrowser(url.toString());
            }
        });
    }

    /**
     * Accepts only http or https with a non-empty host. Malformed text makes the URL constructor
     * throw, which yields null.
     */
    private static URL sanitizedUrl(String raw) {
        try {
            URL url = new URL(raw);
            String protocol = url.getProtocol();
            if (protocol == null) return null;
            String normalized = protocol.toLowerCase();
            if (!normalized.equals("http") && !normalized.equals("https")) return null;
            if (url.getHost() == null || url.getHost().isEmpty()) return null;
            return url;
        } catch (Exception e) {
            return null;
        }
    }

    private static void postDecisionAsync(Activity activity, String token, String decision) {
        // doInBackground does the network call off the main thread, and onPostExecute shows the
        // toast back on the main thread.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                HttpURLConnection conn = null;
                try {
                    String origin = resolveOrigin(activity);
                    if (origin == null || origin.isEmpty()) return false;

                    URL url = new URL(origin + "/?appress=1&action=qr_login." + decision);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                    // Sends the WebView's cookies for the origin, so the request carries the same
                    // session as the web content.
                    String cookies = CookieManager.getInstance().getCookie(origin);
                    if (cookies != null) {
                        conn.setRequestProperty("Cookie", cookies);
                    }

                    conn.setDoOutput(true);
                    String body = "token=" + URLEncoder.encode(token, "UTF-8");
                    try (OutputStream os = conn.getOutputStream()) {
                        os.write(body.getBytes("UTF-8"));
                        os.flush();
                    }

                    int code = conn.getResponseCode();
                    // Only a 2xx status counts as success. Any other status or any exception
                    // yields false.
                    return code >= 200 && code < 300;
                } catch (Exception e) {
                    return false;
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }
            @Override
            protected void onPostExecute(Boolean success) {
                // Only approvals give feedback; a deny finishes silently whether or not it
                // succeeded.
                if (!"approve".equals(decision)) return;
                if (success != null && success) {
                    Toast.makeText(activity, AppressI18n.get("QR_APPROVED_TOAST"), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, AppressI18n.get("QR_FAILED_TOAST"), Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * QR payload format:
     *   appress-login:<version>:<host>:<token>
     * Only version "1" is accepted.
     */
    private static Payload parsePayload(String raw) {
        if (raw == null) return null;
        // The limit of 4 keeps extra colons inside the token: "appress-login:1:example.com:a:b"
        // gives host example.com and token a:b. It also means the host cannot carry a port.
        String[] parts = raw.split(":", 4);
        if (parts.length != 4) return null;
        if (!"appress-login".equals(parts[0])) return null;
        if (!"1".equals(parts[1])) return null;
        if (parts[2].isEmpty() || parts[3].isEmpty()) return null;
        return new Payload(parts[2], parts[3]);
    }

    private static String expectedHost(Context ctx) {
        String domainUrl = AppressAppController.domainUrl;
        if (domainUrl == null || domainUrl.isEmpty()) return null;
        try {
            return new URL(domainUrl).getHost();
        } catch (Exception e) {
            return null;
        }
    }

    private static String resolveOrigin(Context ctx) {
        // An empty origin is turned into null, which makes postDecisionAsync fail before
        // connecting.
        String origin = AppressBridgeController.resolveOriginForAjax();
        if (origin != null && !origin.isEmpty()) return origin;
        return null;
    }

    private static void showAlert(Activity activity, String title, String message) {
        new AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(AppressI18n.get("ALERT_OK"), null)
            .show();
    }

    private static class Payload {
        final String host;
        final String token;
        Payload(String host, String token) {
            this.host = host;
            this.token = token;
        }
    }
}
