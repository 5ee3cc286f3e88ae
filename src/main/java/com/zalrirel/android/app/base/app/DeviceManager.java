package com.zalrirel.android.app.base.app;

import com.zalrirel.android.ble.connection.DeviceEngine;
import com.zalrirel.android.app.base.service.BaseBleService;

import java.util.Map;

/**
 * This interface used to define basic functions of device manager.
 */
public interface DeviceManager {

    /**
     * This interface defines the callback to interact with devices.
     */
    public interface DeviceListener {

        /**
         * Called when a device is added.
         *
         * @param device Added device.
         */
        void onDeviceAdded(DeviceEngine device);

        /**
         * Called when a device is updated.
         *
         * @param device Updated device.
         * @param code Event code.
         * @param obj Event object.
         */
        void onDeviceUpdated(DeviceEngine device, int code, Object obj);

        /**
         * Called when a device is deleted.
         *
         * @param device Deleted device.
         */
        void onDeviceDeleted(DeviceEngine device);
    }

    /**
     * Bind with background service.
     *
     * @param service Background service.
     */
    void setService(BaseBleService service);

    /**
     * Set the switch that allows scanning.
     *
     * @param enabled Enable scan for true; disable scan for false.
     */
    void setAutoScan(boolean enabled);

    /**
     * Start to scan nearby devices.
     */
    void startScan();

    /**
     * Stop scan nearby devices.
     */
    void stopScan();

    /**
     * Add callback to interact with devices.
     *
     * @param listener Device listener.
     */
    void addListener(DeviceListener listener);

    /**
     * Remove callback.
     *
     * @param listener Device listener.
     */
    void removeListener(DeviceListener listener);

    /**
     * Get device by Bluetooth address.
     *
     * @param address Device address.
     * @return Device with the specific address.
     */
    DeviceEngine getDevice(String address);

    /**
     * Get all loaded devices.
     *
     * @return Existing devices.
     */
    Map<String, DeviceEngine> getDevices();

    /**
     * Removes a device from the bound service.
     *
     * @param device Device.
     */
    void removeDevice(DeviceEngine device);

    /**
     * Called by host when view is started.
     */
    void onStart();

    /**
     * Called by host when view is stopped.
     */
    void onStop();

    /**
     * Called by host when the application is exiting.
     */
    void onDestroy();
}
