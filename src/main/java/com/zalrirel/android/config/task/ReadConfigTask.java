/*
 * Reads the configuration characteristic of the configuration service. getConfig returns the
 * inherited result cast to ConfigCharacteristic, so it only holds a config once the read has
 * produced one.
 */
package com.zalrirel.android.config.task;

import com.zalrirel.android.ble.oad.task.ReadCharacteristicTask;
import com.zalrirel.android.config.model.ConfigCharacteristic;
import com.zalrirel.android.config.model.ConfigService;

public class ReadConfigTask extends ReadCharacteristicTask {

    public ReadConfigTask() {
        super(ConfigService.serviceUuid, ConfigCharacteristic.characteristicUuid, 100600);
    }

    public ConfigCharacteristic getConfig() {
        return (ConfigCharacteristic)result;
    }

    @Override
    protected String getTaskName() {
        return "ReadConfigTask";
    }
}
