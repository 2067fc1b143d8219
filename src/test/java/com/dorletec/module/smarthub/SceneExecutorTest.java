/*
 * Runs SceneExecutor under Robolectric against IrEmitterStandIn and checks which key frames are
 * sent and when, plus what the callback, UsageTracker and toast report. Keys are put into
 * remoter.db through TestDevices, and each action's device id and cmd select the key data that the
 * emitter must receive. Each test records the callbacks as text in events, then advances the main
 * looper clock with wait so delayed sends run on schedule.
 */
package com.dorletec.module.smarthub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.dorletec.module.smarthub.model.SceneAction;
import com.dorletec.module.smarthub.model.SmartScene;
import com.dorletec.stubs.IrEmitterStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SceneExecutorTest {

    /**
     * Key data in the carrier-then-durations form, which IrEmitterStandIn rebuilds into the same
     * text, so expected frames compare as strings.
     */
    private static final String VOL_DOWN = "38000,9000,2250,560";
    private static final String MUTE = "36000,2400,600";

    private Application app;
    private final List<String> events = new ArrayList<>();

    /**
     * Turns each callback into one string so a whole run compares as one list: progress as
     * step/total and label, completion as done with the success and failed counts, and errors as
     * the message alone.
     */
    private final SceneExecutor.Callback callback = new SceneExecutor.Callback() {
        @Override
        public void onProgress(int step, int total, String label) {
            events.add(step + "/" + total + " " + label);
        }

        @Override
        public void onComplete(int success, int failed) {
            events.add("done " + success + " " + failed);
        }

        @Override
        public void onError(String message) {
            events.add(message);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Clears the process-wide UsageTracker, so the counts in every test start at zero.
        TestDevices.resetUsageTracker();
        app = RuntimeEnvironment.getApplication();
    }

    private static SmartScene scene(SceneAction... actions) {
        SmartScene scene = new SmartScene();
        scene.id = "s1";
        scene.name = "观影";
        scene.actions.addAll(Arrays.asList(actions));
        return scene;
    }

    /**
     * Moves the main looper's clock forward by ms and runs every task due by then.
     */
    private static void wait(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void sendsEachActionInOrderAfterTheDelays() {
        // Installed before the SceneExecutor is created, because the service must be registered
        // before its first lookup.
        IrEmitterStandIn emitter = IrEmitterStandIn.install();
        TestDevices.add(app, 1, "电视", "power", TestDevices.POWER, "vol-", VOL_DOWN);
        TestDevices.add(app, 2, "机顶盒", "mute", MUTE);

        new SceneExecutor(app).execute(scene(new SceneAction(1, "电视", "power", 0),
                new SceneAction(1, "电视", "vol-", 500), new SceneAction(2, "机顶盒", "mute", 0)), callback);
        // The first action is sent within execute itself. The second comes 200 ms later, after a
        // delayMs of 0, and the third comes 500 ms after that, at 700 ms, after a delayMs of 500.
        assertEquals(1, emitter.sent.size());
        wait(199);
        assertEquals(1, emitter.sent.size());
        wait(1);
        assertEquals(2, emitter.sent.size());
        wait(499);
        assertEquals(2, emitter.sent.size());
        wait(1);
        assertEquals(Arrays.asList(TestDevices.POWER, VOL_DOWN, MUTE), emitter.sent);
        // Gives the run time to report completion before events is checked.
        wait(200);

        assertEquals(Arrays.asList("1/3 电视 · power", "2/3 电视 · vol-", "3/3 机顶盒 · mute", "done 3 0"), events);
        // Three sent keys count as three presses and one scene run.
        UsageTracker usage = UsageTracker.get(app);
        assertEquals(3, usage.getTotalPresses());
        assertEquals(1, usage.getSceneRuns());
    }

    @Test
    public void powerKeysStandInForEachOtherAndMissingKeysAreSkipped() {
        IrEmitterStandIn emitter = IrEmitterStandIn.install();
        // Device 1 has only a poweroff key and device 2 only a power key, holding MUTE and POWER,
        // so each recorded frame shows which key was used.
        TestDevices.add(app, 1, "空调", "poweroff", MUTE);
        TestDevices.add(app, 2, "电视", "power", TestDevices.POWER);

        new SceneExecutor(app).execute(scene(new SceneAction(1, "空调", "power", 0),
                new SceneAction(2, "电视", "poweroff", 0), new SceneAction(1, "空调", "mute", 0)), callback);
        wait(1000);

        // A power request falls back to poweroff, and a poweroff request falls back to power. The
        // mute action finds no key and is skipped, which gives 2 successes and 1 failure.
        assertEquals(Arrays.asList(MUTE, TestDevices.POWER), emitter.sent);
        assertEquals("done 2 1", events.get(events.size() - 1));
        SceneExecutor.showResultToast(app, 2, 1);
        assertEquals("情景执行完成：成功 2 步，跳过 1 步（按键未匹配）", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutEmitterNothingIsSent() {
        // With the consumer IR service reported unavailable, the executor must refuse the scene.
        ShadowServiceManager.setServiceAvailability(Context.CONSUMER_IR_SERVICE, false);
        TestDevices.add(app, 1, "电视", "power", TestDevices.POWER);

        new SceneExecutor(app).execute(scene(new SceneAction(1, "电视", "power", 0)), callback);
        wait(1000);

        // Only the error is reported: no progress, no completion and no counted scene run.
        assertEquals(Arrays.asList("当前手机不支持红外发射，无法执行情景"), events);
        assertEquals(0, UsageTracker.get(app).getSceneRuns());
    }

    @Test
    public void sceneWithoutActionsIsRefused() {
        IrEmitterStandIn emitter = IrEmitterStandIn.install();

        // An empty scene is refused before anything is sent, even though an emitter is present.
        new SceneExecutor(app).execute(scene(), callback);
        wait(1000);

        assertEquals(Arrays.asList("情景暂无动作，请先编辑添加"), events);
        assertTrue(emitter.sent.isEmpty());
    }
}
