/*
 * Describes one step of a scene and converts it to and from a JSONObject keyed deviceId,
 * deviceName, cmd and delayMs.
 */
package com.dorletec.module.smarthub.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 情景中的一步：向设备发送一条命令，然后等待 delayMs 毫秒
 */
public class SceneAction {

    public int deviceId;
    public String deviceName;
    public String cmd;
    public int delayMs;

    public SceneAction(int deviceId, String deviceName, String cmd, int delayMs) {
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.cmd = cmd;
        this.delayMs = delayMs;
    }

    /**
     * A null deviceName or cmd leaves that key out, because JSONObject.put removes a key whose
     * value is null. fromJson then falls back to empty for deviceName but throws for a missing
     * cmd.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("deviceId", deviceId);
        o.put("deviceName", deviceName);
        o.put("cmd", cmd);
        o.put("delayMs", delayMs);
        return o;
    }

    /**
     * deviceName and delayMs are optional, defaulting to empty and 0; any other missing field
     * throws JSONException.
     */
    public static SceneAction fromJson(JSONObject o) throws JSONException {
        return new SceneAction(o.getInt("deviceId"), o.optString("deviceName", ""),
                o.getString("cmd"), o.optInt("delayMs", 0));
    }
}
