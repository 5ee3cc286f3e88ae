/*
 * Swing flag of the heater, written as one byte 1 or 0 and read back as true for any positive
 * intValue; HeaterProfile demands it when the first version exceeds 3.0.
 */
package com.zalrirel.android.heater.profile;

import com.zalrirel.android.ble.characteristic.IntCharacteristic;

import java.util.UUID;

/**
 * @Description The Swing Characteristic Profile
 */
public class SwingCharacteristic extends IntCharacteristic {
    public static final UUID swingUuid = UUID.fromString("00008d10-a37d-e411-bedb-50ed7800a5a5");

    public void setSwing(boolean enabled) {
        value = new byte[] {(byte) (enabled ? 1 : 0)};
    }

    @Override
    public UUID getUuid() {
        return swingUuid;
    }

    public boolean isSwing() {
        return intValue > 0;
    }
}
