/*
 * Describes the configuration service by its UUID. The constructor registers ConfigCharacteristic
 * under the configuration characteristic UUID in the inherited characteristicClasses map.
 */
package com.zalrirel.android.config.model;

import com.zalrirel.android.ble.characteristic.BaseService;

import java.util.UUID;

public class ConfigService extends BaseService {

    public static final UUID serviceUuid = UUID.fromString("00008d10-a37d-e411-bedb-50ed7800a5a5");

    public ConfigService() {
        registerCharacteristic();
    }

    private void registerCharacteristic() {
        characteristicClasses.put(ConfigCharacteristic.characteristicUuid, ConfigCharacteristic.class);
    }

    @Override
    public UUID getUuid() {
        return serviceUuid;
    }
}
