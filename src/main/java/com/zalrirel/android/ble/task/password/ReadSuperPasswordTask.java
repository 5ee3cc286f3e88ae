package com.zalrirel.android.ble.task.password;

import com.zalrirel.android.ble.gatt.proprietary.Proprietary9f05Characteristic;
import com.zalrirel.android.ble.gatt.proprietary.ProprietaryService;
import com.zalrirel.android.ble.oad.task.ReadCharacteristicTask;

/**
 * Reads the Proprietary9f05Characteristic of ProprietaryService and reports 100102 if the read
 * fails.
 */
public class ReadSuperPasswordTask extends ReadCharacteristicTask {

    public ReadSuperPasswordTask() {
        super(ProprietaryService.uuid,
                Proprietary9f05Characteristic.uuid,
                100102);
    }

    @Override
    protected String getTaskName() {
        return "ReadSuperPasswordTask";
    }

    /**
     * Returns null until the read has succeeded and onDone has been reported.
     */
    public Proprietary9f05Characteristic getSuperPassword() {
        return (Proprietary9f05Characteristic) result;
    }

}
