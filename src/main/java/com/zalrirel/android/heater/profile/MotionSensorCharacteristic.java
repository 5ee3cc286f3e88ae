/*
 * Integer characteristic of the heater service identified by its UUID and registered in
 * HeaterService; ReadMotionSensorStateTask reads the feature state characteristic, not this one.
 */
package com.zalrirel.android.heater.profile;

import com.zalrirel.android.ble.characteristic.IntCharacteristic;

import java.util.UUID;

/**
 * @Description The Motion Sensor Enable Characteristic Profile
 */
public class MotionSensorCharacteristic extends IntCharacteristic {
    public static final UUID motionSensorUuid = UUID.fromString("00008d08-a37d-e411-bedb-50ed7800a5a5");

    @Override
    public UUID getUuid() {
        return motionSensorUuid;
    }
}
