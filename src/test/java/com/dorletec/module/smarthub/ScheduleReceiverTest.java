/*
 * Fires the daily alarm of a stored SmartSchedule under Robolectric and checks the broadcast path.
 * The schedule's key goes through IrEmitterStandIn, is counted in UsageTracker and is announced by
 * a toast. This happens only while the schedule is still stored and enabled.
 */
package com.dorletec.module.smarthub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Looper;

import com.dorletec.module.smarthub.model.SmartSchedule;
import com.dorletec.stubs.IrEmitterStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ScheduleReceiverTest {

    private Application app;
    private IrEmitterStandIn emitter;
    private ScheduleManager manager;
    private SmartSchedule schedule;

    @Before
    public void setUp() throws Exception {
        // The emitter is installed before anything in the test looks up the consumer IR service.
        // upsert is expected to arm the alarm that armedAlarm reads.
        emitter = IrEmitterStandIn.install();
        TestDevices.resetUsageTracker();
        app = RuntimeEnvironment.getApplication();
        TestDevices.add(app, 3, "客厅电视", "power", TestDevices.POWER);
        manager = new ScheduleManager(app);
        schedule = new SmartSchedule();
        schedule.id = ScheduleManager.newId();
        schedule.title = "起床";
        schedule.deviceId = 3;
        schedule.deviceName = "客厅电视";
        schedule.cmd = "power";
        schedule.hour = 7;
        manager.upsert(schedule);
    }

    /**
     * Sends the alarm's PendingIntent, then runs the main looper for one second so the broadcast
     * and any posted send can finish.
     */
    private void fireAlarm(PendingIntent alarm) throws Exception {
        alarm.send();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private PendingIntent armedAlarm() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation;
    }

    @Test
    public void alarmSendsScheduledKeyAndCountsIt() throws Exception {
        fireAlarm(armedAlarm());

        assertEquals(Collections.singletonList(TestDevices.POWER), emitter.sent);
        UsageTracker usage = UsageTracker.get(app);
        assertEquals(1, usage.getTotalPresses());
        // The scheduled send counts as one press for device 3 and as one scene run.
        assertEquals("设备 #3 (1次)", usage.getTopDeviceLabel());
        assertEquals(1, usage.getSceneRuns());
        assertEquals("定时智控：起床", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void disabledOrDeletedScheduleSendsNothing() throws Exception {
        // The alarm is captured before the schedule changes, so the same intent can be fired once
        // after disabling and again after deleting. Each firing must find the stored schedule
        // unusable and stay silent.
        PendingIntent alarm = armedAlarm();
        schedule.enabled = false;
        manager.saveAll(Collections.singletonList(schedule));
        fireAlarm(alarm);

        manager.delete(schedule.id);
        fireAlarm(alarm);

        assertTrue(emitter.sent.isEmpty());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
