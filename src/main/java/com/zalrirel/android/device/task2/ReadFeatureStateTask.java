/*
 * Reads the feature state characteristic of the heater service with code 100100.
 * ChangePasswordTask, CheckFeatureStateTask and ReadMotionSensorStateTask call getCharacteristic
 * after completion to test bits such as 0x10, 0x40 and 0x80.
 */
package com.zalrirel.android.device.task2;

import com.zalrirel.android.ble.oad.task.ReadCharacteristicTask;
import com.zalrirel.android.heater.profile.FeatureStateCharacteristic;
import com.zalrirel.android.heater.profile.HeaterService;

/**
 * Task to read feature states of Heater Device
 */
public class ReadFeatureStateTask extends ReadCharacteristicTask {
    public ReadFeatureStateTask() {
        super(HeaterService.heaterServiceUuid, FeatureStateCharacteristic.featureStateUuid, 100100);
    }

    public FeatureStateCharacteristic getCharacteristic() {
        return (FeatureStateCharacteristic) this.result;
    }


    @Override
    protected String getTaskName() {
        return "ReadFeatureStateTask";
    }
}
