/*
 * Declares the password service. Its constructor fills the inherited characteristicClasses map
 * with nine UUID-to-class entries, so a characteristic under this service can be created as the
 * matching class. The two password characteristics are among them, next to the proprietary ones.
 */
package com.zalrirel.android.ble.service.characteristic;

import com.zalrirel.android.ble.characteristic.BaseService;
import com.zalrirel.android.ble.gatt.proprietary.FlagsCharacteristic;
import com.zalrirel.android.ble.gatt.proprietary.Proprietary9f09Characteristic;
import com.zalrirel.android.ble.gatt.proprietary.Proprietary9f03Characteristic;
import com.zalrirel.android.ble.gatt.proprietary.Proprietary9f08Characteristic;
import com.zalrirel.android.ble.gatt.proprietary.Proprietary9f07Characteristic;
import com.zalrirel.android.ble.gatt.proprietary.ProprietaryNameCharacteristic;
import com.zalrirel.android.ble.gatt.proprietary.Proprietary9f02Characteristic;

import java.util.UUID;

public class PasswordService extends BaseService {
    public static final UUID SERVICE_UUID = UUID.fromString("00009f00-a37d-e411-bedb-50ed7800a5a5");

    /**
     * Public, unlike SecurityService's constructor, so ServiceCharacteristics can create it from
     * another package.
     */
    public PasswordService() {
        super();
        registerCharacteristics();
    }

    /**
     * Runs after super(), so the inherited map already exists. Each put is keyed on a class's UUID
     * constant, so if two constants were equal the later put would replace the earlier class.
     */
    private void registerCharacteristics() {
        characteristicClasses.put(FlagsCharacteristic.uuid, FlagsCharacteristic.class);
        characteristicClasses.put(Proprietary9f02Characteristic.uuid, Proprietary9f02Characteristic.class);
        characteristicClasses.put(Proprietary9f03Characteristic.uuid, Proprietary9f03Characteristic.class);
        characteristicClasses.put(AdminPasswordCharacteristic.CHARACTERISTIC_UUID, AdminPasswordCharacteristic.class);
        characteristicClasses.put(SuperPasswordCharacteristic.CHARACTERISTIC_UUID, SuperPasswordCharacteristic.class);
        characteristicClasses.put(ProprietaryNameCharacteristic.uuid, ProprietaryNameCharacteristic.class);
        characteristicClasses.put(Proprietary9f07Characteristic.uuid, Proprietary9f07Characteristic.class);
        characteristicClasses.put(Proprietary9f09Characteristic.uuid, Proprietary9f09Characteristic.class);
        characteristicClasses.put(Proprietary9f08Characteristic.uuid, Proprietary9f08Characteristic.class);
    }

    @Override
    public UUID getUuid() {
        return SERVICE_UUID;
    }
}
