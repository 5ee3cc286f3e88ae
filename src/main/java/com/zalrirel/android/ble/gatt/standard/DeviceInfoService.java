/*
 * Declares the standard Device Information service, 0x180A on the Bluetooth base UUID, and
 * registers classes for its software, hardware and firmware revision strings, 0x2A28, 0x2A27 and
 * 0x2A26, from the constructor.
 */
package com.zalrirel.android.ble.gatt.standard;

import com.zalrirel.android.ble.characteristic.BaseService;

import java.util.UUID;

/**
 * BLE 標準服務裝置資訊（Device Information）。
 */
public class DeviceInfoService extends BaseService {
    public static final UUID uuid = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    @Override
    public UUID getUuid() {
        return uuid;
    }

    public DeviceInfoService() {
        registerCharacteristics();
    }

    private void registerCharacteristics() {
        characteristicClasses.put(SoftwareRevisionCharacteristic.uuid, SoftwareRevisionCharacteristic.class);
        characteristicClasses.put(HardwareRevisionCharacteristic.uuid, HardwareRevisionCharacteristic.class);
        characteristicClasses.put(FirmwareRevisionCharacteristic.uuid, FirmwareRevisionCharacteristic.class);
    }
}
