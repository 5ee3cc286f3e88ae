/*
 * Callbacks through which the BLE service reports device additions, per-event updates and removals
 * to clients.
 */
package com.zalrirel.android.app.base.service;

import com.zalrirel.android.ble.connection.DeviceEngine;

public interface DeviceListener {
    void onDeviceAdded(DeviceEngine device);
    void onUpdate(DeviceEngine device, int update, Object arg);
    void onDeviceRemoved(DeviceEngine device);
}
