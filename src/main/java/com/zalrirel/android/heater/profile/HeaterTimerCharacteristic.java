/*
 * Heater timer characteristic, read and written as an integer.
 */
package com.zalrirel.android.heater.profile;

import com.zalrirel.android.ble.characteristic.IntCharacteristic;

import java.util.UUID;

/**
 * @Description The Heater On-Off Timer Characteristic Profile
 */
public class HeaterTimerCharacteristic extends IntCharacteristic {
    public static final UUID heaterTimerUuid = UUID.fromString("00008d03-a37d-e411-bedb-50ed7800a5a5");

    public void setTimer(int timer) {
        // Little-endian low 16 bits, e.g. 300 (0x012C) becomes {0x2C, 0x01}; higher bits are
        // dropped.
        value = new byte[]{(byte) (timer & 0xFF), (byte) ((timer & 0xFF00) >> 8)};
    }

    @Override
    public UUID getUuid() {
        return heaterTimerUuid;
    }

    public int getTimer() {
        return intValue;
    }
}
