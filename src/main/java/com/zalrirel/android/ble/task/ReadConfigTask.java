/*
 * Reads the configuration characteristic from the security service. Once the read has finished,
 * getConfig hands the result to the read-modify-write tasks, which change one setting and write
 * the whole value back.
 */
package com.zalrirel.android.ble.task;

import com.zalrirel.android.ble.service.SecurityService;
import com.zalrirel.android.config.model.ConfigCharacteristic;
import com.zalrirel.android.ble.oad.task.ReadCharacteristicTask;

public class ReadConfigTask extends ReadCharacteristicTask {
    public ReadConfigTask() {
        super(SecurityService.SERVICE_UUID, ConfigCharacteristic.characteristicUuid, 100600);
    }

    public ConfigCharacteristic getConfig() {
        return (ConfigCharacteristic) result;
    }

    @Override
    protected String getTaskName() {
        return "ReadConfigTask";
    }
}
