/*
 * Switch characteristic of the heater service identified by this UUID, with its value handling
 * inherited from SwitchCharacteristic.
 */
package com.zalrirel.android.heater.profile;

import com.zalrirel.android.ble.characteristic.SwitchCharacteristic;

import java.util.UUID;

/**
 * The Password Access Lock Characteristic Profile
 */
public class PasswordCharacteristic extends SwitchCharacteristic {
    public static final UUID passwordUuid = UUID.fromString("00008d04-a37d-e411-bedb-50ed7800a5a5");

    @Override
    public UUID getUuid() {
        return passwordUuid;
    }
}
