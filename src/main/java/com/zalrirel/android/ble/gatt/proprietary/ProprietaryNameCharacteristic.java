/*
 * Exposes the 9f06 characteristic as a name: getName returns the inherited stringValue, and
 * setName replaces value with the name's bytes in the platform default charset, throwing
 * NullPointerException for a null name.
 */
package com.zalrirel.android.ble.gatt.proprietary;

import com.zalrirel.android.ble.characteristic.StringCharacteristic;

import java.util.UUID;

public class ProprietaryNameCharacteristic extends StringCharacteristic {
    public static final UUID uuid = UUID.fromString("00009f06-a37d-e411-bedb-50ed7800a5a5");

    @Override
    public UUID getUuid() {
        return uuid;
    }

    public String getName() {
        return stringValue;
    }

    public void setName(String name) {
        value = name.getBytes();
    }
}
