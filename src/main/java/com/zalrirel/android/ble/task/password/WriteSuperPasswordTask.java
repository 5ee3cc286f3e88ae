package com.zalrirel.android.ble.task.password;

import com.zalrirel.android.ble.characteristic.Characteristic;
import com.zalrirel.android.ble.core.gatt.service.proprietary.SuperPasswordCharacteristic;
import com.zalrirel.android.ble.gatt.proprietary.ProprietaryService;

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
        SuperPasswordCharacteristic command = (SuperPasswordCharacteristic)
                host.getProfile()
                        .getService(ProprietaryService.uuid)
                        .getCharacteristic(SuperPasswordCharacteristic.uuid);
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
