package com.dorletec.module.smarthub;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dorletec.dao.DaoUtil;

import java.lang.reflect.Field;

/**
 * Puts devices and learned keys into remoter.db as the rest of the app would, and resets the
 * process-wide UsageTracker between tests.
 */
public final class TestDevices {

    public static final String POWER = "38000,9000,4500,560,560";

    /** keys are pairs of command name and key data. */
    public static void add(Context context, int id, String name, String... keys) {
        new DaoUtil(context).getDeviceList();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("remoter.db").getPath(),
                null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("INSERT INTO device VALUES (?, ?)", new Object[]{id, name});
        for (int i = 0; i < keys.length; i += 2) {
            db.execSQL("INSERT INTO keyas VALUES (?, ?, ?)", new Object[]{id, keys[i], keys[i + 1]});
        }
        db.close();
    }

    public static void resetUsageTracker() throws Exception {
        Field instance = UsageTracker.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
