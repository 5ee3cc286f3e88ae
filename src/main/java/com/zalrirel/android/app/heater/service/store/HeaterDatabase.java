/*
 * Persists HeaterData records in one SQLite table named heater, where the unique address column
 * identifies each heater. Reads turn every row into a HeaterData. Saves first look up the address
 * to choose between update and insert, and deletes remove rows by address. SQLiteOpenHelper opens
 * the file on the first get*Database call and runs onCreate or onUpgrade at that point.
 */
package com.zalrirel.android.app.heater.service.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalrirel.android.app.base.device.DeviceData;
import com.zalrirel.android.app.base.device.DeviceStore;
import com.zalrirel.android.util.AppLog;

import java.util.ArrayList;
import java.util.List;

public class HeaterDatabase extends SQLiteOpenHelper implements DeviceStore {

    public HeaterDatabase(Context context) {
        // 2 is the schema version; raising it makes onUpgrade run on existing installs.
        super(context, "device.db", null, 2);
    }

    @Override
    public List<DeviceData> getDeviceDataList() {
        AppLog.logDebug("HeaterDatabase", "getDeviceDataList()");
        List<DeviceData> ret = new ArrayList();
        Cursor cursor = null;
        try {
            cursor = this.getReadableDatabase()
                    .query("heater",
                            null,
                            null, null, null, null, null);
            // moveToFirst returns false on an empty table, so the loop is skipped and an empty
            // list is returned.
            if (cursor.moveToFirst()) {
                do {
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    String address = cursor.getString(cursor.getColumnIndex("address"));
                    String type = cursor.getString(cursor.getColumnIndex("type"));
                    int lastPower = cursor.getInt(cursor.getColumnIndex("last_power"));
                    // The flag is stored as an integer, 1 or 0 as written by saveDeviceData, so
                    // any positive value reads as true.
                    boolean autoConnect = cursor.getInt(cursor.getColumnIndex("auto_conntect")) > 0;
                    ret.add(new HeaterData(name, address, type, lastPower, autoConnect));
                } while (cursor.moveToNext());
            }
        } finally {
            // Closing in finally releases the cursor even when a column lookup or the HeaterModel
            // conversion throws.
            if (cursor != null) cursor.close();
        }
        return ret;
    }

    @Override
    public void saveDeviceData(DeviceData data) {
        AppLog.logDebug("HeaterDatabase", "save(" + data + ")");
        boolean update = false;
        Cursor cursor = null;
        try {
            // The data must be a HeaterData; any other DeviceData fails here with
            // ClassCastException.
            cursor = this.getReadableDatabase()
                    .query("heater",
                            new String[]{"address"},
                            "address=?", new String[]{((HeaterData) data).address}, null, null, null);
            // Because address is UNIQUE, the count is 0 or 1, which decides between update and
            // insert.
            update = cursor.getCount() > 0;
        } finally {
            if (cursor != null) cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put("name", ((HeaterData) data).name);
        values.put("type", ((HeaterData) data).type.toString());
        values.put("last_power", ((HeaterData) data).lastPower);
        values.put("auto_conntect", ((HeaterData) data).autoConnect ? 1 : 0);
        // Address is written only on insert; on update it is the match key and stays unchanged.
        if (!update) {
            values.put("address", ((HeaterData) data).address);
        }
        if (update) {
            this.getWritableDatabase()
                    .update("heater",
                            values,
                            "address=?", new String[]{((HeaterData) data).address});
        } else {
            this.getWritableDatabase()
                    .insert("heater", null, values);
        }
    }


    @Override
    public void deleteDeviceData(DeviceData data) {
        AppLog.logDebug("HeaterDatabase", "delete(" + data + ")");
        this.getWritableDatabase().delete("heater",
                "address=?", new String[]{((HeaterData) data).address});
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // UNIQUE on address makes SQLite reject a second row with the same address, which is why
        // saveDeviceData looks it up first.
        db.execSQL("CREATE TABLE heater ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "name TEXT NOT NULL,"
                + "address TEXT NOT NULL UNIQUE,"
                + "type TEXT NOT NULL,"
                + "last_power INTEGER,"
                + "auto_conntect INTEGER NOT NULL"
                + ")");
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only a move to version 2 is handled, and it rebuilds the table from scratch, so all
        // stored heaters are dropped.
        if (newVersion == 2) {
            db.execSQL("DROP TABLE IF EXISTS heater");
            onCreate(db);
        }
    }

}
