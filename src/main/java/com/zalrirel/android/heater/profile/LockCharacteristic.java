/*
 * Integer characteristic of the heater service identified only by its UUID; HeaterService
 * registers it, and parsing comes from IntCharacteristic.
 */
package com.zalrirel.android.heater.profile;

import com.zalrirel.android.ble.characteristic.IntCharacteristic;

import java.util.UUID;

/**
 * The Heater Control Lock Characteristic Profile
 */
public class LockCharacteristic extends IntCharacteristic {
    public static final UUID lockUuid = UUID.fromString("00008d05-a37d-e411-bedb-50ed7800a5a5");

    @Override
    public UUID getUuid() {
        return lockUuid;
    }
}
