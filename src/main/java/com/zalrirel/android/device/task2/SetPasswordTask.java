/*
 * Creates a password on the device in four sub-task steps, with state recording which step ran. It
 * writes the super password in CREATE mode, reads the feature state, writes the admin password in
 * CREATE mode when that state allows it, then reads the state again and finishes only when it
 * confirms. onDone advances the steps, and onProgress turns any failure into 100114 for the first
 * step or 100115 for later ones.
 */
package com.zalrirel.android.device.task2;

import com.zalrirel.android.ble.task.password.PasswordAction;
import com.zalrirel.android.ble.oad.task.BleTask;
import com.zalrirel.android.ble.oad.task.TaskSequence;
import com.zalrirel.android.heater.profile.FeatureStateCharacteristic;

public class SetPasswordTask extends TaskSequence {

    private String password;

    public SetPasswordTask(String password) {
        this.password = password;
    }

    @Override
    public void start() {
        // Tags the first sub-task with state 0, so its completion enters onDone case 0 and its
        // failure reports 100114.
        executeSubTask(new WriteSuperPasswordTask(PasswordAction.Mode.CREATE, password), 0x00);
    }

    @Override
    public void onProgress(int code) {
        // Maps the step that failed to the code sent to the listener: state 0 gives 100114, states
        // 2 and 3 give 100115, and state 1 depends on the code.
        switch (state) {
            case 0x00: {
                listener.onProgress(100114);
                break;
            }
            case 0x01: {
                // 100104 is the error code of WriteSuperPasswordTask, which onDone also raises
                // itself when the first feature check fails, so that case is still reported as
                // 100114.
                if (code != 100104) {
                    listener.onProgress(100115);
                } else {
                    listener.onProgress(100114);
                }
                break;
            }
            case 0x02:
            case 0x03: {
                listener.onProgress(100115);
                break;
            }
        }
    }

    @Override
    protected String getTaskName() {
        return "SetPasswordTask";
    }

    @Override
    public void onDone() {
        BleTask task;
        switch (state) {
            case 0x00: {
                task = new ReadFeatureStateTask();
                executeSubTask(task, 0x01);
                break;
            }
            case 0x01: {
                FeatureStateCharacteristic c = ((ReadFeatureStateTask) subTask).getCharacteristic();
                // Continues only when feature A is off and feature C is on; any other combination
                // stops the sequence with an error.
                if(!c.isFeatureA() && c.isFeatureC()) {
                    task = new WriteAdminPasswordTask(PasswordAction.Mode.CREATE, password);
                    executeSubTask(task, 0x02);
                } else {
                    onProgress(100104);
                }
                break;
            }
            case 0x02: {
                task = new ReadFeatureStateTask();
                executeSubTask(task, 0x03);
                break;
            }
            case 0x03: {
                FeatureStateCharacteristic c = ((ReadFeatureStateTask) subTask).getCharacteristic();
                // Finishes only when A is off and B is on; otherwise 100103 is raised, which in
                // state 3 reaches the listener as 100115.
                if(!c.isFeatureA() && c.isFeatureB()) {
                    listener.onDone();
                } else {
                    onProgress(100103);
                }
                break;
            }
        }
    }
}
