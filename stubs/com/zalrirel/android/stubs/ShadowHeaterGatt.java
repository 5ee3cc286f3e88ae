package com.zalrirel.android.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.List;
import java.util.UUID;

/**
 * Stand-in plumbing: a Robolectric shadow of BluetoothGatt that hands the app's GATT calls to the
 * {@link FakeHeater} at the connection's address. Connections to an address where no stand-in is
 * in range go to Robolectric's own shadow and never connect.
 */
@Implements(BluetoothGatt.class)
public class ShadowHeaterGatt extends ShadowBluetoothGatt {

    @RealObject
    private BluetoothGatt gatt;

    private FakeHeater heater() {
        return FakeHeater.at(gatt.getDevice().getAddress());
    }

    @Override
    public void setGattCallback(BluetoothGattCallback callback) {
        super.setGattCallback(callback);
        FakeHeater heater = heater();
        if (heater != null) {
            heater.onConnect(gatt, callback);
        }
    }

    @Implementation
    @Override
    protected void disconnect() {
        FakeHeater heater = heater();
        if (heater != null) {
            heater.onDisconnect(gatt);
        }
    }

    @Implementation
    @Override
    protected void close() {
        FakeHeater heater = heater();
        if (heater != null && heater.isConnected()) {
            heater.onDisconnect(gatt);
        }
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        FakeHeater heater = heater();
        return heater != null && heater.discover(gatt);
    }

    @Implementation
    @Override
    protected List<BluetoothGattService> getServices() {
        return heater().services();
    }

    @Implementation
    @Override
    protected BluetoothGattService getService(UUID uuid) {
        for (BluetoothGattService service : heater().services()) {
            if (service.getUuid().equals(uuid)) {
                return service;
            }
        }
        return null;
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic c, boolean enable) {
        // Always true and registers nothing, unlike Android, which must record the characteristic
        // before its notifications reach the callback.
        return true;
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic c) {
        FakeHeater heater = heater();
        return heater != null && heater.read(gatt, c);
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic c) {
        FakeHeater heater = heater();
        return heater != null && heater.write(gatt, c);
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor d) {
        FakeHeater heater = heater();
        return heater != null && heater.writeDescriptor(gatt, d);
    }

    @Implementation
    @Override
    protected boolean readRemoteRssi() {
        FakeHeater heater = heater();
        return heater != null && heater.readRssi(gatt);
    }
}
