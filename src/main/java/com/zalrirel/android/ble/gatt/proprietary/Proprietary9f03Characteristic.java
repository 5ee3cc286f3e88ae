/*
 * Binds the 9f03 UUID to IntCharacteristic, so its value goes through the inherited integer
 * handling with nothing added.
 */
package com.zalrirel.android.ble.gatt.proprietary;

import com.zalrirel.android.ble.characteristic.IntCharacteristic;

import java.util.UUID;

public class Proprietary9f03Characteristic extends IntCharacteristic {
    public static final UUID uuid = UUID.fromString("00009f03-a37d-e411-bedb-50ed7800a5a5");

    @Override
    public UUID getUuid() {
        return uuid;
    }
}
