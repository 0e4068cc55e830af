/*
 * Checks how the shared AppressNetworkController singleton schedules work when the user counts as
 * idle: a background task queued in the same pass as a normal-priority task stays queued until
 * that normal task is marked done.
 */
package com.galvevio.ap1775567649.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppressNetworkControllerTest {

    @Test
    public void backgroundWaitsWhileNormalWorkStartedInTheSamePassRuns() {
        AppressNetworkController nc = AppressNetworkController.getInstance();
        List<String> started = new ArrayList<>();
        nc.userIdleGraceMs = 0;   // the user is idle
        try {
            AppressNetworkController.Task page = nc.enqueue(AppressNetworkController.PRIORITY_NORMAL, "page", () -> started.add("page"), () -> {});
            nc.enqueue(AppressNetworkController.PRIORITY_BACKGROUND, "preload", () -> started.add("preload"), () -> {});
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(List.of("page"), started);

            nc.markDone(page);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(List.of("page", "preload"), started);
        } finally {
            nc.invalidateAll("test end");
            nc.userIdleGraceMs = 3_000L;
        }
    }
}
