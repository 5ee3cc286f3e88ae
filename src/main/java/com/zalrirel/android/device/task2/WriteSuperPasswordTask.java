/*
 * Builds the super password write from the host profile's heater service. CREATE uses enable and
 * VERIFY uses verifyPassword on the password held by PasswordAction. SetPasswordTask runs it first
 * in CREATE mode, and VerifyPasswordTask runs it in VERIFY mode when admin is not set.
 */
package com.zalrirel.android.device.task2;

import com.zalrirel.android.ble.task.password.PasswordAction;
import com.zalrirel.android.ble.characteristic.Characteristic;
import com.zalrirel.android.heater.profile.HeaterService;
import com.zalrirel.android.heater.profile.SuperPasswordCharacteristic;

public class WriteSuperPasswordTask extends PasswordAction {

    public WriteSuperPasswordTask(Mode mode, String password) {
        super(mode, password);
    }

    @Override
    protected Characteristic createCommand() {
        SuperPasswordCharacteristic command = (SuperPasswordCharacteristic) host.getCompatibilityProfile()
                .getService(HeaterService.heaterServiceUuid)
                .getCharacteristic(SuperPasswordCharacteristic.superPasswordUuid);

        // Both modes return the same characteristic instance, only filled differently.
        switch (mode) {
            case CREATE: {
                command.enable(password);
                break;
            }
            case VERIFY: {
                command.verifyPassword(password);
                break;
            }
        }

        return command;
    }

    @Override
    protected String getTaskName() {
        return "WriteSuperPasswordTask";
    }

    @Override
    protected int getErrorCode() {
        // SetPasswordTask raises this code itself when its first feature check fails and reports
        // it as 100114.
        return 100104;
    }
}
