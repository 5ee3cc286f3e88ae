package com.zalrirel.android.app.base.app;

import android.os.Bundle;

import com.zalrirel.android.ble.connection.DeviceEngine;

/**
 * Dialog bound to one device by the "key.device.address" argument; it closes itself when shown
 * while not connected.
 */
public abstract class DeviceDialogFragment extends PresenterDialogFragment {

    protected DeviceEngine device;

    protected boolean isDeviceDisconnected() {
        // state 3 is the connected state
        return device == null ||
                device.getState() != 3;
    }

    protected void dismissDialog() {
        // dismiss() here is the dialog fragment method inherited through BaseDialogFragment.
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        String address = args.getString("key.device.address");
        // The device may be null if the presenter does not know the address; that counts as
        // disconnected.
        device = presenter.getDevice(address);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (isDeviceDisconnected()) {
            dismissDialog();
        } else {
            onDeviceConnected();
        }
    }

    protected abstract void onDeviceConnected();
}
