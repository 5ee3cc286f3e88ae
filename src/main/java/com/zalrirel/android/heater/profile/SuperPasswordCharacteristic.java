/*
 * Switch characteristic whose isEnabled value, read by ReadSuperPasswordTask, makes
 * CheckPasswordTask choose verifying over creating a password.
 */
package com.zalrirel.android.heater.profile;

import com.zalrirel.android.ble.characteristic.SwitchCharacteristic;

import java.util.UUID;

/**
 * The Super Password Access Lock Enable Characteristic Profile
 */
public class SuperPasswordCharacteristic extends SwitchCharacteristic {
    public static final UUID superPasswordUuid = UUID.fromString("00008d07-a37d-e411-bedb-50ed7800a5a5");

    @Override
    public UUID getUuid() {
        return superPasswordUuid;
    }
}
