/*
 * Writes the feature state characteristic with the indicator bit taken from the constructor
 * argument and the tilt bit copied from the host's current state, using 100707 as its error code.
 */
package com.zalrirel.android.device.task2;

import com.zalrirel.android.ble.characteristic.Characteristic;
import com.zalrirel.android.ble.oad.task.WriteCharacteristicTask;
import com.zalrirel.android.heater.HeaterDevice;
import com.zalrirel.android.heater.profile.FeatureStateCharacteristic;
import com.zalrirel.android.heater.profile.HeaterService;

/**
 * Task to set indicator enable/disable
 */
public class SetIndicatorTask extends WriteCharacteristicTask {
    private boolean enabled = false;


    public SetIndicatorTask(boolean enabled) {
        this.setEnabled(enabled);
    }

    private void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    protected Characteristic createCommand() {
        FeatureStateCharacteristic c = (FeatureStateCharacteristic) (this.host.getCompatibilityProfile().getService(HeaterService.heaterServiceUuid)
                .getCharacteristic(FeatureStateCharacteristic.featureStateUuid));

        // Example: enabled true with tilt on encodes 0x5000 as bytes {0x00, 0x50}; bits other than
        // 0x4000 and 0x1000 are written as zero. The host must be a HeaterDevice.
        c.setFeatures(this.enabled, ((HeaterDevice) (this.host)).isTiltOn());

        return c;
    }

    @Override
    protected String getTaskName() {
        return "SetIndicatorTask";
    }


    @Override
    protected int getErrorCode() {
        return 100707;
    }

    public FeatureStateCharacteristic getCharacteristic() {
        return (FeatureStateCharacteristic) this.result;
    }
}
