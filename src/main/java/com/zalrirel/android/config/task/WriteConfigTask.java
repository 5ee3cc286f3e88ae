/*
 * Writes prepared bytes to the configuration characteristic. createCommand takes the
 * characteristic object that the host's compatibility profile returns for the service and
 * characteristic UUIDs, replaces its value with data, and hands it back as the command. setData
 * must be called before the command is created. getConfig returns the inherited result cast to
 * ConfigCharacteristic.
 */
package com.zalrirel.android.config.task;

import com.zalrirel.android.ble.oad.task.WriteCharacteristicTask;
import com.zalrirel.android.ble.characteristic.Characteristic;
import com.zalrirel.android.config.model.ConfigCharacteristic;
import com.zalrirel.android.config.model.ConfigService;

public class WriteConfigTask extends WriteCharacteristicTask {

    private byte[] data;

    public void setData(byte[] data) {
        this.data = data;
    }

    @Override
    protected Characteristic createCommand() {
        ConfigCharacteristic characteristic = (ConfigCharacteristic)host.getCompatibilityProfile()
                .getService(ConfigService.serviceUuid)
                .getCharacteristic(ConfigCharacteristic.characteristicUuid);
        characteristic.setValue(data);
        return characteristic;
    }

    @Override
    protected String getTaskName() {
        return "WriteConfigTask";
    }

    @Override
    protected int getErrorCode() {
        return 100601;
    }

    public ConfigCharacteristic getConfig() {
        return (ConfigCharacteristic)result;
    }
}
