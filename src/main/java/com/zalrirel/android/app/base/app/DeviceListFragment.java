/*
 * List fragment that shares the host BluetoothActivity's presenter and is registered as its device
 * listener only between onStart and onStop, so no device callbacks arrive while it is stopped.
 */
package com.zalrirel.android.app.base.app;

import android.os.Bundle;

import com.zalrirel.android.ble.connection.DeviceEngine;

import java.util.Comparator;

public abstract class DeviceListFragment extends LoggingFragment implements DeviceManager.DeviceListener {

    /**
     * Orders devices that are not connected before connected ones, then idle before busy, then
     * by name and finally by address; a null name or address throws.
     */
    public static Comparator<DeviceEngine> deviceComparator = new Comparator<DeviceEngine>() {
        @Override
        public int compare(DeviceEngine device1, DeviceEngine device2) {
            // For example, an idle, unconnected device named A sorts before a connected device
            // named A, because the connection check returns before names are compared.
            if ((device1.isConnected()) && (!device2.isConnected())) {
                return 1;
            }
            if ((!device1.isConnected()) && (device2.isConnected())) {
                return -1;
            }
            if ((device1.isBusy()) && (!device2.isBusy())) {
                return 1;
            }
            if ((!device1.isBusy()) && (device2.isBusy())) {
                return -1;
            }
            int c = device1.getDeviceName().compareTo(device2.getDeviceName());
            if (c != 0) {
                return c;
            }
            return device1.getAddress().compareTo(device2.getAddress());
        }
    };

    protected DeviceManager presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host to be a BluetoothActivity; any other host throws
        // ClassCastException.
        BluetoothActivity activity = (BluetoothActivity) getActivity();
        presenter = activity.getPresenter();
    }

    @Override
    public void onStart() {
        super.onStart();
        presenter.addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        presenter.removeListener(this);
    }
}
