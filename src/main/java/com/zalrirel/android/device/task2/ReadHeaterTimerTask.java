/*
 * Reads the heater timer characteristic with code 100701; after the read,
 * getCharacteristic().getTimer() gives the parsed integer, which
 * HeaterTimerCharacteristic.setTimer encodes as two little-endian bytes for writing.
 */
package com.zalrirel.android.device.task2;

import com.zalrirel.android.ble.oad.task.ReadCharacteristicTask;
import com.zalrirel.android.heater.profile.HeaterService;
import com.zalrirel.android.heater.profile.HeaterTimerCharacteristic;

/**
 * Task to read timer of Heater
 */
public class ReadHeaterTimerTask extends ReadCharacteristicTask {
    public ReadHeaterTimerTask() {
        super(HeaterService.heaterServiceUuid, HeaterTimerCharacteristic.heaterTimerUuid, 100701);
    }

    public HeaterTimerCharacteristic getCharacteristic() {
        return (HeaterTimerCharacteristic) this.result;
    }


    @Override
    protected String getTaskName() {
        return "ReadHeaterTimerTask";
    }
}
