/*
 * Fragment for one device, looked up in onCreate by the key.device.address argument. When started
 * without that device connected it pops itself off the back stack; otherwise it hands over to
 * onDeviceConnected.
 */
package com.zalrirel.android.app.base.app;

import android.os.Bundle;

import com.zalrirel.android.ble.connection.DeviceEngine;

public abstract class DevicePresenterFragment extends PresenterFragment {

    protected DeviceEngine device;

    protected boolean isDeviceDisconnected() {
        // state 3 is the connected state
        return device == null ||
                device.getState() != 3;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        String address = args.getString("key.device.address");
        device = presenter.getDevice(address);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (isDeviceDisconnected()) {
            dismissFragment();
        } else {
            onDeviceConnected();
        }
    }

    protected void dismissFragment() {
        // popBackStack is asynchronous and undoes the most recent back stack transaction.
        getFragmentManager().popBackStack();
    }

    protected abstract void onDeviceConnected();
}
