/*
 * Reads single bits of the inherited intValue as flags, and builds one-byte values that set
 * exactly one of those bits.
 */
package com.zalrirel.android.ble.gatt.proprietary;

import com.zalrirel.android.ble.characteristic.IntCharacteristic;

import java.util.UUID;

public class FlagsCharacteristic extends IntCharacteristic {
    public static final UUID uuid = UUID.fromString("00009f01-a37d-e411-bedb-50ed7800a5a5");

    @Override
    public UUID getUuid() {
        return uuid;
    }

    public boolean hasFlag20() {
        return (intValue & 0x20) > 0;
    }

    public boolean hasFlag40() {
        return (intValue & 0x40) > 0;
    }

    public boolean hasFlag80() {
        return (intValue & 0x80) > 0;
    }

    public boolean hasFlag10() {
        return (intValue & 0x10) > 0;
    }

    public boolean hasFlag08() {
        return (intValue & 0x08) > 0;
    }

    /**
     * Replaces value with a single byte, clearing every other bit: 0x08 for normal mode, 0x10
     * otherwise, the same bits that hasFlag08 and hasFlag10 read.
     */
    public void setMode(boolean normalMode) {
        value = new byte[1];
        if (normalMode) {
            value[0] = 0x08;
        } else {
            value[0] = 0x10;
        }
    }

    public void setHighBitOnly() {
        value = new byte[1];
        // The cast makes 0x80 the signed byte -128; the bit pattern is unchanged.
        value[0] = (byte) 0x80;
    }
}
