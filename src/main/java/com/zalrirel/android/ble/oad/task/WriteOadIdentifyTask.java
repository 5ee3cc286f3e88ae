/*
 * Writes identify bytes to the IdentifyCharacteristic of CustomService and reports 100007 if the
 * write fails. The bytes come from the constructor or setData and are applied when start builds
 * the command, so a later setData does not affect a write already sent.
 */
package com.zalrirel.android.ble.oad.task;

import com.zalrirel.android.ble.characteristic.Characteristic;
import com.zalrirel.android.ble.gatt.custom.IdentifyCharacteristic;
import com.zalrirel.android.ble.gatt.custom.CustomService;

public class WriteOadIdentifyTask extends WriteCharacteristicTask {

    private byte[] data;

    WriteOadIdentifyTask(byte[] data) {
        setData(data);
    }

    @Override
    protected int getErrorCode() {
        return 100007;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    @Override
    protected Characteristic createCommand() {
        IdentifyCharacteristic command = (IdentifyCharacteristic) host.getCompatibilityProfile()
                .getService(CustomService.uuid)
                .getCharacteristic(IdentifyCharacteristic.uuid);
        command.setValue(data);
        return command;
    }

    @Override
    protected String getTaskName() {
        return "WriteOadIdentifyTask";
    }

}
