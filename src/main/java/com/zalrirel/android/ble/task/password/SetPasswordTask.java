/*
 * Creates a password in two rounds. It writes the super password and reads the feature flags, then
 * writes the admin password with the same string and reads the flags again. Each onDone checks
 * state to pick the next sub task. A failure in the first round becomes 100114 and one in the
 * second becomes 100115, with the first flag read deciding by code.
 */
package com.zalrirel.android.ble.task.password;

import com.zalrirel.android.ble.gatt.proprietary.FlagsCharacteristic;
import com.zalrirel.android.ble.oad.task.TaskSequence;

public class SetPasswordTask extends TaskSequence {

    private static final int SET_SUPER_PASSWORD = 0;

    private static final int READ_FLAG_AFTER_SET_SUPER_PASSWORD = 1;

    private static final int SET_ADMIN_PASSWORD = 2;

    private static final int READ_FLAG_AFTER_SET_ADMIN_PASSWORD = 3;

    private String password;

    public SetPasswordTask(String password) {
        this.password = password;
    }

    @Override
    public void start() {
        executeSubTask(new WriteSuperPasswordTask(PasswordAction.Mode.CREATE, password),
                SET_SUPER_PASSWORD);
    }

    @Override
    public void onProgress(int errorCode) {
        // A flag read after the super password gives 100114 only for code 100104, which onDone
        // passes when the flags are wrong. Any other code from the read task itself gives 100115.
        switch (state) {
            case SET_SUPER_PASSWORD:
                listener.onProgress(100114);
                break;
            case READ_FLAG_AFTER_SET_SUPER_PASSWORD:
                if (errorCode == 100104) {
                    listener.onProgress(100114);
                } else {
                    listener.onProgress(100115);
                }
                break;
            case SET_ADMIN_PASSWORD:
            case READ_FLAG_AFTER_SET_ADMIN_PASSWORD:
                listener.onProgress(100115);
                break;
        }
    }

    @Override
    protected String getTaskName() {
        return "SetPasswordTask";
    }

    @Override
    public void onDone() {
        switch (state) {
            case SET_SUPER_PASSWORD:
                executeSubTask(new ReadFeatureStateTask(), READ_FLAG_AFTER_SET_SUPER_PASSWORD);
                break;
            case READ_FLAG_AFTER_SET_SUPER_PASSWORD:
                FlagsCharacteristic flag = ((ReadFeatureStateTask) subTask).getFeatureState();
                // The admin password is written only when hasFlag10 is false and hasFlag40 is
                // true. Otherwise onProgress(100104) turns this into 100114.
                if (!flag.hasFlag10() && flag.hasFlag40()) {
                    executeSubTask(new WriteAdminPasswordTask(
                                    PasswordAction.Mode.CREATE, password),
                            SET_ADMIN_PASSWORD);
                } else {
                    onProgress(100104);
                }
                break;
            case SET_ADMIN_PASSWORD:
                executeSubTask(new ReadFeatureStateTask(), READ_FLAG_AFTER_SET_ADMIN_PASSWORD);
                break;
            case READ_FLAG_AFTER_SET_ADMIN_PASSWORD:
                flag = ((ReadFeatureStateTask) subTask).getFeatureState();
                // Success needs hasFlag10 false and hasFlag20 true. Otherwise 100103 goes to
                // onProgress, which in this state always reports 100115.
                if (!flag.hasFlag10() && flag.hasFlag20()) {
                    listener.onDone();
                } else {
                    onProgress(100103);
                }
                break;
        }
    }

}
