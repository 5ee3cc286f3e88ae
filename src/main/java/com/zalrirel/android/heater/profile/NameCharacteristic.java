/*
 * Device name as a string characteristic.
 */
package com.zalrirel.android.heater.profile;

import com.zalrirel.android.ble.characteristic.StringCharacteristic;

import java.util.UUID;

/**
 * @Description The Device Name Characteristic Profile
 */
public class NameCharacteristic extends StringCharacteristic {
    public static final UUID nameUuid = UUID.fromString("00008d0a-a37d-e411-bedb-50ed7800a5a5");

    public void setName(String nameStr) {
        // Encodes with the platform default charset, UTF-8 on Android; a null name throws
        // NullPointerException.
        this.value = nameStr.getBytes();
    }
    @Override
    public UUID getUuid() {
        return nameUuid;
    }

    public String getName() {
        return stringValue;
    }
}
