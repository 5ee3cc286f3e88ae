/*
 * Builds the characteristic write that closes engineer mode. It takes the FlagsCharacteristic
 * object from the proprietary service of the host's compatibility profile and calls
 * setHighBitOnly() on it. It then returns the object to WriteCharacteristicTask, where failures
 * are reported with code 100121.
 */
package com.zalrirel.android.ble.task.password;

import com.zalrirel.android.ble.characteristic.Characteristic;
import com.zalrirel.android.ble.characteristic.CompatibilityProfile;
import com.zalrirel.android.ble.gatt.proprietary.FlagsCharacteristic;
import com.zalrirel.android.ble.gatt.proprietary.ProprietaryService;
import com.zalrirel.android.ble.oad.task.WriteCharacteristicTask;

public class CloseEngineerModeTask extends WriteCharacteristicTask {

    @Override
    protected String getTaskName() {
        return "CloseEngineerModeTask";
    }

    @Override
    protected Characteristic createCommand() {
        CompatibilityProfile project = host.getCompatibilityProfile();
        FlagsCharacteristic cmd = (FlagsCharacteristic) project.getService(ProprietaryService.uuid)
                .getCharacteristic(FlagsCharacteristic.uuid);
        cmd.setHighBitOnly();
        return cmd;
    }

    @Override
    protected int getErrorCode() {
        return 100121;
    }

}
