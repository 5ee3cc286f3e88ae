/*
 * Declares the f000ffc0 service and, from its constructor, maps the identify and ffc2
 * characteristic UUIDs to their classes in the inherited characteristicClasses table, so that
 * table is filled as soon as the service object exists.
 */
package com.zalrirel.android.ble.gatt.custom;

import com.zalrirel.android.ble.characteristic.BaseService;

import java.util.UUID;

public class CustomService extends BaseService {
    public static final UUID uuid = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
    @Override
    public UUID getUuid() {
        return uuid;
    }

    public CustomService() {
        registerCharacteristics();
    }

    private void registerCharacteristics() {
        characteristicClasses.put(IdentifyCharacteristic.uuid, IdentifyCharacteristic.class);
        characteristicClasses.put(CustomFfc2Characteristic.uuid, CustomFfc2Characteristic.class);
    }
}
