/*
 * Asks the app for a new password and writes it. start raises event 10100 through the host
 * listener and waits in state 0 for message 1100, whose ValueStore carries the password under
 * "attachment.password.new", as PasswordDevice.createPassword posts it. The write runs as a
 * SetPasswordTask in state 1. On success the password is stored by device address if the
 * reduce-security preference is on.
 */
package com.zalrirel.android.ble.task.password;

import android.os.Message;

import com.zalrirel.android.device.core.password.PasswordPreferences;
import com.zalrirel.android.ble.oad.task.TaskSequence;
import com.zalrirel.android.util.ValueStore;

public class CreatePasswordTask extends TaskSequence {

    @Override
    protected String getTaskName() {
        return "CreatePasswordTask";
    }

    private String newPassword;

    @Override
    public void start() {
        state = 0;
        host.getListener().onEvent(host, 10100, null);
    }

    @Override
    public void onProgress(int result) {
        if (state == 1) {
            // 100114 becomes 100106 and returns to state 0, so a later 1100 message can start
            // another attempt; 100115 becomes 100107. Progress outside state 1 is dropped.
            if(result == 100114) {
                result = 100106;
                state = 0;
            } else if (result == 100115) {
                result = 100107;
            }
            listener.onProgress(result);
        }
    }

    @Override
    public boolean processMessage(Message msg) {
        if (state == 0) {
            if (msg.what == 1100) {
                newPassword = (String) ((ValueStore) msg.obj).get("attachment.password.new");
                executeSubTask(new SetPasswordTask(newPassword), 1);
                return true;
            }
        } else if (state == 1) {
            // Once the write is running, every message goes to the SetPasswordTask.
            return subTask.processMessage(msg);
        }
        return false;
    }

    @Override
    public void onDone() {
        if (state == 1) {
            if (PasswordPreferences.getReduceSecurityLevel(host.getContext())) {
                PasswordPreferences.setPreferenceString(host.getContext(),
                        host.getAddress(), newPassword);
            }
            listener.onDone();
        }
    }
}
