/*
 * Reads the ProprietaryNameCharacteristic of the proprietary service with code 100118 and returns
 * it typed through getNameState. In TaskSequence's transition table it follows the security-level
 * step and leads into a subclass's first task.
 */
package com.zalrirel.android.ble.task.password;

import com.zalrirel.android.ble.gatt.proprietary.ProprietaryNameCharacteristic;
import com.zalrirel.android.ble.gatt.proprietary.ProprietaryService;
import com.zalrirel.android.ble.oad.task.ReadCharacteristicTask;

public class ReadNameTask extends ReadCharacteristicTask {

    private static final String TAG = "ReadNameTask";

    public ReadNameTask () {
        super(ProprietaryService.uuid, ProprietaryNameCharacteristic.uuid, 100118);
    }

    public ProprietaryNameCharacteristic getNameState () {
        return (ProprietaryNameCharacteristic) result;
    }

    @Override
    protected String getTaskName() {
        return TAG;
    }
}
