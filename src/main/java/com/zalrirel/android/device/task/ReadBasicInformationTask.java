/*
 * Reads the basic information characteristic of the shared characteristic service through the
 * generic read task, with 100200 as the third constructor argument. getResult returns the result
 * cast to its concrete type.
 */
package com.zalrirel.android.device.task;

import com.zalrirel.android.ble.oad.task.ReadCharacteristicTask;
import com.zalrirel.android.ble.characteristic2.BasicInformationCharacteristic;
import com.zalrirel.android.ble.characteristic2.CharacteristicService;

public class ReadBasicInformationTask extends ReadCharacteristicTask {

    public ReadBasicInformationTask() {
        super(CharacteristicService.SERVICE_UUID,
                BasicInformationCharacteristic.CHARACTERISTIC_UUID,
                100200);
    }

    @Override
    protected String getTaskName() {
        return "ReadBasicInformationTask";
    }

    public BasicInformationCharacteristic getResult() {
        return (BasicInformationCharacteristic) result;
    }
}
