/*
 * Storage contract for saved devices: list, save, delete and close.
 */
package com.zalrirel.android.app.base.device;

import java.util.List;

public interface DeviceStore {
    List<DeviceData> getDeviceDataList();

    void saveDeviceData(DeviceData deviceData);

    void deleteDeviceData(DeviceData deviceData);

    void close();
}
