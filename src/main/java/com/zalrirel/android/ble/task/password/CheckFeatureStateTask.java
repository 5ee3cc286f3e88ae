/*
 * Wraps one ReadFeatureStateTask: it starts the read with itself as the listener, forwards handler
 * messages and cancellation to it, and reports any of its progress as the single code 100116. When
 * the read finishes, it sets CreateBondTask2 as the next task class if hasFlag20() is false, then
 * signals done. PasswordDevice afterwards reads the flags through getFeatureState().
 */
package com.zalrirel.android.ble.task.password;

import android.os.Message;

import com.zalrirel.android.ble.gatt.proprietary.FlagsCharacteristic;
import com.zalrirel.android.ble.oad.task.BleTask;
import com.zalrirel.android.ble.oad.task.OadTask;

public class CheckFeatureStateTask extends BleTask implements OadTask.OadTaskListener {

    // the subtask
    public ReadFeatureStateTask readFeatureStateTask;

    @Override
    public void start() {
        readFeatureStateTask = new ReadFeatureStateTask();
        readFeatureStateTask.init(host, this, null);
        readFeatureStateTask.start();
    }

    @Override
    protected String getTaskName() {
        return "CheckFeatureStateTask";
    }

    @Override
    public void onProgress(int event) {
        listener.onProgress(100116);
    }

    @Override
    public boolean processMessage(Message msg) {
        return readFeatureStateTask.processMessage(msg);
    }

    @Override
    public void onDone() {
        if (!readFeatureStateTask.getFeatureState().hasFlag20()) {
            taskClass = CreateBondTask2.class;
        }
        listener.onDone();
    }

    @Override
    public void cancel() {
        readFeatureStateTask.cancel();
    }

    public FlagsCharacteristic getFeatureState() {
        return readFeatureStateTask.getFeatureState();
    }
}
