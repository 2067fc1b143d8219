/*
 * Holds a scene, with its id, display fields, preset flag and ordered action list, and converts it
 * to and from a JSONObject. toJson nests each action's own JSON in an actions array in list order.
 * fromJson rebuilds the list in that same order, so a round trip keeps the sequence of steps.
 */
package com.dorletec.module.smarthub.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 情景：按顺序执行的一组红外动作
 */
public class SmartScene {

    /**
     * A random UUID from SceneManager.newId(), or a fixed "preset_" id for a preset.
     */
    public String id;
    public String name;
    public String description;
    public int iconType;
    public boolean preset;
    /**
     * Starts as an empty list, so fromJson and callers can append without a null check.
     */
    public List<SceneAction> actions = new ArrayList<>();

    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("name", name);
        o.put("description", description);
        o.put("iconType", iconType);
        o.put("preset", preset);
        JSONArray arr = new JSONArray();
        for (SceneAction action : actions) {
            arr.put(action.toJson());
        }
        o.put("actions", arr);
        return o;
    }

    /**
     * id and name are required; the other fields default to empty, 0, false and no actions.
     */
    public static SmartScene fromJson(JSONObject o) throws JSONException {
        SmartScene s = new SmartScene();
        s.id = o.getString("id");
        s.name = o.getString("name");
        s.description = o.optString("description", "");
        s.iconType = o.optInt("iconType", 0);
        s.preset = o.optBoolean("preset", false);
        JSONArray arr = o.optJSONArray("actions");
        // A missing actions key leaves arr null and the loop does nothing. An element that is not
        // an object makes getJSONObject throw.
        for (int i = 0; arr != null && i < arr.length(); i++) {
            s.actions.add(SceneAction.fromJson(arr.getJSONObject(i)));
        }
        return s;
    }
}
