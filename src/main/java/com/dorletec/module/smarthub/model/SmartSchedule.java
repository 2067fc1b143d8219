/*
 * Holds one daily schedule, made of a target device, a command string, a time of day and an
 * enabled flag, and converts it to and from the JSON object that ScheduleManager stores.
 */
package com.dorletec.module.smarthub.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 定时任务：每天到点执行单条命令
 */
public class SmartSchedule {

    public String id;
    public String title;
    /** 关联设备 */
    public int deviceId;
    public String deviceName;
    public String cmd;
    /**
     * Hour in 24-hour form, as it is applied through Calendar.HOUR_OF_DAY.
     */
    public int hour;
    public int minute;
    /**
     * New instances start enabled, and fromJson also defaults to true when the key is absent.
     */
    public boolean enabled = true;

    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("title", title);
        o.put("deviceId", deviceId);
        o.put("deviceName", deviceName);
        o.put("cmd", cmd);
        o.put("hour", hour);
        o.put("minute", minute);
        o.put("enabled", enabled);
        return o;
    }

    /**
     * id, title, deviceId, cmd, hour and minute are required: if one is missing a JSONException is
     * thrown, which stops loadAll at this entry. deviceName falls back to "", and hour and minute
     * are not range-checked.
     */
    public static SmartSchedule fromJson(JSONObject o) throws JSONException {
        SmartSchedule s = new SmartSchedule();
        s.id = o.getString("id");
        s.title = o.getString("title");
        s.deviceId = o.getInt("deviceId");
        s.deviceName = o.optString("deviceName", "");
        s.cmd = o.getString("cmd");
        s.hour = o.getInt("hour");
        s.minute = o.getInt("minute");
        s.enabled = o.optBoolean("enabled", true);
        return s;
    }
}
