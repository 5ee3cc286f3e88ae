/*
 * Writes the FlagsCharacteristic of ProprietaryService with its mode set from secure, and reports
 * 100122 if the write fails.
 */
package com.zalrirel.android.ble.task.password;

import com.zalrirel.android.ble.characteristic.Characteristic;
import com.zalrirel.android.ble.gatt.proprietary.FlagsCharacteristic;
import com.zalrirel.android.ble.gatt.proprietary.ProprietaryService;
import com.zalrirel.android.ble.oad.task.WriteCharacteristicTask;

public class SetSecurityLevelTask extends WriteCharacteristicTask {

    private boolean secure;

    public SetSecurityLevelTask(boolean secure) {
        setSecure(secure);
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    @Override
    protected int getErrorCode() {
        return 100122;
    }

    @Override
    protected Characteristic createCommand() {
        // secure is applied when start calls createCommand, so setSecure takes effect only before
        // start.
        FlagsCharacteristic flag = (FlagsCharacteristic) host.getCompatibilityProfile()
                .getService(ProprietaryService.uuid)
                .getCharacteristic(FlagsCharacteristic.uuid);
        flag.setMode(secure);
        return flag;
    }

    @Override
    protected String getTaskName() {
        return "SetSecurityLevelTask";
    }

}
