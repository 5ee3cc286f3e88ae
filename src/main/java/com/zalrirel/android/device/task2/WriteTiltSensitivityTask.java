/*
 * Writes the tilt sensitivity characteristic in the heater service, passing the constructor value
 * unchanged. A failure reports 100706, and getResult returns the characteristic after the write.
 */
package com.zalrirel.android.device.task2;

import com.zalrirel.android.ble.oad.task.WriteCharacteristicTask;
import com.zalrirel.android.ble.characteristic.Characteristic;
import com.zalrirel.android.heater.profile.HeaterService;
import com.zalrirel.android.heater.profile.TiltSensitivityCharacteristic;

public class WriteTiltSensitivityTask extends WriteCharacteristicTask {

    private final int tiltSensitivity;

    public WriteTiltSensitivityTask(int tiltSensitivity) {
        this.tiltSensitivity = tiltSensitivity;
    }

    @Override
    protected Characteristic createCommand() {
        TiltSensitivityCharacteristic c = (TiltSensitivityCharacteristic) host.getCompatibilityProfile()
                .getService(HeaterService.heaterServiceUuid)
                .getCharacteristic(TiltSensitivityCharacteristic.tiltSensitivityUuid);
        // The value is not range-checked here, so whatever the caller passed is written.
        c.setTiltSensitivity(tiltSensitivity);

        return c;
    }

    @Override
    protected String getTaskName() {
        return "WriteTiltSensitivityTask";
    }

    @Override
    protected int getErrorCode() {
        return 100706;
    }

    public TiltSensitivityCharacteristic getResult() {
        // Casts the stored result; it is not meaningful until the write has completed.
        return (TiltSensitivityCharacteristic) result;
    }
}
