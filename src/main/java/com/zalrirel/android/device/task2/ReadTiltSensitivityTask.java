/*
 * Reads the raw tilt sensitivity byte with code 100702; getCharacteristic().getTiltSensitivity()
 * converts it to a percent, e.g. raw 140 gives 20, and ReadSavedTiltSensitivityTask tests it with
 * isTiltValid.
 */
package com.zalrirel.android.device.task2;

import com.zalrirel.android.ble.oad.task.ReadCharacteristicTask;
import com.zalrirel.android.heater.profile.HeaterService;
import com.zalrirel.android.heater.profile.TiltSensitivityCharacteristic;

public class ReadTiltSensitivityTask extends ReadCharacteristicTask {

    public ReadTiltSensitivityTask() {
        super(HeaterService.heaterServiceUuid, TiltSensitivityCharacteristic.tiltSensitivityUuid, 100702);
    }

    public TiltSensitivityCharacteristic getCharacteristic() {
        return (TiltSensitivityCharacteristic) this.result;
    }

    @Override
    protected String getTaskName() {
        return "ReadTiltSensitivityTask";
    }
}
