/*
 * Reads the Proprietary9f04Characteristic from the proprietary service, passing 100101 to
 * ReadCharacteristicTask as its code. getAdminState casts the stored result. CheckPasswordTask
 * uses its isSet() to choose whether verification uses the admin password.
 */
package com.zalrirel.android.ble.task.password;

import com.zalrirel.android.ble.gatt.proprietary.Proprietary9f04Characteristic;
import com.zalrirel.android.ble.gatt.proprietary.ProprietaryService;
import com.zalrirel.android.ble.oad.task.ReadCharacteristicTask;

public class ReadAdminPasswordTask extends ReadCharacteristicTask {

    private static final String TAG = "ReadAdminPasswordTask";

    public ReadAdminPasswordTask() {
        super(ProprietaryService.uuid, Proprietary9f04Characteristic.uuid, 100101);
    }

    public Proprietary9f04Characteristic getAdminState() {
        return (Proprietary9f04Characteristic) result;
    }

    @Override
    protected String getTaskName() {
        return TAG;
    }
}
