package com.zalrirel.android.stubs;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Stand-in plumbing: a Robolectric shadow of BluetoothDevice whose name and bond state are those
 * of the {@link FakeHeater} at its address; bonding changes the heater's state and is broadcast
 * as the system does.
 */
@Implements(BluetoothDevice.class)
public class ShadowHeaterDevice extends ShadowBluetoothDevice {

    @RealObject
    private BluetoothDevice device;

    @Implementation
    @Override
    protected String getName() {
        FakeHeater heater = FakeHeater.at(device.getAddress());
        return heater != null ? heater.name : super.getName();
    }

    @Implementation
    @Override
    protected int getBondState() {
        FakeHeater heater = FakeHeater.at(device.getAddress());
        return heater != null ? heater.bondState : super.getBondState();
    }

    @Implementation
    @Override
    protected boolean createBond() {
        FakeHeater heater = FakeHeater.at(device.getAddress());
        if (heater == null) {
            return false;
        }
        // Both state changes are broadcast before this returns, unlike Android, where bonding
        // finishes later and asynchronously.
        bond(heater, BluetoothDevice.BOND_BONDING);
        bond(heater, heater.refusesBond ? BluetoothDevice.BOND_NONE : BluetoothDevice.BOND_BONDED);
        return true;
    }

    @Implementation
    @Override
    protected boolean removeBond() {
        FakeHeater heater = FakeHeater.at(device.getAddress());
        if (heater == null || heater.bondState == BluetoothDevice.BOND_NONE) {
            return false;
        }
        bond(heater, BluetoothDevice.BOND_NONE);
        return true;
    }

    private void bond(FakeHeater heater, int state) {
        int previous = heater.bondState;
        heater.bondState = state;
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous));
    }
}
