package com.zalrirel.android.ble.task.password;

import com.zalrirel.android.ble.characteristic.Characteristic;
import com.zalrirel.android.ble.gatt.proprietary.ProprietaryNameCharacteristic;
import com.zalrirel.android.ble.gatt.proprietary.ProprietaryService;
import com.zalrirel.android.ble.oad.task.WriteCharacteristicTask;

/**
 * Writes a new device name to the ProprietaryNameCharacteristic of ProprietaryService and reports
 * 100105 if the write fails. The name comes from the constructor or setName and is applied when
 * start builds the command.
 */
public class WriteNameTask extends WriteCharacteristicTask {

    private String name;

    public WriteNameTask(String name) {
        setName(name);
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    protected int getErrorCode() {
        return 100105;
    }

    @Override
    protected Characteristic createCommand() {
        ProprietaryNameCharacteristic command = (ProprietaryNameCharacteristic) host.getCompatibilityProfile()
                .getService(ProprietaryService.uuid)
                .getCharacteristic(ProprietaryNameCharacteristic.uuid);
        // The profile's characteristic object formats the name through setName, and the connector
        // writes the value that object then holds.
        command.setName(name);
        return command;
    }

    /**
     * Null until a write succeeds, then holds the characteristic the profile parsed from the
     * reply.
     */
    public ProprietaryNameCharacteristic getCommand() {
        return (ProprietaryNameCharacteristic) result;
    }

    @Override
    protected String getTaskName() {
        return "WriteNameTask";
    }

}
