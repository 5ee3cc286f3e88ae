/*
 * Reads the super password switch with code 100102; CheckPasswordTask uses its isEnabled result to
 * pick VerifyPasswordTask when enabled or CreatePasswordTask when not, so getCharacteristic is
 * read only after the read completes.
 */
package com.zalrirel.android.device.task2;

import com.zalrirel.android.ble.oad.task.ReadCharacteristicTask;
import com.zalrirel.android.heater.profile.HeaterService;
import com.zalrirel.android.heater.profile.SuperPasswordCharacteristic;

/**
 * Task to read Standard password(enabled)/no password(disabled)
 */
public class ReadSuperPasswordTask extends ReadCharacteristicTask {
    public ReadSuperPasswordTask() {
        super(HeaterService.heaterServiceUuid, SuperPasswordCharacteristic.superPasswordUuid, 100102);
    }

    public SuperPasswordCharacteristic getCharacteristic() {
        return (SuperPasswordCharacteristic) this.result;
    }


    @Override
    protected String getTaskName() {
        return "ReadSuperPasswordTask";
    }
}
