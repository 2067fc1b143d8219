/*
 * Reads the remoter.db SQLite database of devices and their learned keys, creating both tables the
 * first time it is opened. Each query gets a readable database from the one helper, reads its
 * cursor, and then closes the cursor and the helper in a finally block. So no connection outlives
 * a call, and each call opens the database again. The helper is built on the application context,
 * so it keeps no reference to an activity passed in.
 */
package com.dorletec.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorletec.entity.Device;
import com.dorletec.entity.Keyas;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备与按键数据库 remoter.db：device(device_id, device_name)、keyas(device_id, name, data)
 */
public class DaoUtil {

    private final SQLiteOpenHelper helper;

    public DaoUtil(Context context) {
        helper = new SQLiteOpenHelper(context.getApplicationContext(), "remoter.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE device (device_id INTEGER PRIMARY KEY, device_name TEXT)");
                // keyas has no primary key or unique constraint, so one device can hold several
                // rows with the same name.
                db.execSQL("CREATE TABLE keyas (device_id INTEGER, name TEXT, data TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public List<Device> getDeviceList() {
        List<Device> list = new ArrayList<>();
        // Rows come back in ascending device_id order, so index 0 is the device with the lowest
        // id. An empty table gives an empty list.
        Cursor c = helper.getReadableDatabase().rawQuery(
                "SELECT device_id, device_name FROM device ORDER BY device_id", null);
        try {
            while (c.moveToNext()) {
                list.add(new Device(c.getInt(0), c.getString(1)));
            }
        } finally {
            c.close();
            helper.close();
        }
        return list;
    }

    /**
     * Returns null when the device has no key of that name.
     */
    public Keyas queryKey(int deviceId, String cmd) {
        // Both values are bound as arguments, with the id passed as decimal text. LIMIT 1 picks a
        // single row when a name is stored more than once.
        Cursor c = helper.getReadableDatabase().rawQuery(
                "SELECT data FROM keyas WHERE device_id = ? AND name = ? LIMIT 1",
                new String[]{String.valueOf(deviceId), cmd});
        try {
            return c.moveToFirst() ? new Keyas(c.getString(0)) : null;
        } finally {
            c.close();
            helper.close();
        }
    }
}
