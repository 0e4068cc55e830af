/*
 * Drives a page's download_file bridge message through the confirmation dialog into Robolectric's
 * download manager. It then checks the queued request's URI, its title and its session cookie
 * header. A second message, whose URL scheme the download manager refuses, must leave the request
 * count unchanged and raise a toast starting "Download failed". The static confirm helper presses
 * the positive button of the latest dialog, so it must run right after each message that shows a
 * confirmation.
 */
package com.galvevio.ap1775567649.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Pair;

import androidx.appcompat.app.AlertDialog;

import com.galvevio.ap1775567649.AppHarness;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** Job 7: downloads. The download manager is Robolectric's. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    /**
     * Presses the positive button of whichever dialog was shown last, then calls AppHarness.idle
     * before the caller asserts. The cast throws if that dialog is not an androidx AlertDialog.
     */
    static void confirm() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
    }

    @Test
    public void confirmedDownloadGoesToTheDownloadManagerWithThePagesCookie() throws Exception {
        try (AppHarness app = AppHarness.started()) {
            app.login("alice");
            String url = app.site.origin() + "/files/report.pdf";
            // The JSON is built by plain concatenation, so the URL and filename must not contain
            // quotes or backslashes.
            AppHarness.post(app.activeTab(), "{\"type\":\"download_file\",\"url\":\"" + url + "\",\"filename\":\"report.pdf\"}");
            confirm();

            ShadowDownloadManager dm = shadowOf((DownloadManager) app.activity.getSystemService(Context.DOWNLOAD_SERVICE));
            assertEquals(1, dm.getRequestCount());
            // Request ids are not assumed to start at zero. The loop scans upward from 0 to the
            // first id that holds a request, and it ends because the count above is exactly 1.
            long id = 0;
            while (dm.getRequest(id) == null) id++;
            ShadowDownloadManager.ShadowRequest request = shadowOf(dm.getRequest(id));
            assertEquals(url, request.getUri().toString());
            assertEquals("report.pdf", request.getTitle().toString());
            List<Pair<String, String>> headers = request.getRequestHeaders();
            // The logged-in session cookie, recognised by its wordpress_logged_in_ prefix, must be
            // copied onto the request as a Cookie header.
            assertTrue(headers.stream().anyMatch(h -> h.first.equals("Cookie") && h.second.contains("wordpress_logged_in_")));

            // a URL the download manager refuses ends in a message, not a crash
            AppHarness.post(app.activeTab(), "{\"type\":\"download_file\",\"url\":\"ftp://files.example/a.zip\"}");
            confirm();
            // The count is still 1, so the ftp request was never enqueued.
            assertEquals(1, dm.getRequestCount());
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download failed"));
        }
    }
}
