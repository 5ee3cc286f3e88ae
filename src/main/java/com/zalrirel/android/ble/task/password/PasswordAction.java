/*
 * Base for password write tasks. It holds a mode (VERIFY or CREATE) and the password text, set in
 * the constructor or replaced later through setParameters, for subclasses to use.
 */
package com.zalrirel.android.ble.task.password;

import com.zalrirel.android.ble.oad.task.WriteCharacteristicTask;

public abstract class PasswordAction extends WriteCharacteristicTask {

    public static enum Mode {VERIFY, CREATE}

    protected Mode mode;

    protected String password;

    public PasswordAction(Mode mode, String password) {
        setParameters(mode, password);
    }

    public void setParameters(Mode mode, String password) {
        this.mode = mode;
        this.password = password;
    }
}
