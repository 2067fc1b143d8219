/*
 * Drives ScheduleListActivity under Robolectric and checks that its list, add form, switches and
 * long-press delete keep the ScheduleManager store and AlarmManager in step. Each test puts
 * devices into remoter.db with TestDevices and opens the activity. It then acts on views or
 * dialogs and idles the main looper so posted work runs. Last, it reads the stored schedules, the
 * armed alarms and the latest toast. An enabled schedule is expected to have exactly one armed
 * daily alarm, and a disabled or deleted one none.
 */
package com.dorletec.module.smarthub.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.dorletec.module.smarthub.ScheduleManager;
import com.dorletec.module.smarthub.TestDevices;
import com.dorletec.module.smarthub.model.SmartSchedule;
import com.dorletec.remoter.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScheduleListActivityTest {

    private Application app;
    private ScheduleManager manager;
    /**
     * Robolectric shadow of the system AlarmManager, used to inspect which alarms are armed.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = new ScheduleManager(app);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private static SmartSchedule schedule(String title, int hour, int minute, boolean enabled) {
        SmartSchedule s = new SmartSchedule();
        s.id = ScheduleManager.newId();
        s.title = title;
        s.deviceId = 1;
        s.deviceName = "客厅电视";
        s.cmd = "power";
        s.hour = hour;
        s.minute = minute;
        s.enabled = enabled;
        return s;
    }

    /**
     * Creates, starts and resumes the activity, then idles the main looper so any posted list
     * loading has run before rows are read.
     */
    private RecyclerView open() {
        ScheduleListActivity activity = Robolectric.buildActivity(ScheduleListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.rv_schedules);
    }

    /**
     * Reads a text view from the row bound at position. The holder is null if that row has not
     * been laid out.
     */
    private static String text(RecyclerView rv, int position, int id) {
        return ((TextView) rv.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private static Switch switchAt(RecyclerView rv, int position) {
        return rv.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.schedule_switch);
    }

    @Test
    public void opensWithStoredSchedulesAndRearmsEnabledAlarms() {
        TestDevices.add(app, 1, "客厅电视");
        // One enabled and one disabled schedule. Only the enabled one is expected to be armed
        // after opening.
        manager.saveAll(Arrays.asList(schedule("起床", 7, 5, true), schedule("睡觉", 23, 0, false)));

        RecyclerView rv = open();

        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("起床", text(rv, 0, R.id.schedule_title));
        // The subtitle pads hour and minute to two digits, so 7 and 5 show as 07:05, followed by
        // the device name and command.
        assertEquals("每日 07:05 · 客厅电视 · power", text(rv, 0, R.id.schedule_sub));
        assertTrue(switchAt(rv, 0).isChecked());
        assertFalse(switchAt(rv, 1).isChecked());
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void savesScheduleFromFormAndArmsDailyAlarm() {
        TestDevices.add(app, 1, "客厅电视");
        TestDevices.add(app, 2, "卧室空调");
        RecyclerView rv = open();

        rv.getRootView().findViewById(R.id.fab_add_schedule).performClick();
        // The form is the latest dialog. The title is typed with spaces around it, device index 1
        // is expected to be device 2, the second one added, and command index 2 is expected to be
        // mute.
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.et_schedule_title)).setText(" 起床 ");
        ((Spinner) form.findViewById(R.id.sp_schedule_device)).setSelection(1);
        ((Spinner) form.findViewById(R.id.sp_schedule_cmd)).setSelection(2);
        TextView time = form.findViewById(R.id.tv_pick_time);
        // The form starts at the default time of 22:30 before the picker changes it.
        assertEquals("22:30", time.getText().toString());
        time.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the picker's result update the form's time text.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("07:05", time.getText().toString());
        ((AlertDialog) form).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        List<SmartSchedule> saved = manager.loadAll();
        assertEquals(1, saved.size());
        SmartSchedule s = saved.get(0);
        // The stored title has the surrounding spaces trimmed.
        assertEquals("起床", s.title);
        assertEquals(2, s.deviceId);
        assertEquals("卧室空调", s.deviceName);
        assertEquals("mute", s.cmd);
        assertEquals("每日 07:05 · 卧室空调 · mute", text(rv, 0, R.id.schedule_sub));
        assertEquals("已设定每日定时", ShadowToast.getTextOfLatestToast());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm repeats daily, and its first trigger is at 07:05 local time and in the future,
        // so a time already past today cannot be used unchanged.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, at.get(Calendar.MINUTE));
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
    }

    @Test
    public void blankTitleBecomesDeviceTimerAtDefaultTime() {
        TestDevices.add(app, 1, "客厅电视");
        RecyclerView rv = open();

        // Saving the form untouched uses its defaults.
        rv.getRootView().findViewById(R.id.fab_add_schedule).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        SmartSchedule s = manager.loadAll().get(0);
        // A blank title becomes the device name followed by a space and 定时. The command is power
        // and the time is the default 22:30.
        assertEquals("客厅电视 定时", s.title);
        assertEquals("power", s.cmd);
        assertEquals(22, s.hour);
        assertEquals(30, s.minute);
    }

    @Test
    public void addWithoutDevicesAsksForOneFirst() {
        RecyclerView rv = open();

        // With no device in remoter.db, the add button only shows a toast and opens no dialog.
        rv.getRootView().findViewById(R.id.fab_add_schedule).performClick();

        assertEquals("请先添加设备", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void switchStoresFlagAndCancelsOrArmsAlarm() {
        TestDevices.add(app, 1, "客厅电视");
        manager.upsert(schedule("起床", 7, 5, true));
        RecyclerView rv = open();

        // Each click flips the switch. Off stores enabled as false and leaves no alarm; on stores
        // it as true and arms one again.
        switchAt(rv, 0).performClick();
        assertFalse(manager.loadAll().get(0).enabled);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        switchAt(rv, 0).performClick();
        assertTrue(manager.loadAll().get(0).enabled);
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void longPressDeleteRemovesScheduleAndAlarm() {
        TestDevices.add(app, 1, "客厅电视");
        manager.upsert(schedule("起床", 7, 5, true));
        RecyclerView rv = open();

        // The long press opens a confirm dialog, and its positive button removes the row, the
        // stored schedule and its alarm.
        rv.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, rv.getAdapter().getItemCount());
        assertTrue(manager.loadAll().isEmpty());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
