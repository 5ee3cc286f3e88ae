/*
 * Heater power characteristic, one byte when written and read back as intValue.
 */
package com.zalrirel.android.heater.profile;

import com.zalrirel.android.ble.characteristic.IntCharacteristic;

import java.util.UUID;

/**
 * The Heater On/Off Characteristic Profile
 */
public class PowerCharacteristic extends IntCharacteristic {
    public static final UUID powerUuid = UUID.fromString("00008d02-a37d-e411-bedb-50ed7800a5a5");

    public void setPower(int power) {
        // Only the low 8 bits are kept, so 256 writes 0.
        value = new byte[]{(byte) power};
    }

    @Override
    public UUID getUuid() {
        return powerUuid;
    }

    public int getPower() {
        return intValue;
    }
}
