/*
 * Builds a write command that enables work mode: createCommand takes the work mode characteristic
 * from the host's compatibility profile and calls enableWorkMode on it. The task takes no
 * arguments, so every instance sends the same command.
 */
package com.zalrirel.android.device.task;

import com.zalrirel.android.ble.characteristic.Characteristic;
import com.zalrirel.android.ble.characteristic2.CharacteristicService;
import com.zalrirel.android.ble.characteristic2.WorkModeCharacteristic;
import com.zalrirel.android.ble.oad.task.WriteCharacteristicTask;

/**
 * Writes the work mode characteristic of the device.
 */

public class WriteWorkModeTask extends WriteCharacteristicTask {

    public WriteWorkModeTask(){
    }

    @Override
    protected Characteristic createCommand() {
        WorkModeCharacteristic chr = (WorkModeCharacteristic)host.getCompatibilityProfile().getService(CharacteristicService.SERVICE_UUID)
                .getCharacteristic(WorkModeCharacteristic.CHARACTERISTIC_UUID);
        // No parameter feeds this call, so what gets encoded is decided by WorkModeCharacteristic
        // alone.
        chr.enableWorkMode();
        return chr;
    }

    @Override
    protected String getTaskName() {
        return "WriteWorkModeTask";
    }

    @Override
    protected int getErrorCode() {
        return 100221;
    }
}
