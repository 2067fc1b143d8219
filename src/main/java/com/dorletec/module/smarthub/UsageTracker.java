/*
 * Counts presses, scene runs and gestures in private SharedPreferences, with one int per key. Keys
 * are built from prefixes: "today_" plus a local date, "device_", "cmd_", "scene_" and "gesture_",
 * along with the totals "total_press" and "scene_runs". get returns one shared instance. The
 * getters read these counters back: the top labels scan every key with a given prefix, and the
 * weekly counts read seven daily keys.
 */
package com.dorletec.module.smarthub;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UsageTracker {

    private static final String PREF = "usage_tracker_v1";
    private static UsageTracker instance;
    private final SharedPreferences prefs;

    private UsageTracker(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /**
     * Created on the first call; the context passed to later calls is not used.
     */
    public static UsageTracker get(Context context) {
        if (instance == null) {
            instance = new UsageTracker(context);
        }
        return instance;
    }

    /**
     * Formats the current date in the local time zone, so the daily counter switches to a new key
     * at local midnight and older day keys stay stored.
     */
    private String todayKey() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
    }

    public void recordPress(int deviceId, String cmd) {
        int total = prefs.getInt("total_press", 0) + 1;
        int today = prefs.getInt("today_" + todayKey(), 0) + 1;
        prefs.edit()
                .putInt("total_press", total)
                .putInt("today_" + todayKey(), today)
                .putLong("last_press_time", System.currentTimeMillis())
                .apply();
        // Bumps the per-device and per-command counters that getTopDeviceLabel and getTopCmdLabel
        // rank.
        bumpCounter("device_" + deviceId);
        bumpCounter("cmd_" + cmd);
    }

    public void recordSceneRun(String sceneName) {
        bumpCounter("scene_" + sceneName);
        prefs.edit().putInt("scene_runs", prefs.getInt("scene_runs", 0) + 1).apply();
    }

    public void recordGesture(String gesture) {
        bumpCounter("gesture_" + gesture);
    }

    /**
     * Reads the current value, adds one and writes it back; a missing key counts from 0.
     */
    private void bumpCounter(String key) {
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply();
    }

    public int getTotalPresses() {
        return prefs.getInt("total_press", 0);
    }

    public int getTodayPresses() {
        return prefs.getInt("today_" + todayKey(), 0);
    }

    public int getSceneRuns() {
        return prefs.getInt("scene_runs", 0);
    }

    public String getTopDeviceLabel() {
        return topLabel("device_", "设备 #");
    }

    public String getTopCmdLabel() {
        return topLabel("cmd_", "");
    }

    /**
     * A key wins only with a strictly larger count, so zero counts never win and ties keep the key
     * met first. For example, device_12 with 5 presses yields the label prefix plus "12 (5次)".
     */
    private String topLabel(String prefix, String labelPrefix) {
        String bestKey = null;
        int best = 0;
        for (String key : prefs.getAll().keySet()) {
            if (!key.startsWith(prefix)) {
                continue;
            }
            int count = prefs.getInt(key, 0);
            if (count > best) {
                best = count;
                bestKey = key;
            }
        }
        if (bestKey == null) {
            return "暂无数据";
        }
        String id = bestKey.substring(prefix.length());
        return labelPrefix + id + " (" + best + "次)";
    }

    /** 最近 7 天按键趋势 */
    public int[] getWeeklyCounts() {
        // Index 0 is six days ago and index 6 is today; for i = 0 the code subtracts six days, and
        // days with no presses read as 0.
        int[] counts = new int[7];
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        long now = System.currentTimeMillis();
        for (int i = 0; i < 7; i++) {
            String day = sdf.format(new Date(now - (6 - i) * DateUtils.DAY_IN_MILLIS));
            counts[i] = prefs.getInt("today_" + day, 0);
        }
        return counts;
    }
}
