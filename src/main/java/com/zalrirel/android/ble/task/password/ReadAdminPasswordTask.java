package com.zalrirel.android.ble.task.password;

import com.zalrirel.android.ble.gatt.proprietary.ProprietaryCharacteristicA;
import com.zalrirel.android.ble.gatt.proprietary.ProprietaryService;
import com.zalrirel.android.ble.oad.task.ReadCharacteristicTask;

public class ReadAdminPasswordTask extends ReadCharacteristicTask {

    private static final String TAG = "ReadAdminPasswordTask";

    public ReadAdminPasswordTask() {
        super(ProprietaryService.uuid, ProprietaryCharacteristicA.uuid, 100101);
    }

    public ProprietaryCharacteristicA getAdminState() {
        return (ProprietaryCharacteristicA) result;
    }

    @Override
    protected String getTaskName() {
        return TAG;
    }
}
