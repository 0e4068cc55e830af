/*
 * Calls the active tab's geolocation prompt with an origin and a callback that records "origin
 * allow". Without the permission, the app asks for fine and coarse location. The test denies the
 * request through onRequestPermissionsResult, and the page gets false. With fine location already
 * granted, the page is answered true straight away.
 */
package com.galvevio.ap1775567649.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.webkit.WebChromeClient;

import com.galvevio.ap1775567649.AppHarness;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AppressGeolocationServiceTest {

    @Test
    public void pageLocationPromptFollowsThePermissionAndTheUsersAnswer() throws Exception {
        try (AppHarness app = AppHarness.started()) {
            WebChromeClient chrome = shadowOf(app.activeTab().view.webView).getWebChromeClient();
            String origin = app.site.origin() + "/";
            List<String> answers = new ArrayList<>();

            // no permission yet: the user is asked, and refuses
            chrome.onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) -> answers.add(o + " " + allow));
            AppHarness.idle();
            ShadowActivity.PermissionsRequest asked = shadowOf(app.activity).getLastRequestedPermission();
            assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, asked.requestedPermissions);
            // The denial is handed to the activity with the same request code, which is how the
            // app links it to the waiting prompt.
            app.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
            AppHarness.idle();
            // Exactly one answer, false, came from the denial.
            assertEquals(List.of(origin + " false"), answers);

            // granted: allowed at once
            shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            chrome.onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) -> answers.add(o + " " + allow));
            // No idle() comes before this check, so the allow is given during the prompt call
            // itself, without a permission request.
            assertEquals(List.of(origin + " false", origin + " true"), answers);
        }
    }
}
