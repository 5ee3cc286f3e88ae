/*
 * Sets up a GattNotifyTask on the feature state characteristic of the heater service, whose bit
 * 0x1000 isTiltOn reads, passing both flags true and 100703 as its code.
 */
package com.zalrirel.android.device.task2;

import com.zalrirel.android.ble.oad.task.GattNotifyTask;
import com.zalrirel.android.heater.profile.FeatureStateCharacteristic;
import com.zalrirel.android.heater.profile.HeaterService;

/**
 * Task to enable tilt notification
 */
public class EnableTiltNotificationTask extends GattNotifyTask {
    public EnableTiltNotificationTask() {
        super(HeaterService.heaterServiceUuid, FeatureStateCharacteristic.featureStateUuid, true, true, 100703);
    }

    @Override
    protected String getTaskName() {
        return "EnableTiltNotificationTask";
    }
}
