/*
 * Writes the Proprietary9f04Characteristic of ProprietaryService, filled by verifyPassword or
 * setPassword according to the mode passed to PasswordAction, and reports 100103 if the write
 * fails. Mode and password are applied when start builds the command, so the request is fixed at
 * that point.
 */
package com.zalrirel.android.ble.task.password;

import com.zalrirel.android.ble.characteristic.Characteristic;
import com.zalrirel.android.ble.gatt.proprietary.Proprietary9f04Characteristic;
import com.zalrirel.android.ble.gatt.proprietary.ProprietaryService;

public class WriteAdminPasswordTask extends PasswordAction {

    public WriteAdminPasswordTask(Mode mode, String password) {
        super(mode, password);
    }

    @Override
    protected int getErrorCode() {
        return 100103;
    }

    @Override
    protected Characteristic createCommand() {
        Proprietary9f04Characteristic command = (Proprietary9f04Characteristic) host.getCompatibilityProfile()
                .getService(ProprietaryService.uuid)
                .getCharacteristic(Proprietary9f04Characteristic.uuid);
        // A mode matched by neither case leaves the characteristic object as the profile returned
        // it, and that object is still written.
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
        return "WriteAdminPasswordTask";
    }

}
