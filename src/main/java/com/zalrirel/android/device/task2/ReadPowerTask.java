/*
 * Reads the power characteristic of the heater service with code 100700;
 * getCharacteristic().getPower() returns the parsed integer, while PowerCharacteristic.setPower
 * writes only its low byte.
 */
package com.zalrirel.android.device.task2;

import com.zalrirel.android.ble.oad.task.ReadCharacteristicTask;
import com.zalrirel.android.heater.profile.HeaterService;
import com.zalrirel.android.heater.profile.PowerCharacteristic;

/**
 * Task to read power states(on/off) of Heater Device
 */
public class ReadPowerTask extends ReadCharacteristicTask {
    public ReadPowerTask() {
        super(HeaterService.heaterServiceUuid, PowerCharacteristic.powerUuid, 100700);
    }

    public PowerCharacteristic getCharacteristic() {
        return (PowerCharacteristic) this.result;
    }


    @Override
    protected String getTaskName() {
        return "ReadPowerTask";
    }
}
