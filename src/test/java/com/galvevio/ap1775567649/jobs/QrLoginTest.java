/*
 * Exercises QR scanning from the page's scan button. scan posts open_qr_scanner, checks that
 * ZXing's CaptureActivity was started with the controller's request code, and hands back a QR
 * result as the scanner would. Login codes of the form appress-login:1:host:token raise a confirm
 * dialog, and the test site records approve or deny. Codes for another host and plain text are
 * refused with titled alerts. URLs on the site open as app screens, and other URLs open in the
 * in-app browser.
 */
package com.galvevio.ap1775567649.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.galvevio.ap1775567649.AppHarness;
import com.galvevio.ap1775567649.controllers.AppressAppController;
import com.galvevio.ap1775567649.controllers.AppressQrLoginController;
import com.galvevio.ap1775567649.views.AppressInAppBrowserView;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 10: QR login. ZXing's scanner is played by delivering its CaptureActivity's result. */
@RunWith(RobolectricTestRunner.class)
public class QrLoginTest {

    /** The page's scan button, then the scanner reading `contents`. */
    static void scan(AppHarness app, String contents) {
        AppHarness.post(app.activeTab(), "{\"type\":\"open_qr_scanner\"}");
        // This is the next activity started for result, so the scan request must have been made by
        // the page message above.
        ShadowActivity.IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(AppressQrLoginController.REQUEST_CODE_SCAN, started.requestCode);
        // SCAN_RESULT and SCAN_RESULT_FORMAT are the extras CaptureActivity returns; idle() lets
        // the app handle the result before the caller checks dialogs.
        shadowOf(app.activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        AppHarness.idle();
    }

    static String alertTitle() {
        // Reads the title of the most recent alert dialog, whichever scan raised it.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void approvedLoginCodeIsPostedToTheSiteWithTheSession() throws Exception {
        try (AppHarness app = AppHarness.started()) {
            // Signs in first, so the approval can be sent with the user's session.
            app.login("alice");
            scan(app, "appress-login:1:127.0.0.1:qr-pending-1");
            assertEquals("Sign in to website?", alertTitle());
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The decision reaches the site asynchronously, so the test waits for it and for the
            // toast instead of asserting at once.
            AppHarness.await(() -> "approve".equals(app.site.qrDecision("qr-pending-1")));
            AppHarness.await(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Sign-in approved on web.", ShadowToast.getTextOfLatestToast());

            // the same code again: the site refuses it and the user is told
            scan(app, "appress-login:1:127.0.0.1:qr-pending-1");
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The latest toast still holds the earlier success text, so the wait is for it to
            // change before reading the failure message.
            AppHarness.await(() -> !"Sign-in approved on web.".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("Sign-in failed. Try again.", ShadowToast.getTextOfLatestToast());

            scan(app, "appress-login:1:127.0.0.1:qr-pending-2");
            // The negative button sends "deny" for the second token.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            AppHarness.await(() -> "deny".equals(app.site.qrDecision("qr-pending-2")));
        }
    }

    @Test
    public void urlCodesOpenInTheAppOrBrowserAndOtherCodesAreRefused() throws Exception {
        try (AppHarness app = AppHarness.started()) {
            scan(app, "appress-login:1:other-site.example:qr-pending-1");
            assertEquals("Wrong website", alertTitle());
            // A refused host sends no decision, so the site has none stored for the token.
            assertNull(app.site.qrDecision("qr-pending-1"));

            scan(app, "just some text");
            assertEquals("Unsupported QR code", alertTitle());

            scan(app, app.site.origin() + "/blog/post-1/");
            // A URL on the site's origin is loaded as a pushed screen.
            assertEquals(app.site.origin() + "/blog/post-1/", AppHarness.loadedUrl(AppHarness.topScreen()));

            scan(app, "https://elsewhere.example/qr");
            // A URL on another host opens an in-app browser view inside the global root frame.
            assertNotNull(AppHarness.find(AppressAppController.router.globalRootFrame, AppressInAppBrowserView.class));
        }
    }
}
