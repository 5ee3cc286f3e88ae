/*
 * Changes the device password in six steps, each started when the previous sub-task finishes. It
 * bonds through CreateBondTask2, pauses 2000 ms, then verifies the old password under a 6000 ms
 * timeout. Next it reads the feature flags, writes the new password, and runs
 * SetSecurityLevelIfNeedTask. Handler messages 20 (the pause) and 21 (the timeout) drive the timed
 * steps, and cancel clears both. On success the new password may be saved to preferences, and
 * getConfirmedPassword exposes it to PasswordDevice.
 */
package com.zalrirel.android.ble.task.password;

import android.os.Message;

import com.zalrirel.android.ble.gatt.proprietary.FlagsCharacteristic;
import com.zalrirel.android.device.core.password.PasswordPreferences;
import com.zalrirel.android.ble.oad.task.TaskSequence;

public class ChangePasswordTask extends TaskSequence {

    private String oldPassword;
    private String newPassword;
    /**
     * Set only when the new-password write finishes (step 4), so it is null until then;
     * PasswordDevice reads it once this task completes.
     */
    private String confirmedPassword;

    public ChangePasswordTask(String oldPassword, String newPassword) {
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }

    @Override
    protected String getTaskName() {
        return "ChangePasswordTask";
    }

    @Override
    public void start() {
        executeSubTask(new CreateBondTask2(), 0);
    }

    @Override
    public void onProgress(int result) {
        switch (state) {
            case 0:
                if (result == 100003) {
                    listener.onProgress(100125);
                } else if (result == 100123) {
                    listener.onProgress(100124);
                } else {
                    listener.onProgress(100110);
                }
                break;
            case 2:
                listener.onProgress(100110);
                break;
            case 3:
                if (result == 100113) {
                    listener.onProgress(result);
                } else {
                    listener.onProgress(100110);
                }
                break;
            case 4:
                if (result == 100115) {
                    listener.onProgress(100112);
                } else {
                    listener.onProgress(100110);
                }
                break;
            case 5:
                saveNewPassword();
                break;
        }
    }

    @Override
    public boolean processMessage(Message msg) {
        // Step 1 is only a pause: message 20 advances to verification, and any other message is
        // left unhandled for other code.
        if (state == 1) {
            if (msg.what == 20) {
                onDone();
                return true;
            }
            return false;
        } else if (state == 2 && msg.what == 21) {
            // verifying the old password timed out
            subTask.cancel();
            // 100126 goes out after the verify write is cancelled; PasswordDevice turns it into
            // error 20114 with disconnect.
            listener.onProgress(100126);
            return true;
        } else {
            return super.processMessage(msg);
        }
    }

    @Override
    public void onDone() {
        int stepState = state;
        if (stepState == 0) {
            // No sub-task runs during the pause, so state is set here directly, and processMessage
            // waits for message 20 in state 1.
            host.getHandler().sendEmptyMessageDelayed(20, 2000);
            state = 1;
        } else if (stepState == 1) {
            // The timeout is armed before the verify write starts and removed when step 2
            // completes; if it fires first, processMessage cancels the write.
            host.getHandler().sendEmptyMessageDelayed(21, 6000);
            executeSubTask(new WriteSuperPasswordTask(PasswordAction.Mode.VERIFY, oldPassword), 2);
        } else if (stepState == 2) {
            host.getHandler().removeMessages(21);
            executeSubTask(new ReadFeatureStateTask(), 3);
        } else if (stepState == 3) {
            FlagsCharacteristic flags = ((ReadFeatureStateTask) subTask).getFeatureState();
            // The new password is written only when hasFlag10() is false and hasFlag40() is true.
            // Otherwise onProgress(100113) goes out through the step-3 branch, and PasswordDevice
            // reports it as error 20107.
            if (!flags.hasFlag10() && flags.hasFlag40()) {
                executeSubTask(new SetPasswordTask(newPassword), 4);
            } else {
                onProgress(100113);
            }
        } else if (stepState == 4) {
            // Recorded before the security-level step, so the value is already set even if that
            // step ends with progress instead of finishing.
            confirmedPassword = newPassword;
            executeSubTask(new SetSecurityLevelIfNeedTask(), 5);
        } else if (stepState == 5) {
            saveNewPassword();
        }
    }

    private void saveNewPassword() {
        // The new password is stored, keyed by device address, only when the reduce-security
        // preference is on; the listener is told done in both cases.
        if (PasswordPreferences.getReduceSecurityLevel(host.getContext())) {
            PasswordPreferences.setPreferenceString(host.getContext(),
                    host.getAddress(), newPassword);
        }
        listener.onDone();
    }

    @Override
    public void cancel() {
        // Pending pause and timeout messages are removed so they cannot advance or cancel a task
        // that is no longer running.
        super.cancel();
        host.getHandler().removeMessages(20);
        host.getHandler().removeMessages(21);
    }

    public String getConfirmedPassword() {
        return confirmedPassword;
    }
}
