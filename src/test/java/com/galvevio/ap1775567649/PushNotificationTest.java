/*
 * Checks two push-notification paths against the stub site. In the first, a granted notification
 * permission registers the push token for the signed-in user. In the second, a notification tap
 * delivered as a new intent opens its page on the standalone stack. Both tests drive MainActivity
 * through AppHarness, which runs the main looper while background threads talk to the site, and
 * each try-with-resources close resets the app's static state before the next test.
 */
package com.galvevio.ap1775567649;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.galvevio.ap1775567649.controllers.AppressAppController;
import com.galvevio.ap1775567649.models.AppressScreenNode;

import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubs.site.SiteStub;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    @Test
    public void grantedNotificationPermissionSendsThePushTokenForTheLoggedInUser() throws Exception {
        try (AppHarness app = AppHarness.site()) {
            app.launch();
            app.awaitTabs();
            // The session cookie is set before the permission answer, so the registration that the
            // grant starts is filed under alice.
            app.login("alice");
            // the boot asks for the notification permission under request code 101
            ShadowActivity.PermissionsRequest asked = shadowOf(app.activity).getLastRequestedPermission();
            assertEquals(101, asked.requestCode);
            assertEquals(List.of(Manifest.permission.POST_NOTIFICATIONS), List.of(asked.requestedPermissions));
            // No token exists before the grant, so a token seen later can only come from the
            // permission result.
            assertTrue(app.site.pushTokens("alice").isEmpty());

            // Robolectric shows no dialog, so the permission is first granted on the shadow
            // application and then the result callback is delivered by hand with the same request
            // code.
            shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            app.activity.onRequestPermissionsResult(101, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
            AppHarness.await(() -> !app.site.pushTokens("alice").isEmpty());
            SiteStub.Request sent = app.site.lastAction("push.register_token");
            assertEquals("android", sent.form.get("platform"));
            assertEquals("3", sent.form.get("app_id"));
            assertEquals("AppressApp/Android", sent.header("User-Agent"));

            // the same token for the same user is not sent again
            AppressAppController.syncFcmToken(app.activity);
            // An always-true condition still idles the main looper once for 50 ms, which gives the
            // second sync its turn before the register requests are counted.
            AppHarness.await(() -> true);
            assertEquals(1, app.site.requests().stream().filter(r -> "push.register_token".equals(r.action())).count());
        }
    }

    @Test
    public void tappedNotificationOpensItsPageAndTellsThePages() throws Exception {
        try (AppHarness app = AppHarness.started()) {
            String page = app.site.origin() + "/blog/post-1/";
            // newIntent hands the intent to the running activity as a notification tap would, with
            // the target page in the "url" extra.
            app.controller.newIntent(new Intent(app.activity, MainActivity.class).putExtra("url", page));
            AppHarness.await(() -> !AppressAppController.router.activeScreenStack.isEmpty());
            List<AppressScreenNode> stack = AppressAppController.router.activeScreenStack;
            assertEquals(page, AppHarness.loadedUrl(stack.get(stack.size() - 1)));
            // Tab 0's WebView is checked for the change event, so a page under the pushed screen
            // is told as well.
            assertTrue(AppHarness.evaluated(app.tab(0).view.webView).contains("appress:notification:changed"));
        }
    }
}
