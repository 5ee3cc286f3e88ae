package com.zalrirel.android.ble.oad.task;

import com.zalrirel.android.ble.characteristic.Characteristic;
import com.zalrirel.android.ble.core.gatt.service.custom.OadBlockCharacteristic;
import com.zalrirel.android.ble.gatt.custom.CustomService;

public class WriteOadBlockTask extends WriteCharacteristicTask {

    private byte[] data;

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
        OadBlockCharacteristic command = (OadBlockCharacteristic) host.getProfile()
                .getService(CustomService.uuid)
                .getCharacteristic(OadBlockCharacteristic.uuid);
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

    public OadBlockCharacteristic getCommand() {
        return (OadBlockCharacteristic) result;
    }

}
