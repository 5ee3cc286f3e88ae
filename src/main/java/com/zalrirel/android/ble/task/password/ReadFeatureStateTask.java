/*
 * Reads the FlagsCharacteristic of the proprietary service with code 100100 and returns it typed
 * through getFeatureState. The password, bonding and engineer-mode tasks test its hasFlag methods.
 */
package com.zalrirel.android.ble.task.password;

import com.zalrirel.android.ble.gatt.proprietary.FlagsCharacteristic;
import com.zalrirel.android.ble.gatt.proprietary.ProprietaryService;
import com.zalrirel.android.ble.oad.task.ReadCharacteristicTask;

public class ReadFeatureStateTask extends ReadCharacteristicTask {

    private static final String TAG = "ReadFeatureStateTask";

    public ReadFeatureStateTask () {
        super(ProprietaryService.uuid, FlagsCharacteristic.uuid, 100100);
    }

    public FlagsCharacteristic getFeatureState () {
        return (FlagsCharacteristic) result;
    }

    @Override
    protected String getTaskName() {
        return TAG;
    }
}
