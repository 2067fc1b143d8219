/*
 * Checks how SceneManager stores SmartScene objects through loadAll, upsert, findById and delete.
 * It also checks how ensurePresets builds preset scenes from the DaoUtil device list. Each test
 * uses a new manager on the Robolectric application. describe flattens a scene's actions into text
 * of id, name, cmd and delay, so action lists compare as strings.
 */
package com.dorletec.module.smarthub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dorletec.dao.DaoUtil;
import com.dorletec.module.smarthub.model.SceneAction;
import com.dorletec.module.smarthub.model.SmartScene;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SceneManagerTest {

    private Application app;
    private SceneManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = new SceneManager(app);
    }

    private static SmartScene scene(String name) {
        SmartScene scene = new SmartScene();
        scene.id = SceneManager.newId();
        scene.name = name;
        return scene;
    }

    private static List<String> describe(SmartScene scene) {
        List<String> steps = new ArrayList<>();
        for (SceneAction a : scene.actions) {
            steps.add(a.deviceId + " " + a.deviceName + " " + a.cmd + " " + a.delayMs);
        }
        return steps;
    }

    @Test
    public void storesReplacesFindsAndDeletesScenes() {
        assertTrue(manager.loadAll().isEmpty());
        SmartScene movie = scene("观影");
        movie.description = "开电视";
        movie.iconType = 2;
        movie.preset = true;
        movie.actions.add(new SceneAction(4, "电视", "power", 0));
        movie.actions.add(new SceneAction(4, "电视", "vol-", 400));
        SmartScene sleep = scene("就寝");
        // Upserting movie again after the rename replaces the stored copy in place: the count
        // stays at two and movie keeps index 0.
        manager.upsert(movie);
        manager.upsert(sleep);
        movie.name = "影院";
        manager.upsert(movie);

        List<SmartScene> all = manager.loadAll();
        assertEquals(2, all.size());
        SmartScene back = all.get(0);
        assertEquals(movie.id, back.id);
        assertEquals("影院", back.name);
        assertEquals("开电视", back.description);
        assertEquals(2, back.iconType);
        assertTrue(back.preset);
        // The description, icon, preset flag and both actions survive the round trip through
        // storage.
        assertEquals(describe(movie), describe(back));
        assertEquals("就寝", manager.findById(sleep.id).name);
        // An unknown id gives null rather than an exception.
        assertNull(manager.findById("none"));

        manager.delete(movie.id);
        assertNull(manager.findById(movie.id));
        assertEquals(1, manager.loadAll().size());
    }

    @Test
    public void presetsPickDevicesByNameOnlyIntoAnEmptyStore() {
        // Three devices for the presets to pick by name, so each preset action can be checked
        // against a specific id.
        TestDevices.add(app, 1, "卧室空调");
        TestDevices.add(app, 2, "客厅电视");
        TestDevices.add(app, 3, "投影仪");
        manager.ensurePresets(new DaoUtil(app).getDeviceList());

        List<SmartScene> all = manager.loadAll();
        assertEquals(4, all.size());
        assertEquals("沉浸影院", all.get(0).name);
        // The first preset uses device 2 for power and vol- and device 3 for mute after an 800 ms
        // delay. The fourth sends power to all three devices in id order.
        assertEquals(List.of("2 客厅电视 power 0", "2 客厅电视 vol- 400", "3 投影仪 mute 800"), describe(all.get(0)));
        assertEquals(List.of("2 客厅电视 power 0", "1 卧室空调 poweroff 500"), describe(all.get(1)));
        assertEquals("温馨回家", all.get(2).name);
        assertEquals(List.of("1 卧室空调 power 0", "2 客厅电视 power 0", "3 投影仪 power 0"), describe(all.get(3)));

        // Once one preset is deleted the store is no longer empty, so a second ensurePresets adds
        // nothing back and three scenes remain.
        manager.delete("preset_sleep");
        manager.ensurePresets(new DaoUtil(app).getDeviceList());
        assertEquals(3, manager.loadAll().size());
    }

    @Test
    public void presetsFallBackToTheFirstDevice() {
        // With a single device, preset_sleep uses it for both of its steps, as the first device in
        // the list.
        TestDevices.add(app, 5, "风扇");
        manager.ensurePresets(new DaoUtil(app).getDeviceList());

        assertEquals(List.of("5 风扇 power 0", "5 风扇 poweroff 500"), describe(manager.findById("preset_sleep")));
    }

    @Test
    public void presetsWithoutADeviceListAreSavedEmpty() {
        // A null device list still saves all four presets, and the fourth of them has no actions.
        manager.ensurePresets(null);

        List<SmartScene> all = manager.loadAll();
        assertEquals(4, all.size());
        assertTrue(all.get(3).actions.isEmpty());
    }
}
