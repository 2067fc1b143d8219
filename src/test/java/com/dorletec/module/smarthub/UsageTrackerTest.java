/*
 * Checks UsageTracker's counters: presses per device and per command, scene runs, gestures and the
 * seven-day history, which the test reads by key from the usage_tracker_v1 preferences. setUp
 * clears the singleton, so each test starts with a new tracker.
 */
package com.dorletec.module.smarthub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.text.format.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UsageTrackerTest {

    private Application app;
    private UsageTracker usage;

    @Before
    public void setUp() throws Exception {
        TestDevices.resetUsageTracker();
        app = RuntimeEnvironment.getApplication();
        usage = UsageTracker.get(app);
    }

    @Test
    public void countsPressesScenesAndGestures() {
        for (int i = 0; i < 5; i++) {
            usage.recordPress(12, "vol+");
        }
        usage.recordPress(3, "power");
        usage.recordPress(3, "vol+");
        usage.recordSceneRun("观影");
        usage.recordSceneRun("观影");
        usage.recordGesture("swipe_up");

        // Seven presses in all. Device 12 leads with 5, and vol+ leads with 6, because presses of
        // one command on different devices add up.
        assertEquals(7, usage.getTotalPresses());
        assertEquals(7, usage.getTodayPresses());
        assertEquals(2, usage.getSceneRuns());
        assertEquals("设备 #12 (5次)", usage.getTopDeviceLabel());
        assertEquals("vol+ (6次)", usage.getTopCmdLabel());
        assertEquals(1, app.getSharedPreferences("usage_tracker_v1", Context.MODE_PRIVATE).getInt("gesture_swipe_up", 0));
        // The last element of the weekly array is today, so all seven of today's presses land at
        // index 6.
        assertEquals(7, usage.getWeeklyCounts()[6]);
    }

    @Test
    public void emptyTrackerHasNoData() {
        assertEquals("暂无数据", usage.getTopDeviceLabel());
        assertEquals("暂无数据", usage.getTopCmdLabel());
        assertArrayEquals(new int[7], usage.getWeeklyCounts());
    }

    @Test
    public void weeklyCountsEndWithToday() {
        // The date key must use the same yyyy-MM-dd form as the tracker's today_ keys. A count
        // from two days back lands at index 4, which is index 6 minus 2.
        String twoDaysAgo = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                .format(new Date(System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS));
        app.getSharedPreferences("usage_tracker_v1", Context.MODE_PRIVATE).edit()
                .putInt("today_" + twoDaysAgo, 9).apply();
        usage.recordPress(1, "mute");

        assertArrayEquals(new int[]{0, 0, 0, 0, 9, 0, 1}, usage.getWeeklyCounts());
    }
}
