/*
 * Groups twelve characteristics under one service UUID. The constructor registers each
 * characteristic's UUID against its class in the characteristicClasses map inherited from
 * BaseService. All registration happens in the constructor, so every instance starts with the same
 * twelve entries.
 */
package com.zalrirel.android.ble.characteristic2;

import com.zalrirel.android.ble.characteristic.BaseService;

import java.util.UUID;

public class CharacteristicService extends BaseService {

    /**
     * The characteristics shown alongside use 8e01 to 8e0b in the same position, with the
     * remaining groups shared.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("00008e00-a37d-e411-bedb-50ed7800a5a5");

    public CharacteristicService() {
        registerCharacteristics();
    }

    /**
     * Each registered class must expose a public static CHARACTERISTIC_UUID. Adding a
     * characteristic to this service means adding one more put here.
     */
    private void registerCharacteristics() {
        characteristicClasses.put(BasicInformationCharacteristic.CHARACTERISTIC_UUID,
                BasicInformationCharacteristic.class);
        characteristicClasses.put(ChannelValueCharacteristic.CHARACTERISTIC_UUID, ChannelValueCharacteristic.class);
        characteristicClasses.put(ChannelDefinitionCharacteristic.CHARACTERISTIC_UUID, ChannelDefinitionCharacteristic.class);
        characteristicClasses.put(ChannelNameCharacteristic.CHARACTERISTIC_UUID, ChannelNameCharacteristic.class);
        characteristicClasses.put(PresetValueCharacteristic.CHARACTERISTIC_UUID, PresetValueCharacteristic.class);
        characteristicClasses.put(PresetNameCharacteristic.CHARACTERISTIC_UUID, PresetNameCharacteristic.class);
        characteristicClasses.put(GroupValueCharacteristic.CHARACTERISTIC_UUID, GroupValueCharacteristic.class);
        characteristicClasses.put(GroupNameCharacteristic.CHARACTERISTIC_UUID, GroupNameCharacteristic.class);
        characteristicClasses.put(TimerCharacteristic.CHARACTERISTIC_UUID, TimerCharacteristic.class);
        characteristicClasses.put(NotificationCharacteristic.CHARACTERISTIC_UUID, NotificationCharacteristic.class);
        characteristicClasses.put(SensorCharacteristic.CHARACTERISTIC_UUID, SensorCharacteristic.class);
        characteristicClasses.put(WorkModeCharacteristic.CHARACTERISTIC_UUID, WorkModeCharacteristic.class);
    }

    @Override
    public UUID getUuid() {
        return SERVICE_UUID;
    }

}
