/*
 * Writes caller-supplied bytes to the configuration characteristic of the security service. The
 * read-modify-write tasks pass it the full modified value taken from a ReadConfigTask result.
 */
package com.zalrirel.android.ble.task;

import com.zalrirel.android.ble.service.SecurityService;
import com.zalrirel.android.config.model.ConfigCharacteristic;
import com.zalrirel.android.ble.characteristic.Characteristic;
import com.zalrirel.android.ble.oad.task.WriteCharacteristicTask;

public class WriteConfigTask extends WriteCharacteristicTask {
    private byte[] data;

    public void setData(byte[] data) {
        this.data = data;
    }

    @Override
    protected Characteristic createCommand() {
        ConfigCharacteristic config = (ConfigCharacteristic) host.getCompatibilityProfile().getService(SecurityService.SERVICE_UUID)
                .getCharacteristic(ConfigCharacteristic.characteristicUuid);

        config.setValue(data);
        return config;
    }

    @Override
    protected String getTaskName() {
        return "WriteConfigTask";
    }

    @Override
    protected int getErrorCode() {
        return 100601;
    }

    public ConfigCharacteristic getResult() {
        return (ConfigCharacteristic) result;
    }
}
