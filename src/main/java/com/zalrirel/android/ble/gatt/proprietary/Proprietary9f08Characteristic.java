/*
 * Binds the 9f08 UUID to a BaseCharacteristic with an empty parseValue; callers must work with the
 * raw value bytes directly, since nothing is decoded.
 */
package com.zalrirel.android.ble.gatt.proprietary;

import com.zalrirel.android.ble.characteristic.BaseCharacteristic;

import java.util.UUID;

public class Proprietary9f08Characteristic extends BaseCharacteristic {
    public static final UUID uuid = UUID.fromString("00009f08-a37d-e411-bedb-50ed7800a5a5");

    @Override
    public UUID getUuid() {
        return uuid;
    }

    @Override
    protected void parseValue() {
    }
}
