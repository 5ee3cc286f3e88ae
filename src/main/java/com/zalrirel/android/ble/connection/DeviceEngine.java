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
        void onEvent(final DeviceEngine device, final int event, final Object param);
    }

    void connect3();

    void disconnect3();

    void sendEvent(int event);

    void sendEvent(int event, Object param);

    void sendEvent(int event, boolean param);

    String getDeviceName();

    String getPassword();

    void connectDevice(BluetoothDevice bleDevice, int state);

    void setFirmwareUri(Uri uri);

    String getAddress();

    void setConnector(GattConnector connector);

    void setListener(Listener listener);

    void setEnabled(boolean enabled);

    void setName(String name);

    void setAutoResume(boolean autoResume);

    void setUserDisconnected(boolean bool);

    void setRefreshRssi(boolean refreshRssi);

    CompatibilityProfile getTaskSequence();

    boolean isConnected();

    boolean isBusy();

    boolean isBonded();

    boolean isReady();

    void startTask();

    void stopTask();

    void resetState();

    void release();

    String getUserName();

    GattConnector getPreferences();

    Context getContext();

    Handler getHandler();

    Listener getListener();

    String getVersion();
}
