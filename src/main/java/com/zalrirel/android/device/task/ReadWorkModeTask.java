/*
 * Reads the work mode characteristic of the shared characteristic service through the generic read
 * task, with 100220 as the third argument. getResult returns the result as a
 * WorkModeCharacteristic.
 */
package com.zalrirel.android.device.task;

import com.zalrirel.android.ble.oad.task.ReadCharacteristicTask;
import com.zalrirel.android.ble.characteristic2.CharacteristicService;
import com.zalrirel.android.ble.characteristic2.WorkModeCharacteristic;

public class ReadWorkModeTask extends ReadCharacteristicTask {
    public ReadWorkModeTask() {
        super(CharacteristicService.SERVICE_UUID,
                WorkModeCharacteristic.CHARACTERISTIC_UUID,
                100220);
    }

    @Override
    protected String getTaskName() {
        return "ReadWorkModeTask";
    }

    public WorkModeCharacteristic getResult() {
        return (WorkModeCharacteristic) result;
    }
}
