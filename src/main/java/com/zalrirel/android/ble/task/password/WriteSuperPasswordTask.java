package com.zalrirel.android.ble.task.password;

import com.zalrirel.android.ble.characteristic.Characteristic;
import com.zalrirel.android.ble.gatt.proprietary.Proprietary9f05Characteristic;
import com.zalrirel.android.ble.gatt.proprietary.ProprietaryService;

/**
 * Writes the Proprietary9f05Characteristic of ProprietaryService, filled by verifyPassword or
 * setPassword according to the mode passed to PasswordAction, and reports 100104 if the write
 * fails. SetPasswordTask and VerifyPasswordTask map this code to their own codes in their
 * onProgress.
 */
public class WriteSuperPasswordTask extends PasswordAction {

    public WriteSuperPasswordTask(Mode mode, String password) {
        super(mode, password);
    }

    @Override
    protected int getErrorCode() {
        return 100104;
    }

    @Override
    protected Characteristic createCommand() {
        Proprietary9f05Characteristic command = (Proprietary9f05Characteristic)
                host.getCompatibilityProfile()
                        .getService(ProprietaryService.uuid)
                        .getCharacteristic(Proprietary9f05Characteristic.uuid);
        // The mode is read when start calls createCommand. A mode matched by neither case sends
        // the characteristic as the profile returned it.
        switch (mode) {
            case VERIFY:
                command.verifyPassword(password);
                break;
            case CREATE:
                command.setPassword(password);
                break;
        }
        return command;
    }

    @Override
    protected String getTaskName() {
        return "WriteSuperPasswordTask";
    }

}
