/*
 * Plays back a scene's infrared actions one at a time and reports progress and a final
 * sent/skipped tally through Callback. execute rejects phones without infrared and empty scenes,
 * then runStep handles one action and posts the next step to the main-thread Handler after that
 * action's delay. The result array is the state shared along this chain. sendWithFallback looks up
 * the stored key for each candidate command, sends it and records the press in UsageTracker. The
 * scene run itself is recorded once every step has been tried.
 */
package com.dorletec.module.smarthub;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.dorletec.dao.DaoUtil;
import com.dorletec.entity.Keyas;
import com.dorletec.module.electrical.util.InfraredUtil;
import com.dorletec.module.smarthub.model.SceneAction;
import com.dorletec.module.smarthub.model.SmartScene;

public class SceneExecutor {

    /**
     * onError fires only from execute, before any step runs; onProgress fires before each step
     * with a 1-based step number, and onComplete fires once after the last step.
     */
    public interface Callback {
        void onProgress(int step, int total, String label);
        void onComplete(int success, int failed);
        void onError(String message);
    }

    private final Context context;
    private final InfraredUtil infrared;
    private final DaoUtil dao;
    /**
     * Bound to the main looper, so every step after the first runs on the main thread whatever
     * thread called execute.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public SceneExecutor(Context context) {
        // Keeps the application context so the delayed step chain does not hold on to the caller's
        // Activity.
        this.context = context.getApplicationContext();
        this.infrared = new InfraredUtil(this.context);
        this.dao = new DaoUtil(this.context);
    }

    public void execute(SmartScene scene, Callback callback) {
        if (!infrared.isSupportInfrared()) {
            if (callback != null) {
                callback.onError("当前手机不支持红外发射，无法执行情景");
            }
            return;
        }
        if (scene == null || scene.actions.isEmpty()) {
            if (callback != null) {
                callback.onError("情景暂无动作，请先编辑添加");
            }
            return;
        }
        // result[0] counts sent steps and result[1] counts unmatched ones; an array lets every
        // posted Runnable update the same counters.
        runStep(scene, 0, new int[]{0, 0}, callback);
    }

    private void runStep(final SmartScene scene, final int index, final int[] result, final Callback callback) {
        // Runs one delay after the last action, then records the run and reports the totals.
        if (index >= scene.actions.size()) {
            UsageTracker.get(context).recordSceneRun(scene.name);
            if (callback != null) {
                callback.onComplete(result[0], result[1]);
            }
            return;
        }
        SceneAction action = scene.actions.get(index);
        if (callback != null) {
            callback.onProgress(index + 1, scene.actions.size(), action.deviceName + " · " + action.cmd);
        }
        // A failed step is only counted; the chain still moves on to the next action.
        boolean sent = sendWithFallback(action);
        if (sent) {
            result[0]++;
        } else {
            result[1]++;
        }
        // Each action's delay is the wait after it and before the next step, with a floor of 200
        // ms: delayMs 0 becomes 200, while 800 stays 800.
        int delay = Math.max(action.delayMs, 200);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runStep(scene, index + 1, result, callback);
            }
        }, delay);
    }

    private boolean sendWithFallback(SceneAction action) {
        // Candidates are tried in order, and the first stored key that has data is sent; if none
        // has data, nothing is sent.
        for (String cmd : buildCmdCandidates(action.cmd)) {
            Keyas key = dao.queryKey(action.deviceId, cmd);
            if (key != null && key.getData() != null) {
                infrared.send(key.getData());
                UsageTracker.get(context).recordPress(action.deviceId, cmd);
                return true;
            }
        }
        return false;
    }

    /**
     * "power" and "poweroff" stand in for each other, with the requested name tried first;
     * "poweroff" tries poweroff and then power, and any other command has no alternative.
     */
    private String[] buildCmdCandidates(String cmd) {
        if ("power".equals(cmd)) {
            return new String[]{"power", "poweroff"};
        }
        if ("poweroff".equals(cmd)) {
            return new String[]{"poweroff", "power"};
        }
        return new String[]{cmd};
    }

    public static void showResultToast(Context context, int success, int failed) {
        // Unmatched steps are shown as skipped and are listed only when there is at least one.
        String msg = "情景执行完成：成功 " + success + " 步";
        if (failed > 0) {
            msg += "，跳过 " + failed + " 步（按键未匹配）";
        }
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }
}
