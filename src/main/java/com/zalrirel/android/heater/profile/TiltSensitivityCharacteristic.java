/*
 * Converts between the heater's raw tilt byte and a percent: raw 60 to 159 maps to 100 down to 1,
 * and 0 means 0 in both directions.
 */
package com.zalrirel.android.heater.profile;

import com.zalrirel.android.ble.characteristic.IntCharacteristic;
import com.zalrirel.android.util.AppLog;

import java.util.UUID;

public class TiltSensitivityCharacteristic extends IntCharacteristic {
    public static final UUID tiltSensitivityUuid = UUID.fromString("00008d09-a37d-e411-bedb-50ed7800a5a5");

    private static final String APP_TAG = "TiltSensitivityCharacteristic";

    private int percentFromValue(int value) {
        AppLog.logDebug(APP_TAG, "getPercentValue(" + value + ")");

        int percent;
        if (value <= 0) {
            percent = 0;
        } else if (value <= 60) {
            percent = 60;
        } else if (value >= 159) {
            percent = 159;
        } else {
            percent = value;
        }

        // Clamping first keeps the result in 1..100, e.g. raw 30 becomes 60 then 100, raw 200
        // becomes 159 then 1, raw 140 gives 20.
        if (percent != 0) {
            percent = 160 - percent;
        }

        AppLog.logDebug(APP_TAG, "percent=" + percent);
        return percent;
    }

    private int valueFromPercent(int percent) {
        if (percent == 0) return percent;

        // Inverse of percentFromValue for 1..100, e.g. 20 gives 140; out-of-range input such as
        // 120 gives 40, which isTiltValid rejects.
        return 160 - percent;
    }

    /**
     * @param tiltValue - range: [0, 100]
     */
    public void setTiltSensitivity(int tiltValue) {
        AppLog.logDebug(APP_TAG, "setTiltSensitivity(" + tiltValue + ")");

        int realValue = valueFromPercent(tiltValue);

        AppLog.logDebug(APP_TAG, "realValue=" + realValue);

        value = new byte[]{(byte) realValue};
        // Reparsing updates intValue so getTiltSensitivity reflects the new value at once.
        parseValue();
    }

    @Override
    public UUID getUuid() {
        return tiltSensitivityUuid;
    }

    /**
     * @return tilt sensitivity value as percent
     */
    public int getTiltSensitivity() {
        AppLog.logDebug(APP_TAG, "getTiltSensitivity()");
        return percentFromValue(intValue);
    }

    public boolean isTiltValid() {
        // Accepts exactly the raw values that valueFromPercent produces for percents 0 to 100.
        return (intValue == 0) || (intValue >= 60 && intValue <= 159);
    }
}
