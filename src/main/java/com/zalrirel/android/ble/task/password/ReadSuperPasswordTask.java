package com.zalrirel.android.ble.task.password;

import com.zalrirel.android.ble.core.gatt.service.proprietary.SuperPasswordCharacteristic;
import com.zalrirel.android.ble.gatt.proprietary.ProprietaryService;
import com.zalrirel.android.ble.oad.task.ReadCharacteristicTask;

public class ReadSuperPasswordTask extends ReadCharacteristicTask {

    public ReadSuperPasswordTask() {
        super(ProprietaryService.uuid,
                SuperPasswordCharacteristic.uuid,
                100102);
    }

    @Override
    protected String getTaskName() {
        return "ReadSuperPasswordTask";
    }

    public SuperPasswordCharacteristic getSuperPassword() {
        return (SuperPasswordCharacteristic) result;
    }

}
