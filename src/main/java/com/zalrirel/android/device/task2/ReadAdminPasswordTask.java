/*
 * Reads the admin password switch from the heater service with code 100101. getCharacteristic
 * casts the read result; CheckPasswordTask calls it in onDone after the read finishes and keeps
 * its isEnabled value.
 */
package com.zalrirel.android.device.task2;

import com.zalrirel.android.ble.oad.task.ReadCharacteristicTask;
import com.zalrirel.android.heater.profile.AdminPasswordCharacteristic;
import com.zalrirel.android.heater.profile.HeaterService;

/**
 * Task to read Admin(enabled)/no Admin(disabled)
 */
public class ReadAdminPasswordTask extends ReadCharacteristicTask {
    public ReadAdminPasswordTask() {
        super(HeaterService.heaterServiceUuid, AdminPasswordCharacteristic.adminPasswordUuid, 100101);
    }

    public AdminPasswordCharacteristic getCharacteristic() {
        return (AdminPasswordCharacteristic) this.result;
    }


    @Override
    protected String getTaskName() {
        return "ReadAdminPasswordTask";
    }
}
