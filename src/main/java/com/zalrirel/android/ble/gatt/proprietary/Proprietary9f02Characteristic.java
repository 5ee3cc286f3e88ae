/*
 * Binds the 9f02 UUID to SwitchCharacteristic; all value handling is inherited unchanged from that
 * parent.
 */
package com.zalrirel.android.ble.gatt.proprietary;

import com.zalrirel.android.ble.characteristic.SwitchCharacteristic;

import java.util.UUID;

public class Proprietary9f02Characteristic extends SwitchCharacteristic {
    public static final UUID uuid = UUID.fromString("00009f02-a37d-e411-bedb-50ed7800a5a5");

    @Override
    public UUID getUuid() {
        return uuid;
    }
}
