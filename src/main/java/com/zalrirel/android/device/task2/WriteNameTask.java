/*
 * Writes the device name characteristic in the heater service. A failure reports 100105, and
 * getResult returns the written characteristic.
 */
package com.zalrirel.android.device.task2;

import com.zalrirel.android.ble.oad.task.WriteCharacteristicTask;
import com.zalrirel.android.ble.characteristic.Characteristic;
import com.zalrirel.android.heater.profile.HeaterService;
import com.zalrirel.android.heater.profile.NameCharacteristic;

public class WriteNameTask extends WriteCharacteristicTask {

    private String name;

    public WriteNameTask(String name) {
        setName(name);
    }

    /**
     * Changes the name only for commands built afterwards: createCommand reads the field at the
     * time it runs.
     */
    public void setName(String name) {
        this.name = name;
    }

    @Override
    protected Characteristic createCommand() {
        NameCharacteristic c = (NameCharacteristic) host.getCompatibilityProfile()
                .getService(HeaterService.heaterServiceUuid)
                .getCharacteristic(NameCharacteristic.nameUuid);
        // The string is passed as given, with no length or null check in this class.
        c.setName(name);

        return c;
    }

    @Override
    protected String getTaskName() {
        return "WriteNameTask";
    }

    @Override
    protected int getErrorCode() {
        return 100105;
    }

    public NameCharacteristic getResult() {
        return (NameCharacteristic) result;
    }
}
