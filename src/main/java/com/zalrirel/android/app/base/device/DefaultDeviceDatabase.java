/*
 * DeviceStore backed by SQLite, keeping one row per device in the device table, keyed by a unique
 * address. getDeviceDataList rebuilds DefaultDeviceData objects from every row. saveDeviceData
 * inserts or updates by address, and deleteDeviceData removes by address. The save and delete
 * methods cast their argument to DefaultDeviceData, so other DeviceData types throw
 * ClassCastException.
 */
package com.zalrirel.android.app.base.device;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalrirel.android.util.AppLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The close method that DeviceStore requires comes from SQLiteOpenHelper, which closes any open
 * database.
 */
public class DefaultDeviceDatabase extends SQLiteOpenHelper implements DeviceStore {

    public DefaultDeviceDatabase(Context context) {
        this(context, "device.db", 1);
    }

    public DefaultDeviceDatabase(Context context, String dbName, int version) {
        super(context, dbName, null, version);
    }

    @Override
    public List<DeviceData> getDeviceDataList() {
        AppLog.logDebug("DefaultDeviceDatabase", "getDeviceDataList()");
        List<DeviceData> dataList = new ArrayList<>();
        Cursor c = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            c = db.query("device", null, null, null,
                    null, null, null);
            // An empty table leaves the cursor with no first row, so the empty list is returned,
            // and the finally block still closes the cursor.
            if (!c.moveToFirst()) {
                return dataList;
            }
            do {
                String name = c.getString(c.getColumnIndex("name"));
                String address = c.getString(c.getColumnIndex("address"));
                // A stored type that is not a DeviceType name makes DefaultDeviceData throw, which
                // aborts the whole read.
                String type = c.getString(c.getColumnIndex("type"));
                dataList.add(new DefaultDeviceData(name, address, type));
            } while (c.moveToNext());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return dataList;
    }

    @Override
    public void saveDeviceData(DeviceData data) {
        AppLog.logDebug("DefaultDeviceDatabase", "save(" + data + ")");
        boolean exists;
        Cursor c = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Looks up the address first to choose between update and insert; the read cursor is
            // closed before any write begins.
            c = db.query("device", new String[] {"address"}, "address=?",
                    new String[] {((DefaultDeviceData) data).address}, null,
                    null, null);
            exists = c.getCount() > 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        ContentValues v = new ContentValues();
        v.put("name", ((DefaultDeviceData)data).name);
        v.put("type", ((DefaultDeviceData)data).type.toString());
        // address goes into the values only on insert, since an update already selects the row by
        // address and leaves that column unchanged.
        if (!exists) {
            v.put("address", ((DefaultDeviceData)data).address);
        }
        if (exists) {
            SQLiteDatabase db = getWritableDatabase();
            db.update("device", v, "address=?",
                    new String[] {((DefaultDeviceData) data).address});
        } else {
            SQLiteDatabase db = getWritableDatabase();
            db.insert("device", null, v);
        }
    }

    @Override
    public void deleteDeviceData(DeviceData data) {
        AppLog.logDebug("DefaultDeviceDatabase", "delete(" + data + ")");
        getWritableDatabase().delete("device", "address=?",
                new String[] {((DefaultDeviceData) data).address});
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // address is UNIQUE and every column is NOT NULL, so inserting a null name or a second row
        // with the same address fails.
        db.execSQL("CREATE TABLE device ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "name TEXT NOT NULL,"
                + "address TEXT NOT NULL UNIQUE,"
                + "type TEXT NOT NULL"
                + ")");
    }

    /**
     * Empty, so a higher version number passes without changing the table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
