/*
 * Drives the active tab's WebChromeClient.onShowFileChooser with fake chooser params. It then
 * picks a source from the dialog by list position and checks the intent started for result. The
 * gallery choice must keep the MediaStore collection and type for a video accept type. The files
 * choice must pass file extensions as MIME types.
 */
package com.galvevio.ap1775567649.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.galvevio.ap1775567649.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppressFileChooserServiceTest {

    /**
     * The params carry a single accept type and the capture flag, open one file (MODE_OPEN), and
     * have no title or filename hint; createIntent returns a plain ACTION_GET_CONTENT.
     */
    public static WebChromeClient.FileChooserParams params(String accept, boolean capture) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {accept}; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        };
    }

    @Test
    public void galleryPickKeepsTheMediaStoreAndTheType() throws Exception {
        try (AppHarness app = AppHarness.started()) {
            // Camera and image-media permissions are granted before the chooser opens, which the
            // second test does not do.
            shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
            WebChromeClient chrome = shadowOf(app.activeTab().view.webView).getWebChromeClient();
            // Returning true means the app has taken the file callback; the callback here ignores
            // the chosen URIs.
            assertTrue(chrome.onShowFileChooser(app.activeTab().view.webView, uris -> { }, params("video/mp4", false)));
            AppHarness.idle();
            AlertDialog sources = (AlertDialog) ShadowDialog.getLatestDialog();
            ListView list = sources.getListView();
            // Position 1 of the source list is the gallery choice.
            list.performItemClick(list.getChildAt(1), 1, 1);   // gallery
            AppHarness.idle();
            Intent pick = shadowOf(app.activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, pick.getData());
            assertEquals("video/*", pick.getType());
        }
    }

    @Test
    public void fileExtensionsInTheAcceptListReachThePickerAsTypes() throws Exception {
        try (AppHarness app = AppHarness.started()) {
            WebChromeClient chrome = shadowOf(app.activeTab().view.webView).getWebChromeClient();
            assertTrue(chrome.onShowFileChooser(app.activeTab().view.webView, uris -> { }, params(".pdf", false)));
            AppHarness.idle();
            ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            // Position 2 is the files choice; the extension .pdf reaches the picker as
            // application/pdf in EXTRA_MIME_TYPES.
            list.performItemClick(list.getChildAt(2), 2, 2);   // files
            AppHarness.idle();
            Intent files = shadowOf(app.activity).getNextStartedActivityForResult().intent;
            assertArrayEquals(new String[] {"application/pdf"}, files.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        }
    }
}
