/*
 * Runs a schedule's command when its daily alarm broadcast arrives. It reads the id extra, reloads
 * the schedule through ScheduleManager and stops if the schedule is missing or disabled, so an
 * alarm that still fires for a deleted or switched-off schedule does nothing. Otherwise it wraps
 * the single command in a one-action SmartScene, passes it to SceneExecutor and shows a short
 * toast with the title.
 */
package com.dorletec.module.smarthub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.dorletec.module.smarthub.model.SceneAction;
import com.dorletec.module.smarthub.model.SmartScene;
import com.dorletec.module.smarthub.model.SmartSchedule;

import java.util.Collections;

/**
 * 定时触发接收器（每日重复）
 */
public class ScheduleReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String id = intent.getStringExtra(ScheduleManager.EXTRA_ID);
        if (id == null) {
            return;
        }
        ScheduleManager manager = new ScheduleManager(context);
        SmartSchedule schedule = manager.find(id);
        if (schedule == null || !schedule.enabled) {
            return;
        }

        // The scene is built only for this run and is never stored; it carries the schedule's
        // device and command as its only action.
        SmartScene virtual = new SmartScene();
        virtual.id = "schedule_run";
        virtual.name = schedule.title;
        virtual.actions = Collections.singletonList(
                new SceneAction(
                        schedule.deviceId,
                        schedule.deviceName,
                        schedule.cmd,
                        0));

        new SceneExecutor(context).execute(virtual, null);
        Toast.makeText(context, "定时智控：" + schedule.title, Toast.LENGTH_SHORT).show();
    }
}
