/*
 * Declares the contract a Bluetooth LE device object offers to the task code: connect, pause,
 * resume and destroy calls, firmware-update start and cancel, state queries, event and error
 * reporting, and access to its context, handler, connector and compatibility profile. The password
 * tasks use it as their host. They post timeout messages on getHandler(), fetch characteristics
 * through getCompatibilityProfile(), and report outward through notifyError and
 * getListener().onEvent.
 */
package com.zalrirel.android.ble.connection;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.zalrirel.android.ble.characteristic.CompatibilityProfile;
import com.zalrirel.android.ble.gatt.GattConnector;

public interface DeviceEngine {

    int getState();

    interface Listener {
        /**
         * Receives events raised for a device; param carries event-specific data and may be null,
         * as in the 10100 event that CreatePasswordTask raises.
         */
        void onEvent(final DeviceEngine device, final int event, final Object param);
    }

    void resumeDevice();

    void pauseDevice();

    void onBondStateChanged(int bondState);

    void notifyEvent(int event, Object param);

    void notifyError(int error, boolean disconnect);

    String getHardwareRevision();

    String getDeviceName();

    void onScanned(BluetoothDevice bleDevice, int rssi);

    void startFirmwareUpdate(Uri uri);

    String getSoftwareRevision();

    void setConnector(GattConnector connector);

    void setListener(Listener listener);

    void onBleStateChanged(boolean enabled);

    void startFirmwareUpdate(String firmwareFile);

    void setSaved(boolean saved);

    void setNotifying(boolean active);

    void setRefreshRssi(boolean refreshRssi);

    CompatibilityProfile getCompatibilityProfile();

    boolean isSaved();

    boolean isBusy();

    boolean isConnected();

    boolean isReady();

    void cancelFirmwareUpdate();

    void connectDevice();

    void destroyDevice();

    void disconnectDevice();

    String getAddress();

    GattConnector getConnector();

    Context getContext();

    Handler getHandler();

    Listener getListener();

    String getFirmwareRevision();
}
