/*
 * Builds the admin password write from the host profile's heater service. CREATE fills the
 * characteristic with enable and VERIFY with verifyPassword, both using the password held by
 * PasswordAction. SetPasswordTask uses it in CREATE mode after the super password, and
 * VerifyPasswordTask uses it in VERIFY mode on its admin path.
 */
package com.zalrirel.android.device.task2;

import com.zalrirel.android.ble.task.password.PasswordAction;
import com.zalrirel.android.ble.characteristic.Characteristic;
import com.zalrirel.android.heater.profile.AdminPasswordCharacteristic;
import com.zalrirel.android.heater.profile.HeaterService;

public class WriteAdminPasswordTask extends PasswordAction {

    public WriteAdminPasswordTask(Mode mode, String password) {
        super(mode, password);
    }

    @Override
    protected Characteristic createCommand() {
        AdminPasswordCharacteristic command = (AdminPasswordCharacteristic) host.getCompatibilityProfile()
                .getService(HeaterService.heaterServiceUuid)
                .getCharacteristic(AdminPasswordCharacteristic.adminPasswordUuid);

        // The mode chosen at construction decides which call fills the command; the same
        // characteristic is returned either way.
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
        return "WriteAdminPasswordTask";
    }

    @Override
    protected int getErrorCode() {
        // SetPasswordTask also raises this code itself when its final feature check fails.
        return 100103;
    }
}
