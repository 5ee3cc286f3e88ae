/*
 * Creates, replaces and stores the three heater device kinds for the shared BLE service base. A
 * device comes either from a stored HeaterData record, chosen by its type, or from a scan, chosen
 * by which of the three UUIDs in getServiceUuids it advertises. onDeviceFound replaces a known
 * device that is in state 0 when it starts advertising the heater or config service of the other
 * kind. toStorageInfo turns each kind back into a HeaterData record for saving.
 */
package com.zalrirel.android.app.heater.service;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;

import com.zalrirel.android.app.base.device.DeviceData;
import com.zalrirel.android.app.base.device.DeviceStore;
import com.zalrirel.android.app.base.service.BaseBleService;
import com.zalrirel.android.app.heater.service.store.HeaterData;
import com.zalrirel.android.app.heater.service.store.HeaterDatabase;
import com.zalrirel.android.ble.connection.DeviceEngine;
import com.zalrirel.android.config.model.ConfigService;
import com.zalrirel.android.ble.service.SecurityService;
import com.zalrirel.android.heater.HeaterDevice;
import com.zalrirel.android.util.AppLog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class HeaterService extends BaseBleService {

    @Override
    protected DeviceEngine newDevice(Context context, DeviceData deviceInfo,
                                     Looper callbacksLooper, boolean close) {
        HeaterData info = (HeaterData) deviceInfo;
        // A type outside the three cases throws RuntimeException; a null type throws
        // NullPointerException because Java switches on enums cannot take null.
        switch (info.type) {
            case DEFAULT:
                return new HeaterDevice(context, info.name, info.address, info.lastPower, info.autoConnect, callbacksLooper, close);
            case HEATER_2:
                return new Heater2Device(context, info.name, info.address, info.lastPower, info.autoConnect, callbacksLooper, close);
            case HEATER_3:
                return new Heater3Device(context, info.name, info.address, info.lastPower, info.autoConnect, callbacksLooper, close);
            default:
                throw new RuntimeException();
        }
    }

    @Override
    protected DeviceEngine newDeviceWithUuid(Context context, UUID uuid, BluetoothDevice gattDevice, int rssi, boolean autoConnect, Looper callbacksLooper, boolean close) {
        // The three UUIDs checked here are the same three that getServiceUuids lists, each mapped
        // to one device class; any other UUID throws.
        if (com.zalrirel.android.heater.profile.HeaterService.heaterServiceUuid.equals(uuid)) {
            return new HeaterDevice(context, gattDevice, rssi, autoConnect, callbacksLooper, close);
        } else if (ConfigService.serviceUuid.equals(uuid)) {
            return new Heater2Device(context, gattDevice, rssi, autoConnect, callbacksLooper, close);
        } else if (SecurityService.SERVICE_UUID.equals(uuid)) {
            return new Heater3Device(context, gattDevice, rssi, autoConnect, callbacksLooper, close);
        } else {
            throw new RuntimeException();
        }
    }

    @Override
    protected DeviceStore createStorage(Context context) {
        return new HeaterDatabase(context);
    }

    @Override
    protected String getTag() {
        return "HeaterService";
    }

    @Override
    public void onDeviceFound(BluetoothDevice gattDevice, UUID serviceUuid, int rssi) {
        AppLog.logDebug("HeaterService", "onDeviceScanned(" + gattDevice.getAddress() + ", " + serviceUuid + ", " + rssi + ")");
        // Addresses not yet known skip the replacement check and go straight to the base handling.
        if (devices.containsKey(gattDevice.getAddress())) {
            DeviceEngine bleDevice = devices.get(gattDevice.getAddress());
            AppLog.logDebug("HeaterService", "bleDevice=" + bleDevice);

            // A known device now advertises the service of the other heater type: recreate it as that type
            boolean shouldReplace = false;
            // Heater3Device extends Heater2Device, so it too is replaced on the heater UUID. A
            // plain HeaterDevice is replaced only on the config UUID; seeing the security UUID
            // leaves it in place.
            if (bleDevice instanceof Heater2Device) {
                shouldReplace = com.zalrirel.android.heater.profile.HeaterService.heaterServiceUuid.equals(serviceUuid);
            } else {
                shouldReplace = ConfigService.serviceUuid.equals(serviceUuid);
            }
            if (shouldReplace) {
                // Only a device in state 0 is replaced. In any other state the return below drops
                // the scan result without calling the base handler.
                if (bleDevice.getState() == 0) {
                    // The old device's isReady flag carries over as the new device's notifying
                    // state and decides whether it reconnects below.
                    boolean savedActive = bleDevice.isReady();
                    deleteDevice(bleDevice);
                    DeviceEngine newDevice = createDeviceFor(serviceUuid, gattDevice, rssi);
                    newDevice.setNotifying(savedActive);
                    // Stored with the inherited active flag, then marked saved even when no store
                    // exists.
                    saveDevice(newDevice);
                    newDevice.setSaved(true);
                    // Registers the new object under the same address, so later scans of this
                    // address find the replacement.
                    devices.put(newDevice.getAddress(), newDevice);
                    notifyAdded(newDevice);
                    AppLog.logDebug("HeaterService", "replace device from " + bleDevice + " to " + newDevice);
                    // Reconnects only when the replaced device had been ready; otherwise the new
                    // device waits.
                    if (savedActive) {
                        newDevice.connectDevice();
                    }
                }
                return;
            }
        }
        super.onDeviceFound(gattDevice, serviceUuid, rssi);
    }

    @Override
    public void onEvent(DeviceEngine bleDevice, int event, Object data) {
        switch (event) {
            case 10009:
                // Event 10009 is saved here and not passed on to the base handler.
                saveDevice(bleDevice);
                break;
            default:
                super.onEvent(bleDevice, event, data);
                break;
        }
    }

    @Override
    protected DeviceData toStorageInfo(DeviceEngine bleDevice) {
        // Heater3Device is tested first because it is also a Heater2Device, and Heater2Device
        // before HeaterDevice for the same reason; the other order would store the wrong model.
        if (bleDevice instanceof Heater3Device) {
            return new HeaterData(bleDevice.getDeviceName(), bleDevice.getAddress(),
                    HeaterData.HeaterModel.HEATER_3.toString(), 100, bleDevice.isReady());
        } else if (bleDevice instanceof Heater2Device) {
            return new HeaterData(bleDevice.getDeviceName(), bleDevice.getAddress(),
                    HeaterData.HeaterModel.HEATER_2.toString(), 100, bleDevice.isReady());
        } else if (bleDevice instanceof HeaterDevice) {
            HeaterDevice heater = (HeaterDevice) bleDevice;
            return new HeaterData(heater.getDeviceName(), heater.getAddress(),
                    HeaterData.HeaterModel.DEFAULT.toString(), heater.getLastPower(), heater.isReady());
        } else {
            // Any engine that is not one of the three heater classes cannot be stored.
            throw new RuntimeException();
        }
    }

    @Override
    protected List<UUID> getServiceUuids() {
        // These three services are the ones newDeviceWithUuid can map to a device class.
        List<UUID> uuids = new ArrayList<>();
        uuids.add(com.zalrirel.android.heater.profile.HeaterService.heaterServiceUuid);
        uuids.add(ConfigService.serviceUuid);
        uuids.add(SecurityService.SERVICE_UUID);
        return uuids;
    }

}
