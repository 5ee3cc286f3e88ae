/*
 * Waits for the user to supply a new password, then writes it with a SetPasswordTask. start raises
 * host event 10100, processMessage accepts message 1100 carrying a ValueStore while in state 0,
 * and state 1 routes messages and progress from the write.
 */
package com.zalrirel.android.device.task2;

import android.os.Message;

import com.zalrirel.android.ble.oad.task.TaskSequence;
import com.zalrirel.android.util.ValueStore;

/**
 * 创建密码
 */
public class CreatePasswordTask extends TaskSequence {
    public CreatePasswordTask() {
        super();
    }

    @Override
    public void start() {
        state = 0;

        // Waiting user to input password
        this.host.getListener().onEvent(this.host, 10100, null);
    }


    @Override
    public void onProgress(int step) {
        if (state == 1) {
            if (step == 100114) {
                // Progress while waiting for input is dropped. 100114 becomes 100106 and state
                // returns to 0, so a later 1100 message can retry with another password; 100115
                // becomes 100107 and other codes pass unchanged.
                step = 100106;

                state = 0;
            } else if (step == 100115) {
                step = 100107;
            }

            this.listener.onProgress(step);
        }
    }


    @Override
    public boolean processMessage(Message msg) {
        switch (state) {
            case 0: {
                switch (msg.what) {
                    case 1100: {
                        ValueStore store = (ValueStore) msg.obj;
                        // msg.obj must be a ValueStore; the password is taken from it under this
                        // key.
                        String password = (String) store.get("attachment.password.new");

                        executeSubTask(new SetPasswordTask(password), 1);
                        return true;
                    }
                }
                return false;
            }

            case 1:
                return this.subTask.processMessage(msg);
        }

        return false;
    }

    @Override
    protected String getTaskName() {
        return "CreatePasswordTask";
    }

    @Override
    public void onDone() {
        if (state == 1) {
            this.listener.onDone();
        }
    }
}
