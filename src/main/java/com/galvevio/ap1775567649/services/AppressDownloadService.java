package com.galvevio.ap1775567649.services;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.galvevio.ap1775567649.controllers.AppressAppController;

/**
 * Handles downloads requested inside the Appress WebView.
 *
 * Flow: {@link #confirmAndDownload} shows a confirm dialog; on OK we hand
 * the URL to the system {@link DownloadManager}, forwarding the page's
 * session cookies (captured via {@link CookieManager}) and the Appress
 * User-Agent so auth-gated URLs work. The system then shows its own
 * notification and places the file in the public Downloads directory.
 */
public final class AppressDownloadService {
    private AppressDownloadService() {}

    /**
     * Confirm with the user, then download. The dialog is shown on the UI thread.
     */
    public static void confirmAndDownload(final Activity activity, final String url,
                                          final String suggestedFilename) {
        if (activity == null || url == null || url.isEmpty()) return;
        final String filename = resolveFilename(url, suggestedFilename);

        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setTitle("Download")
                .setMessage("Download \"" + filename + "\"?")
                .setPositiveButton("Download", (d, w) -> startDownload(activity, url, filename))
                .setNegativeButton("Cancel", null)
                .show());
    }

    private static void startDownload(Activity activity, String url, String filename) {
        try {
            DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm == null) {
                Toast.makeText(activity, "Download service unavailable", Toast.LENGTH_LONG).show();
                return;
            }
            Uri uri = Uri.parse(url);
            DownloadManager.Request req = new DownloadManager.Request(uri);
            req.setTitle(filename);
            req.setDescription("Downloading from " + uri.getHost());
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
            req.allowScanningByMediaScanner();

            // Forward the web session so auth-gated URLs work.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null && !cookie.isEmpty()) req.addRequestHeader("Cookie", cookie);
            req.addRequestHeader("User-Agent",
                    AppressAppController.userAgentSuffix != null ? AppressAppController.userAgentSuffix : "Appress");

            dm.enqueue(req);
            Toast.makeText(activity, "Downloading " + filename, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(activity, "Download failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Pick a filename: the server-supplied one if present, else guess from
     * the URL, else a generic fallback.
     */
    private static String resolveFilename(String url, String suggested) {
        String name = baseName(suggested);
        if (name != null && !name.isEmpty() && !"download".equalsIgnoreCase(name)) {
            return name;
        }
        try {
            String guessed = baseName(URLUtil.guessFileName(url, null, null));
            if (guessed != null && !guessed.isEmpty()) return guessed;
        } catch (Exception ignored) {}
        return "download";
    }

    /** Last path segment of a name, or an empty string for "." and "..". */
    private static String baseName(String name) {
        if (name == null) return null;
        int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String base = sep >= 0 ? name.substring(sep + 1) : name;
        if (".".equals(base.trim()) || "..".equals(base.trim())) return "";
        return base;
    }
}
