/*
 * Describes the security service by its UUID and registers its single characteristic class, the
 * configuration characteristic that ReadConfigTask and WriteConfigTask read and write.
 */
package com.zalrirel.android.ble.service;

import com.zalrirel.android.config.model.ConfigCharacteristic;
import com.zalrirel.android.ble.characteristic.BaseService;

import java.util.UUID;

public class SecurityService extends BaseService {
    public static final UUID SERVICE_UUID = UUID.fromString("00008d30-a37d-e411-bedb-50ed7800a5a5");

    SecurityService() {
        super();
        registerCharacteristics();
    }

    private void registerCharacteristics() {
        characteristicClasses.put(ConfigCharacteristic.characteristicUuid, ConfigCharacteristic.class);
    }

    @Override
    public UUID getUuid() {
        return SERVICE_UUID;
    }
}
