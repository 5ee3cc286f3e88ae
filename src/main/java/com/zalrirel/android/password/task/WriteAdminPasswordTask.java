/*
 * Builds a write of password data to the admin password characteristic, taken from the host's
 * compatibility profile through the password service. The constructor fixes the data, secret,
 * on/off flag and mode, and createCommand fills the characteristic according to the mode. The base
 * class's getTaskName and getErrorCode hooks identify the task.
 */
package com.zalrirel.android.password.task;

import com.zalrirel.android.ble.task.password.PasswordAction;
import com.zalrirel.android.ble.oad.task.WriteCharacteristicTask;
import com.zalrirel.android.ble.characteristic.Characteristic;
import com.zalrirel.android.ble.service.characteristic.AdminPasswordCharacteristic;
import com.zalrirel.android.ble.service.characteristic.PasswordService;

public class WriteAdminPasswordTask extends WriteCharacteristicTask {
    private final byte[]                mData;
    private final PasswordAction.Mode   mMode;
    private final byte[]                mSecret;
    private final boolean               mIsOnOff;

    /**
     * Package-private, so these tasks can be built only from within this package.
     */
    WriteAdminPasswordTask(byte[] data, PasswordAction.Mode mode, byte[] secret, boolean isOnOff) {
        mData    = data;
        mMode    = mode;
        mSecret  = secret;
        mIsOnOff = isOnOff;
    }

    @Override
    protected Characteristic createCommand() {
        AdminPasswordCharacteristic characteristic = (AdminPasswordCharacteristic)
                host.getCompatibilityProfile()
                        .getService(PasswordService.SERVICE_UUID)
                        .getCharacteristic(AdminPasswordCharacteristic.CHARACTERISTIC_UUID);

        // CREATE sets the admin password and VERIFY sets the super password, both on this one
        // characteristic with the same data, secret and flag; any other mode throws before
        // anything is returned.
        switch (mMode) {
            case CREATE:
                characteristic.setAdminPassword(mData, mSecret, mIsOnOff);
                break;

            case VERIFY:
                characteristic.setSuperPassword(mData, mSecret, mIsOnOff);
                break;

            default:
                throw new RuntimeException();
        }

        return characteristic;
    }

    @Override
    protected String getTaskName() {
        return "WriteAdminPasswordTask";
    }

    @Override
    protected int getErrorCode() {
        return 100103;
    }
}
