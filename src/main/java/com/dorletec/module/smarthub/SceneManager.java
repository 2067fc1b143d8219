/*
 * Stores all scenes as one JSON array string under the key "scenes" in private SharedPreferences.
 * There is no cache: each operation reads the whole list with loadAll, changes it in memory and
 * writes it all back with saveAll. upsert and delete work on this list, and findById reads it.
 * ensurePresets seeds four preset scenes built from the user's devices, but only when nothing is
 * stored. New scenes can take a random UUID from newId.
 */
package com.dorletec.module.smarthub;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dorletec.entity.Device;
import com.dorletec.module.smarthub.model.SceneAction;
import com.dorletec.module.smarthub.model.SmartScene;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

public class SceneManager {

    private static final String PREF = "smart_scenes_v1";
    private final SharedPreferences prefs;

    public SceneManager(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /**
     * Returns an empty list when nothing is stored; if an entry fails to parse, the scenes read
     * before it are still returned.
     */
    public List<SmartScene> loadAll() {
        List<SmartScene> list = new ArrayList<>();
        String json = prefs.getString("scenes", "");
        if (TextUtils.isEmpty(json)) {
            return list;
        }
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                list.add(SmartScene.fromJson(arr.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * If any toJson throws, nothing is written and the previously stored list stays. apply updates
     * the in-memory preferences at once, so a following loadAll already sees the new list.
     */
    public void saveAll(List<SmartScene> scenes) {
        JSONArray arr = new JSONArray();
        try {
            for (SmartScene scene : scenes) {
                arr.put(scene.toJson());
            }
            prefs.edit().putString("scenes", arr.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the first stored scene with the same id, keeping its position, or else appends the
     * scene; stored ids must be non-null for the comparison.
     */
    public void upsert(SmartScene scene) {
        List<SmartScene> list = loadAll();
        boolean found = false;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id.equals(scene.id)) {
                list.set(i, scene);
                found = true;
                break;
            }
        }
        if (!found) {
            list.add(scene);
        }
        saveAll(list);
    }

    /**
     * Removes every scene with this id, scanning backwards so that removals do not shift the
     * indices still to visit; the list is rewritten even when nothing matched.
     */
    public void delete(String id) {
        List<SmartScene> list = loadAll();
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).id.equals(id)) {
                list.remove(i);
            }
        }
        saveAll(list);
    }

    public SmartScene findById(String id) {
        for (SmartScene scene : loadAll()) {
            if (scene.id.equals(id)) {
                return scene;
            }
        }
        return null;
    }

    /**
     * Does nothing once any scene is stored; if every scene is later deleted, the next call writes
     * the presets again.
     */
    public void ensurePresets(List<Device> devices) {
        List<SmartScene> list = loadAll();
        if (!list.isEmpty()) {
            return;
        }
        // Each lookup returns the first device in list order whose name contains any of the
        // keywords. With a single unmatched device, tv, ac and stb all resolve to that same
        // device.
        Device tv = firstDeviceByName(devices, "电视", "TV", "机顶盒");
        Device ac = firstDeviceByName(devices, "空调", "冷气");
        Device stb = firstDeviceByName(devices, "盒子", "机顶盒", "投影");

        List<SmartScene> presets = new ArrayList<>();

        SmartScene cinema = new SmartScene();
        cinema.id = "preset_cinema";
        cinema.name = "沉浸影院";
        cinema.description = "一键进入观影：开电视、降音量、静音机顶盒";
        cinema.iconType = 0;
        cinema.preset = true;
        // A preset is saved even with no actions when no device is found; execute then reports the
        // scene as empty.
        if (tv != null) {
            // The last argument is the wait after the step. SceneExecutor raises values below 200
            // to 200, so this 0 becomes 200 ms.
            cinema.actions.add(new SceneAction(tv.getDevice_id(), tv.getDevice_name(), "power", 0));
            cinema.actions.add(new SceneAction(tv.getDevice_id(), tv.getDevice_name(), "vol-", 400));
        }
        if (stb != null) {
            cinema.actions.add(new SceneAction(stb.getDevice_id(), stb.getDevice_name(), "mute", 800));
        }
        presets.add(cinema);

        SmartScene sleep = new SmartScene();
        sleep.id = "preset_sleep";
        sleep.name = "静谧就寝";
        sleep.description = "关闭客厅设备，营造安静睡眠环境";
        sleep.iconType = 1;
        sleep.preset = true;
        if (tv != null) {
            sleep.actions.add(new SceneAction(tv.getDevice_id(), tv.getDevice_name(), "power", 0));
        }
        if (ac != null) {
            sleep.actions.add(new SceneAction(ac.getDevice_id(), ac.getDevice_name(), "poweroff", 500));
        }
        presets.add(sleep);

        SmartScene welcome = new SmartScene();
        welcome.id = "preset_home";
        welcome.name = "温馨回家";
        welcome.description = "到家即开：电视欢迎模式";
        welcome.iconType = 2;
        welcome.preset = true;
        if (tv != null) {
            welcome.actions.add(new SceneAction(tv.getDevice_id(), tv.getDevice_name(), "power", 0));
        }
        presets.add(welcome);

        SmartScene eco = new SmartScene();
        eco.id = "preset_eco";
        eco.name = "节能全关";
        eco.description = "离开家时一键关闭所有已绑定设备";
        eco.iconType = 3;
        eco.preset = true;
        // "power" is sent to each device; SceneExecutor falls back to "poweroff" when a device has
        // no "power" key.
        if (devices != null) {
            for (Device device : devices) {
                eco.actions.add(new SceneAction(device.getDevice_id(), device.getDevice_name(), "power", 0));
            }
        }
        presets.add(eco);

        // The presets become the whole stored list. Their fixed ids let upsert replace them in
        // place.
        saveAll(presets);
    }

    // Falls back to the first device when no name matches any keyword
    private Device firstDeviceByName(List<Device> devices, String... keywords) {
        if (devices == null) {
            return null;
        }
        for (Device device : devices) {
            if (device.getDevice_name() == null) {
                continue;
            }
            for (String keyword : keywords) {
                if (device.getDevice_name().contains(keyword)) {
                    return device;
                }
            }
        }
        if (!devices.isEmpty()) {
            return devices.get(0);
        }
        return null;
    }

    public static String newId() {
        return UUID.randomUUID().toString();
    }
}
