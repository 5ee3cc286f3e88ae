/*
 * Declares the 9f00 service and, from its constructor, maps nine characteristic UUIDs to the
 * classes that handle them in the inherited characteristicClasses table.
 */
package com.zalrirel.android.ble.gatt.proprietary;

import com.zalrirel.android.ble.characteristic.BaseService;

import java.util.UUID;

public class ProprietaryService extends BaseService {
    public static final UUID uuid = UUID.fromString("00009f00-a37d-e411-bedb-50ed7800a5a5");
    @Override
    public UUID getUuid() {
        return uuid;
    }

    public ProprietaryService() {
        registerCharacteristics();
    }

    /**
     * ProprietaryNameCharacteristic supplies 9f06, so the nine puts cover each UUID from 9f01 to
     * 9f09 exactly once; because registration runs in the constructor, the table is complete as
     * soon as the service is built.
     */
    private void registerCharacteristics() {
        characteristicClasses.put(FlagsCharacteristic.uuid, FlagsCharacteristic.class);
        characteristicClasses.put(Proprietary9f02Characteristic.uuid, Proprietary9f02Characteristic.class);
        characteristicClasses.put(Proprietary9f03Characteristic.uuid, Proprietary9f03Characteristic.class);
        characteristicClasses.put(Proprietary9f04Characteristic.uuid, Proprietary9f04Characteristic.class);
        characteristicClasses.put(Proprietary9f05Characteristic.uuid, Proprietary9f05Characteristic.class);
        characteristicClasses.put(ProprietaryNameCharacteristic.uuid, ProprietaryNameCharacteristic.class);
        characteristicClasses.put(Proprietary9f07Characteristic.uuid, Proprietary9f07Characteristic.class);
        characteristicClasses.put(Proprietary9f09Characteristic.uuid, Proprietary9f09Characteristic.class);
        characteristicClasses.put(Proprietary9f08Characteristic.uuid, Proprietary9f08Characteristic.class);
    }
}
