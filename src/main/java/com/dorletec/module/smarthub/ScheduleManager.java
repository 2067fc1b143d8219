/*
 * Stores daily schedules as one JSON array string under the key "items" in a private
 * SharedPreferences file, and registers or cancels a repeating daily wake-up alarm for each one.
 * Every change reads the full list with loadAll, edits it in memory and writes it back with
 * saveAll, so no list is cached between calls. scheduleAlarm and cancelAlarm build the same
 * broadcast intent and use id.hashCode() as the request code, so a cancel matches the alarm
 * registered for that id. ScheduleReceiver gets the broadcast and looks the schedule up again by
 * id.
 */
package com.dorletec.module.smarthub;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dorletec.module.smarthub.model.SmartSchedule;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 定时任务：持久化 + AlarmManager 调度
 */
public class ScheduleManager {

    /**
     * Name of the preference file; renaming it would leave schedules saved under the old name
     * unread.
     */
    private static final String PREF = "smart_schedule_v1";

    /**
     * Action set on every alarm intent; scheduleAlarm and cancelAlarm must both use it so the
     * cancelled PendingIntent matches the registered one.
     */
    public static final String ACTION_RUN = "com.dorletec.remoter.SMART_SCHEDULE_RUN";
    /**
     * Key for the schedule id extra, which ScheduleReceiver reads back with the same constant.
     */
    public static final String EXTRA_ID = "schedule_id";

    private final Context context;
    private final SharedPreferences prefs;

    public ScheduleManager(Context context) {
        // Keeps the application context, so a manager built from an Activity does not hold on to
        // that Activity.
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /**
     * Parses the stored array into new SmartSchedule objects on every call, so changes to the
     * returned list stay unsaved until saveAll. A missing or empty value gives an empty list; if
     * one entry fails to parse, the error is printed and the entries parsed before it are
     * returned.
     */
    public List<SmartSchedule> loadAll() {
        List<SmartSchedule> list = new ArrayList<>();
        String json = prefs.getString("items", "");
        if (TextUtils.isEmpty(json)) {
            return list;
        }
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                list.add(SmartSchedule.fromJson(arr.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Replaces the whole stored array, and apply() writes it asynchronously; if any toJson call
     * throws, nothing is written.
     */
    public void saveAll(List<SmartSchedule> list) {
        JSONArray arr = new JSONArray();
        try {
            for (SmartSchedule s : list) {
                arr.put(s.toJson());
            }
            prefs.edit().putString("items", arr.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the first entry with the same id in place, keeping its position, or appends it if
     * none matches; after saving, the alarm is registered or cancelled to follow the enabled flag.
     */
    public void upsert(SmartSchedule schedule) {
        List<SmartSchedule> list = loadAll();
        boolean found = false;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id.equals(schedule.id)) {
                list.set(i, schedule);
                found = true;
                break;
            }
        }
        if (!found) {
            list.add(schedule);
        }
        saveAll(list);
        if (schedule.enabled) {
            scheduleAlarm(schedule);
        } else {
            cancelAlarm(schedule.id);
        }
    }

    /**
     * Walks backward so that removing an entry does not shift the indices still to be visited;
     * every entry with this id is removed, and the alarm is cancelled even when none matched.
     */
    public void delete(String id) {
        List<SmartSchedule> list = loadAll();
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).id.equals(id)) {
                list.remove(i);
            }
        }
        saveAll(list);
        cancelAlarm(id);
    }

    /**
     * Linear scan over a fresh load; returns null when no id matches.
     */
    public SmartSchedule find(String id) {
        for (SmartSchedule s : loadAll()) {
            if (s.id.equals(id)) {
                return s;
            }
        }
        return null;
    }

    /**
     * Registers alarms for enabled schedules only; disabled ones are not cancelled here. Setting
     * an alarm again with a matching PendingIntent replaces the earlier one instead of adding a
     * second.
     */
    public void rescheduleAll() {
        for (SmartSchedule s : loadAll()) {
            if (s.enabled) {
                scheduleAlarm(s);
            }
        }
    }

    /**
     * The first trigger is today at hour:minute:00, or tomorrow if that time has passed. For
     * example, at 23:10 a 22:30 schedule first fires tomorrow at 22:30, then every INTERVAL_DAY
     * after that.
     */
    public void scheduleAlarm(SmartSchedule schedule) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, schedule.hour);
        cal.set(Calendar.MINUTE, schedule.minute);
        cal.set(Calendar.SECOND, 0);
        // Using <= means a time equal to now also moves to the next day.
        if (cal.getTimeInMillis() <= System.currentTimeMillis()) {
            cal.add(Calendar.DAY_OF_YEAR, 1);
        }

        Intent intent = new Intent(context, ScheduleReceiver.class);
        intent.setAction(ACTION_RUN);
        intent.putExtra(EXTRA_ID, schedule.id);

        // The request code keeps each schedule's PendingIntent separate, and FLAG_UPDATE_CURRENT
        // refreshes the extras of an existing match.
        PendingIntent pi = PendingIntent.getBroadcast(
                context,
                schedule.id.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // When the alarm service is unavailable, the schedule is saved but gets no alarm, and no
        // error is reported.
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            am.setRepeating(
                    AlarmManager.RTC_WAKEUP,
                    cal.getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY,
                    pi);
        }
    }

    /**
     * Builds the intent exactly as scheduleAlarm does so that AlarmManager.cancel finds the same
     * PendingIntent.
     */
    public void cancelAlarm(String id) {
        Intent intent = new Intent(context, ScheduleReceiver.class);
        intent.setAction(ACTION_RUN);
        intent.putExtra(EXTRA_ID, id);
        PendingIntent pi = PendingIntent.getBroadcast(
                context,
                id.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            am.cancel(pi);
        }
    }

    /**
     * A random UUID string used as the schedule id.
     */
    public static String newId() {
        return UUID.randomUUID().toString();
    }
}
