/*
 * Device task queue that turns handler messages into queued tasks. 1019 queues an RSSI read and
 * 1104 the engineer-mode close. 1102 queues a password change with the old and new passwords from
 * the message's ValueStore, and 1103 queues a name write. Messages the base queue accepts are
 * never reinterpreted here.
 */
package com.zalrirel.android.ble.task.password;

import android.os.Message;

import com.zalrirel.android.ble.connection.DeviceEngine;
import com.zalrirel.android.ble.oad.task.OadTaskController;
import com.zalrirel.android.ble.oad.task.ReadRssiTask;
import com.zalrirel.android.ble.oad.task.TaskQueue;
import com.zalrirel.android.util.ValueStore;

public abstract class PasswordTask extends TaskQueue {

    @Override
    public void onProgress(int event) {
        listener.onTaskProgress(this, currentTask, event);
        // After the progress is reported, a finished queue drops the current task and moves on;
        // otherwise the controller listener is told the whole run ended in ERROR.
        if (finished) {
            currentTask = null;
            executeNextTask();
        } else {
            listener.onFinished(OadTaskController.OadTaskControllerListener.Outcome.ERROR);
        }
    }

    public PasswordTask(DeviceEngine host) {
        super(host);
    }

    @Override
    public boolean processMessage(Message msg) {
        if (super.processMessage(msg)) {
            return true;
        }
        switch (msg.what) {
            case 1019:
                addTask(new ReadRssiTask());
                return true;
            case 1104:
                addTask(new CloseEngineerModeIfNeedTask());
                return true;
            case 1102: {
                String oldPassword = (String) ((ValueStore) msg.obj).get("attachment.password");
                String newPassword = (String) ((ValueStore) msg.obj).get("attachment.password.new");
                addTask(new ChangePasswordTask(oldPassword, newPassword));
                return true;
            }
            case 1103: {
                // Same key that PasswordDevice.setName puts the requested name under.
                String key = (String) ((ValueStore) msg.obj).get("attachments.key.string");
                addTask(new WriteNameTask(key));
                return true;
            }
            default:
                return false;
        }
    }

}
