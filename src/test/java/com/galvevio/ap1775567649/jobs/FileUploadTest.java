/*
 * Exercises the WebChromeClient that the app sets on the active tab's WebView, both for file
 * inputs and for a page's camera and microphone requests. For an image input, the test expects a
 * permission request for the camera and media images, grants it, and then picks a source from the
 * chooser dialog's list. Source 0 is the in-app camera, run here in its own ActivityController,
 * whose gallery tile returns a picked photo. Source 2 is the document picker, whose multi-item
 * ClipData must come back in order. A second test checks that a page permission request is granted
 * only those resources whose app permissions are held.
 */
package com.galvevio.ap1775567649.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.galvevio.ap1775567649.AppHarness;
import com.galvevio.ap1775567649.views.AppressInAppCameraActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import com.galvevio.ap1775567649.services.AppressFileChooserServiceTest;

/** Job 8: a page's file input and its camera and microphone requests. */
@RunWith(RobolectricTestRunner.class)
public class FileUploadTest {

    /**
     * Clicks item which in the list of the latest AlertDialog, passing the same index as position
     * and as id. The index follows the order of the app's source list: 0 is the camera and 2 is
     * the file picker here.
     */
    static void chooseSource(int which) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getChildAt(which), which, which);
        AppHarness.idle();
    }

    @Test
    public void fileInputAsksPermissionsThenTheInAppCameraOrTheFilePickerAnswersThePage() throws Exception {
        try (AppHarness app = AppHarness.started()) {
            WebChromeClient chrome = shadowOf(app.activeTab().view.webView).getWebChromeClient();
            // answers::add is passed as each chooser's callback, so results pile up in call order:
            // index 0 holds the camera answer and index 1 the picker answer.
            List<Uri[]> answers = new ArrayList<>();

            // image input: the app asks for the camera and media permissions first
            chrome.onShowFileChooser(app.activeTab().view.webView, answers::add, AppressFileChooserServiceTest.params("image/*", false));
            AppHarness.idle();
            ShadowActivity.PermissionsRequest asked = shadowOf(app.activity).getLastRequestedPermission();
            // The array is compared in order, so the app must ask for CAMERA before
            // READ_MEDIA_IMAGES.
            assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES}, asked.requestedPermissions);
            shadowOf(app.activity.getApplication()).grantPermissions(asked.requestedPermissions);
            // Granting on the shadow application does not answer the activity. The result is
            // delivered by hand with the same request code and one PERMISSION_GRANTED per
            // permission.
            app.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
            AppHarness.idle();

            // camera source: the in-app camera, whose gallery button hands a picked photo back
            chooseSource(0);
            ShadowActivity.IntentForResult camera = shadowOf(app.activity).getNextStartedActivityForResult();
            assertEquals(AppressInAppCameraActivity.class.getName(), camera.intent.getComponent().getClassName());
            Uri photo = Uri.parse("content://media/external/images/media/42");
            // The camera activity is built from the exact intent the app started, so whatever that
            // intent carries reaches it. The try block closes the controller afterwards.
            try (ActivityController<AppressInAppCameraActivity> cam = Robolectric.buildActivity(AppressInAppCameraActivity.class, camera.intent).setup()) {
                AppressInAppCameraActivity activity = cam.get();
                // Index 1 among the clickable views of the decor tree is taken as the gallery
                // tile, so this depends on the view order in the camera screen.
                AppHarness.clickables(activity.getWindow().getDecorView()).get(1).performClick();   // gallery tile
                ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
                assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
                // Returning RESULT_OK with the photo as data to the pick request should make the
                // camera activity set its own result and finish.
                shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
                assertTrue(activity.isFinishing());
                // The camera's result code and intent are relayed to the main activity against the
                // original camera intent, which lets the chooser answer the page.
                shadowOf(app.activity).receiveResult(camera.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            }
            AppHarness.idle();
            assertArrayEquals(new Uri[] {photo}, answers.get(0));

            // any file, several at once: the document picker's clip data reaches the page
            chrome.onShowFileChooser(app.activeTab().view.webView, answers::add, AppressFileChooserServiceTest.params("application/pdf", false));
            AppHarness.idle();
            chooseSource(2);
            ShadowActivity.IntentForResult files = shadowOf(app.activity).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_GET_CONTENT, files.intent.getAction());
            Uri a = Uri.parse("content://docs/a.pdf"), b = Uri.parse("content://docs/b.pdf");
            ClipData clip = ClipData.newRawUri("files", a);
            clip.addItem(new ClipData.Item(b));
            // The data URI repeats the clip's first item. The expected answer is {a, b}, so it
            // must not be counted a second time.
            Intent picked = new Intent().setData(a);
            picked.setClipData(clip);
            shadowOf(app.activity).receiveResult(files.intent, Activity.RESULT_OK, picked);
            AppHarness.idle();
            assertArrayEquals(new Uri[] {a, b}, answers.get(1));
        }
    }

    @Test
    public void pageCameraAndMicrophoneRequestsFollowTheAppsPermissions() throws Exception {
        try (AppHarness app = AppHarness.started()) {
            WebChromeClient chrome = shadowOf(app.activeTab().view.webView).getWebChromeClient();
            List<String> granted = new ArrayList<>();
            String[] both = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};
            // Grants are recorded as comma-joined resource strings and denials as "denied", so the
            // list shows each decision in order.
            PermissionRequest request = new PermissionRequest() {
                @Override public Uri getOrigin() { return Uri.parse(app.site.origin()); }
                @Override public String[] getResources() { return both; }
                @Override public void grant(String[] resources) { granted.add(String.join(",", resources)); }
                @Override public void deny() { granted.add("denied"); }
            };
            // No app permission is held yet, so the first request is expected to be denied.
            chrome.onPermissionRequest(request);
            AppHarness.idle();
            shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            // With only CAMERA granted, the same request must be granted video capture alone, as
            // recorded by the second list entry.
            chrome.onPermissionRequest(request);
            AppHarness.idle();
            assertEquals(List.of("denied", PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted);
        }
    }
}
