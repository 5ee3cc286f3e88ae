/*
 * Reads the device name characteristic from the heater service with code 100118;
 * getCharacteristic().getName() then returns the string parsed from the read bytes.
 */
package com.zalrirel.android.device.task2;

import com.zalrirel.android.ble.oad.task.ReadCharacteristicTask;
import com.zalrirel.android.heater.profile.HeaterService;
import com.zalrirel.android.heater.profile.NameCharacteristic;

/**
 * Task to read Device Name
 */
public class ReadNameTask extends ReadCharacteristicTask {
    public ReadNameTask() {
        super(HeaterService.heaterServiceUuid, NameCharacteristic.nameUuid, 100118);
    }

    public NameCharacteristic getCharacteristic() {
        return (NameCharacteristic) this.result;
    }


    @Override
    protected String getTaskName() {
        return "ReadNameTask";
    }
}
