/*
 * Binds the f000ffc2 UUID to a characteristic whose parseValue is empty, so its raw value bytes
 * are never decoded into a field.
 */
package com.zalrirel.android.ble.gatt.custom;

import com.zalrirel.android.ble.characteristic.BaseCharacteristic;

import java.util.UUID;

public class CustomFfc2Characteristic extends BaseCharacteristic {
    public static final UUID uuid = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");

    @Override
    public UUID getUuid() {
        return uuid;
    }

    @Override
    protected void parseValue() {
    }
}
