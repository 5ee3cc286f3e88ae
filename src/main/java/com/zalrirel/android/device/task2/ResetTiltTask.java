/*
 * Writes the feature state characteristic with the tilt bit cleared while keeping the indicator
 * setting the host currently reports, with 100710 as its error code.
 */
package com.zalrirel.android.device.task2;

import com.zalrirel.android.ble.characteristic.Characteristic;
import com.zalrirel.android.ble.oad.task.WriteCharacteristicTask;
import com.zalrirel.android.heater.HeaterDevice;
import com.zalrirel.android.heater.profile.FeatureStateCharacteristic;
import com.zalrirel.android.heater.profile.HeaterService;

/**
 * Task to reset tilt
 */
public class ResetTiltTask extends WriteCharacteristicTask {
    @Override
    protected Characteristic createCommand() {
        FeatureStateCharacteristic c = (FeatureStateCharacteristic) (this.host.getCompatibilityProfile().getService(HeaterService.heaterServiceUuid)
                .getCharacteristic(FeatureStateCharacteristic.featureStateUuid));

        // setFeatures rebuilds the whole value from these two flags, so every other feature bit is
        // written as zero; the host must be a HeaterDevice for this cast.
        c.setFeatures(((HeaterDevice) (this.host)).isIndicatorOn(), false);

        return c;
    }


    @Override
    protected String getTaskName() {
        return "ResetTiltTask";
    }


    @Override
    protected int getErrorCode() {
        return 100710;
    }

    public FeatureStateCharacteristic getCharacteristic() {
        return (FeatureStateCharacteristic) this.result;
    }
}
