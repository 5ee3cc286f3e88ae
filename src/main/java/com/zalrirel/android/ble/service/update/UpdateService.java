/*
 * Declares the update service and registers its one characteristic class. This lets the profile
 * create the UpdateCharacteristic that the bootloader tasks write commands to and read replies
 * from.
 */
package com.zalrirel.android.ble.service.update;

import com.zalrirel.android.ble.characteristic.BaseService;

import java.util.UUID;

public class UpdateService extends BaseService {
    public static final UUID SERVICE_UUID = UUID.fromString("00060000-f8ce-11e4-abf4-0002a5d5c51b");

    public UpdateService() {
        super();
        registerCharacteristics();
    }

    private void registerCharacteristics() {
        characteristicClasses.put(UpdateCharacteristic.CHARACTERISTIC_UUID, UpdateCharacteristic.class);
    }

    @Override
    public UUID getUuid() {
        return SERVICE_UUID;
    }
}
