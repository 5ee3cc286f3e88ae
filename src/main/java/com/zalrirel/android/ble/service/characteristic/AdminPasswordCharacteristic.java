/*
 * Password characteristic at its own UUID. Encoding, parsing and the flag all come from
 * PasswordCharacteristic; this class adds only the UUID and the log tag.
 */
package com.zalrirel.android.ble.service.characteristic;

import com.zalrirel.android.ble.service.password.PasswordCharacteristic;

import java.util.UUID;

public class AdminPasswordCharacteristic extends PasswordCharacteristic {
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("00009f04-a37d-e411-bedb-50ed7800a5a5");

    @Override
    public UUID getUuid() {
        return CHARACTERISTIC_UUID;
    }

    @Override
    protected String getLogTag() {
        return "AdminPasswordCharacteristic";
    }
}
