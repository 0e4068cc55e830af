/*
 * Checks that AppressRootUrl reads the root URL from the bundled config and derives its host from
 * it, and that set overrides that URL until reset restores it.
 */
package com.galvevio.ap1775567649.services;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppressRootUrlTest {

    @Test
    public void rootUrlComesFromBundledConfigUntilASettingPointsElsewhere() {
        Context ctx = RuntimeEnvironment.getApplication();
        // server.url of the capacitor.config.json packed into the resource apk
        assertEquals("https://app.example", AppressRootUrl.get(ctx));
        assertEquals("app.example", AppressRootUrl.host(ctx));

        AppressRootUrl.set(ctx, "http://127.0.0.1:8080/");
        // The trailing slash passed to set is gone in what get returns.
        assertEquals("http://127.0.0.1:8080", AppressRootUrl.get(ctx));
        AppressRootUrl.reset(ctx);
        assertEquals("https://app.example", AppressRootUrl.get(ctx));
    }
}
