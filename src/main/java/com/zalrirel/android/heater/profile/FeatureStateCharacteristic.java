/*
 * Holds the heater feature flags as an integer: the getters test single bits of the parsed
 * intValue, and setFeatures builds a two-byte little-endian value for writing.
 */
package com.zalrirel.android.heater.profile;

import com.zalrirel.android.ble.characteristic.IntCharacteristic;

import java.util.UUID;

public class FeatureStateCharacteristic extends IntCharacteristic {
    public static final UUID featureStateUuid = UUID.fromString("00008d01-a37d-e411-bedb-50ed7800a5a5");
    public void setFeatures(boolean indicatorOn, boolean tiltOn) {
        int i = 0;

        // bit 14: indicator, bit 12: tilt
        if (indicatorOn) {
            i |=  0x00004000;
        }

        if (tiltOn) {
            i |=  0x00001000;
        }

        // Only value changes here, not intValue, so the getters keep reporting the last parsed
        // state; both flags on gives 0x5000, stored as {0x00, 0x50}.
        value = new byte[]{0, 0};
        this.value[0] = (byte) (i & 0xFF);
        this.value[1] = (byte) ((i >> 8) & 0xFF);
    }

    @Override
    public UUID getUuid() {
        return featureStateUuid;
    }

    public boolean isFeatureA() {
        return (intValue & 0x10) > 0;
    }

    public boolean isFeatureB() {
        return (intValue & 0x40) > 0;
    }

    public boolean isFeatureC() {
        return (intValue & 0x80) > 0;
    }

    public boolean isTiltOn() {
        return (intValue & 0x1000) > 0;
    }

    public boolean isIndicatorOn() {
        return (intValue & 0x4000) > 0;
    }
}
