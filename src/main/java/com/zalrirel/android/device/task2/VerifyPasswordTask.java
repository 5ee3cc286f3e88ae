/*
 * Verifies a password that arrives as message 1101 after start has raised event 10101 and set
 * state to 0. With admin set, it writes the admin password in VERIFY mode and finishes when the
 * feature state shows A off and B on. Otherwise it writes the super password in VERIFY mode, reads
 * the state, and when A is off and C is on runs SetPasswordTask with the same password before
 * finishing. In states 1 to 5, messages go to the running sub-task, and any failure resets state
 * to 0 so a new 1101 can start again.
 */
package com.zalrirel.android.device.task2;

import android.os.Message;

import com.zalrirel.android.ble.task.password.PasswordAction;
import com.zalrirel.android.ble.oad.task.BleTask;
import com.zalrirel.android.ble.oad.task.TaskSequence;
import com.zalrirel.android.heater.profile.FeatureStateCharacteristic;
import com.zalrirel.android.util.ValueStore;

public class VerifyPasswordTask extends TaskSequence {

    private String password;
    private boolean admin;

    @Override
    public void start() {
        state = 0x00;
        host.getListener().onEvent(host, 10101, null);
    }

    @Override
    public void onProgress(int code) {
        switch (state) {
            case 0x01:
            case 0x02:
            case 0x03:
            case 0x04:
            case 0x05: {
                // 100109 passes through only from states 2 and 5, where onDone raises it itself;
                // every other failure, including SetPasswordTask's 100114 or 100115 in state 3,
                // becomes 100108.
                if ((state == 0x02 || state == 0x05) && code == 100109) {
                    listener.onProgress(code);
                } else {
                    listener.onProgress(100108);
                }
                break;
            }
        }
        // The reset happens after reporting, even in state 0, where nothing is reported, so the
        // next 1101 message is accepted again.
        state = 0x00;
    }

    /**
     * Must be set before message 1101 arrives; processMessage reads it only when choosing the
     * first sub-task.
     */
    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    @Override
    public boolean processMessage(Message msg) {
        switch (state) {
            case 0x00: {
                if (msg.what != 1101) {
                    return false;
                }
                ValueStore value = (ValueStore) msg.obj;
                // The sender must store the password under this key; the same string later feeds
                // SetPasswordTask.
                password = (String) value.get("attachment.password");
                BleTask task;
                if (admin) {
                    task = new WriteAdminPasswordTask(PasswordAction.Mode.VERIFY, password);
                    executeSubTask(task, 0x04);
                } else {
                    task = new WriteSuperPasswordTask(PasswordAction.Mode.VERIFY, password);
                    executeSubTask(task, 0x01);
                }
                return true;
            }
            case 0x01:
            case 0x02:
            case 0x03:
            case 0x04:
            case 0x05: {
                return subTask.processMessage(msg);
            }
            default: {
                return false;
            }
        }
    }

    @Override
    protected String getTaskName() {
        return "VerifyPasswordTask";
    }

    @Override
    public void onDone() {
        BleTask task;
        switch (state) {
            case 0x01: {
                task = new ReadFeatureStateTask();
                executeSubTask(task, 0x02);
                break;
            }
            case 0x02: {
                FeatureStateCharacteristic c = ((ReadFeatureStateTask) subTask).getCharacteristic();
                // For a super password, the state must show A off and C on before SetPasswordTask
                // runs in state 3; its completion finishes verification.
                if (!c.isFeatureA() && c.isFeatureC()) {
                    task = new SetPasswordTask(password);
                    executeSubTask(task, 0x03);
                } else {
                    onProgress(100109);
                }
                break;
            }
            case 0x03: {
                listener.onDone();
                break;
            }
            case 0x04: {
                task = new ReadFeatureStateTask();
                executeSubTask(task, 0x05);
                break;
            }
            case 0x05: {
                FeatureStateCharacteristic c = ((ReadFeatureStateTask) subTask).getCharacteristic();
                // The admin path finishes only when A is off and B is on; otherwise 100109 is
                // passed through unchanged.
                if (!c.isFeatureA() && c.isFeatureB()) {
                    listener.onDone();
                } else {
                    onProgress(100109);
                }
                break;
            }
        }
    }
}
