/*
 * Builds and checks password data for a characteristic. The two setters encode a tag, a role byte,
 * the password and sn through Security into the value. parseValue checks a value read back and
 * derives passwordFlag from it.
 */
package com.zalrirel.android.ble.service.password;

import com.zalroto.app.android.security.w318.Security;
import com.zalrirel.android.ble.characteristic.BaseCharacteristic;
import com.zalrirel.android.util.AndroidUtils;
import com.zalrirel.android.util.AppLog;

import java.util.Arrays;

public abstract class PasswordCharacteristic extends BaseCharacteristic {
    private boolean passwordFlag;

    private void setPasswordFlag(boolean passwordFlag) {
        this.passwordFlag = passwordFlag;
    }

    /**
     * The password is never logged; only the tag in hex, the role and sn appear.
     */
    private void setPasswordData(byte[] tag, byte role, byte[] password, boolean sn) {
        AppLog.logDebug(getLogTag(), "setPasswordData(" + AndroidUtils.bytesToHex(tag) + ", " +
                role + ", <hidden>, " + sn + ")");

        byte[] data = Security.encodePasswordData(tag, role, password, sn);
        setValue(data);
    }

    public void setAdminPassword(byte[] tag, byte[] password, boolean sn) {
        setPasswordData(tag, (byte) 2, password, sn);
    }

    public void setSuperPassword(byte[] tag, byte[] password, boolean sn) {
        setPasswordData(tag, (byte) 0, password, sn);
    }

    @Override
    protected void parseValue() {
        AppLog.logDebug(getLogTag(), "parse()");

        // A null or short value is only logged. The value is kept as it is, and passwordFlag keeps
        // its old value, which is false if it was never set.
        if ((value == null) || (value.length < 18)) {
            AppLog.logWarn(getLogTag(), "invalid value:" + AndroidUtils.bytesToHex(value));
            return;
        }

        // A longer value is cut to its first 18 bytes, so a 20-byte read keeps bytes 0 to 17.
        value = Arrays.copyOfRange(value, 0, 18);
        setPasswordFlag(Security.getPasswordFlag(value));
    }

    protected abstract String getLogTag();

    public boolean isPasswordFlag() {
        return passwordFlag;
    }

    public byte[] getPasswordData() {
        return value;
    }
}
