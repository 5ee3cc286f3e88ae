/*
 * Writes one block of bytes to the CustomFfc2Characteristic of CustomService and reports 100013 if
 * the write fails. getCommand returns the characteristic parsed from the reply, or null before a
 * successful write.
 */
package com.zalrirel.android.ble.oad.task;

import com.zalrirel.android.ble.characteristic.Characteristic;
import com.zalrirel.android.ble.gatt.custom.CustomFfc2Characteristic;
import com.zalrirel.android.ble.gatt.custom.CustomService;

public class WriteOadBlockTask extends WriteCharacteristicTask {

    private byte[] data;

    /**
     * There is no no-argument constructor, so BleTask.getNextTask cannot create this class
     * reflectively. Instances are created directly with their bytes.
     */
    WriteOadBlockTask(byte[] data) {
        setData(data);
    }

    @Override
    protected int getErrorCode() {
        return 100013;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    @Override
    protected Characteristic createCommand() {
        CustomFfc2Characteristic command = (CustomFfc2Characteristic) host.getCompatibilityProfile()
                .getService(CustomService.uuid)
                .getCharacteristic(CustomFfc2Characteristic.uuid);
        // The bytes are read when start calls createCommand, so setData takes effect only if
        // called before start.
        command.setValue(data);
        return command;
    }

    @Override
    protected String getTaskName() {
        return "WriteOadBlockTask";
    }

    byte[] getData() {
        return data;
    }

    public CustomFfc2Characteristic getCommand() {
        return (CustomFfc2Characteristic) result;
    }

}
