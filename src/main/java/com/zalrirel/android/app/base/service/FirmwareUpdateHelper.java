/*
 * Routes firmware update queries for a device to one process-wide FirmwareUpdater, logging the
 * device's hardware, firmware and software revisions before each delegated call.
 */
package com.zalrirel.android.app.base.service;

import com.zalrirel.android.ble.connection.DeviceEngine;
import com.zalrirel.android.util.AppLog;

public class FirmwareUpdateHelper {
    public interface FirmwareUpdater {
        boolean hasUpdate(DeviceEngine device);
        boolean canForceUpdate(DeviceEngine device);
        String getNewFirmwareFileName(DeviceEngine device);
    }

    /**
     * Static and shared by all callers; setUpdater replaces it, and each query dereferences it
     * directly, so an updater must be set before the first query.
     */
    private static FirmwareUpdater updater;

    public static void setUpdater(FirmwareUpdater updater) {
        FirmwareUpdateHelper.updater = updater;
    }

    public static boolean hasUpdate(DeviceEngine device) {
        AppLog.logDebug(
                "FirmwareUpdateHelper",
                "hasUpdate(" + device.getHardwareRevision() + ", " + device.getFirmwareRevision() + ", " + device.getSoftwareRevision() + ")"
        );

        // The revisions are read for logging before this call, so they are read even when the
        // updater then throws.
        return updater.hasUpdate(device);
    }

    public static boolean canForceUpdate(DeviceEngine device) {
        AppLog.logDebug(
                "FirmwareUpdateHelper",
                "canForceUpdate(" + device.getHardwareRevision() + ", " + device.getFirmwareRevision() + ", " + device.getSoftwareRevision() + ")"
        );

        return updater.canForceUpdate(device);
    }

    public static String getNewFirmwareFileName(DeviceEngine device) {
        AppLog.logDebug(
                "FirmwareUpdateHelper",
                "getNewFirmwareFileName(" + device.getHardwareRevision() + ", " + device.getFirmwareRevision() + ", " + device.getSoftwareRevision() + ")"
        );

        return updater.getNewFirmwareFileName(device);
    }
}
