/*
 * Lists the stored schedules and lets the user create one through a dialog, switch one on or off,
 * or delete one with a long press. Each change goes through ScheduleManager's upsert or delete,
 * which saves the list and updates alarms, and reload then refills the list from storage. Devices
 * are read once in onCreate and fill the device spinner. Each time the screen is created, alarms
 * for all enabled schedules are registered again.
 */
package com.dorletec.module.smarthub.ui;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.dorletec.base.NavigatorActivity;
import com.dorletec.dao.DaoUtil;
import com.dorletec.entity.Device;
import com.dorletec.module.smarthub.ScheduleManager;
import com.dorletec.module.smarthub.model.SmartSchedule;
import com.dorletec.remoter.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * 定时任务列表
 */
public class ScheduleListActivity extends NavigatorActivity {

    private ScheduleManager scheduleManager;
    private ScheduleAdapter adapter;
    /**
     * Backing list for the adapter; it is final and refilled in place, so the adapter keeps
     * reading the same instance.
     */
    private final List<SmartSchedule> items = new ArrayList<>();
    /**
     * Snapshot of devices taken in onCreate; spinner positions in the create dialog index into
     * this list.
     */
    private List<Device> devices = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_list);
        setTitle("定时智控");

        scheduleManager = new ScheduleManager(this);
        devices = new DaoUtil(this).getDeviceList();

        RecyclerView rv = findViewById(R.id.rv_schedules);
        rv.setLayoutManager(new LinearLayoutManager(this));
        // The adapter must exist before reload(), which calls notifyDataSetChanged on it.
        adapter = new ScheduleAdapter();
        rv.setAdapter(adapter);

        findViewById(R.id.fab_add_schedule).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCreateDialog();
            }
        });

        reload();
        // Registering again replaces existing alarms instead of duplicating them, since each
        // PendingIntent matches the earlier one.
        scheduleManager.rescheduleAll();
    }

    private void reload() {
        items.clear();
        items.addAll(scheduleManager.loadAll());
        adapter.notifyDataSetChanged();
    }

    private void showCreateDialog() {
        // Without devices, the save handler would have no device to index.
        if (devices.isEmpty()) {
            Toast.makeText(this, "请先添加设备", Toast.LENGTH_LONG).show();
            return;
        }
        View form = LayoutInflater.from(this).inflate(R.layout.dialog_schedule_form, null);
        final EditText etTitle = form.findViewById(R.id.et_schedule_title);
        final Spinner spDevice = form.findViewById(R.id.sp_schedule_device);
        final Spinner spCmd = form.findViewById(R.id.sp_schedule_cmd);

        // Names are added in the same order as devices, so spinner position idx maps to
        // devices.get(idx).
        List<String> names = new ArrayList<>();
        for (Device d : devices) {
            names.add(d.getDevice_name());
        }
        spDevice.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
        // These fixed strings become the stored cmd value and are shown as-is in each row.
        spCmd.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                Arrays.asList("power", "poweroff", "mute", "vol+")));

        // One-element arrays let the anonymous listeners write the picked time back; the form
        // starts at 22:30 until the user picks another time.
        final int[] pickedHour = {22};
        final int[] pickedMin = {30};
        final TextView tvTime = form.findViewById(R.id.tv_pick_time);
        tvTime.setText(String.format(Locale.getDefault(), "%02d:%02d", pickedHour[0], pickedMin[0]));
        tvTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the current choice in 24-hour mode, as set by the final true
                // argument.
                TimePickerDialog tp = new TimePickerDialog(ScheduleListActivity.this,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                pickedHour[0] = hourOfDay;
                                pickedMin[0] = minute;
                                tvTime.setText(String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute));
                            }
                        },
                        pickedHour[0], pickedMin[0], true);
                tp.show();
            }
        });

        new AlertDialog.Builder(this)
                .setTitle("新建定时任务")
                .setView(form)
                .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int idx = spDevice.getSelectedItemPosition();
                        Device d = devices.get(idx);
                        SmartSchedule s = new SmartSchedule();
                        s.id = ScheduleManager.newId();
                        // A blank title falls back to the device name, so device "TV" gives "TV
                        // 定时".
                        s.title = etTitle.getText().toString().trim();
                        if (s.title.isEmpty()) {
                            s.title = d.getDevice_name() + " 定时";
                        }
                        s.deviceId = d.getDevice_id();
                        s.deviceName = d.getDevice_name();
                        // The spinner holds the String list above, so the selected item is one of
                        // those four commands.
                        s.cmd = (String) spCmd.getSelectedItem();
                        s.hour = pickedHour[0];
                        s.minute = pickedMin[0];
                        s.enabled = true;
                        // The id is a fresh random UUID, so upsert appends the schedule and,
                        // because it is enabled, registers its alarm.
                        scheduleManager.upsert(s);
                        reload();
                        Toast.makeText(ScheduleListActivity.this, "已设定每日定时", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Binds each schedule in items to a row that shows the title, the time summary, an enable
     * switch and long-press deletion.
     */
    private class ScheduleAdapter extends RecyclerView.Adapter<ScheduleAdapter.Holder> {

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_smart_schedule, parent, false);
            return new Holder(v);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            // s is the same object held in items, so the switch listener changes it in place
            // before upsert saves it.
            final SmartSchedule s = items.get(position);
            holder.title.setText(s.title);
            // For example, hour 7 and minute 5 show as "每日 07:05 · " followed by the device name
            // and command.
            String when = String.format(Locale.getDefault(), "每日 %02d:%02d · %s · %s",
                    s.hour, s.minute, s.deviceName, s.cmd);
            holder.sub.setText(when);
            // Detach the listener of a previously bound item before updating the switch state
            holder.sw.setOnCheckedChangeListener(null);
            holder.sw.setChecked(s.enabled);
            // A toggle saves the changed schedule and registers or cancels its alarm; items is not
            // reloaded, because s was already updated in place.
            holder.sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    s.enabled = isChecked;
                    scheduleManager.upsert(s);
                }
            });
            // A long press asks for confirmation, then delete removes the schedule from storage
            // and cancels its alarm before reload refreshes the list.
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    new AlertDialog.Builder(ScheduleListActivity.this)
                            .setTitle("删除定时")
                            .setMessage("删除「" + s.title + "」？")
                            .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    scheduleManager.delete(s.id);
                                    reload();
                                }
                            })
                            .setNegativeButton("取消", null)
                            .show();
                    // Returning true consumes the long press so no click is delivered after it.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Caches the row's three views, found once when the holder is created.
         */
        class Holder extends RecyclerView.ViewHolder {
            TextView title;
            TextView sub;
            Switch sw;

            Holder(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.schedule_title);
                sub = itemView.findViewById(R.id.schedule_sub);
                sw = itemView.findViewById(R.id.schedule_switch);
            }
        }
    }
}
