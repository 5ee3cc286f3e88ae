/*
 * Switch characteristic identified by this UUID in the heater service; ReadAdminPasswordTask reads
 * it and CheckPasswordTask stores its isEnabled value.
 */
package com.zalrirel.android.heater.profile;

import com.zalrirel.android.ble.characteristic.SwitchCharacteristic;

import java.util.UUID;

/**
 * The Admin Password Enable Characteristic Profile
 */
public class AdminPasswordCharacteristic extends SwitchCharacteristic {
    public static final UUID adminPasswordUuid = UUID.fromString("00008d06-a37d-e411-bedb-50ed7800a5a5");

    @Override
    public UUID getUuid() {
        return adminPasswordUuid;
    }
}
