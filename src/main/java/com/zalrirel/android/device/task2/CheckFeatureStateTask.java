/*
 * Reads the heater feature state through a ReadFeatureStateTask that it drives directly as that
 * task's listener, then chooses whether a bonding task should follow. start must run first,
 * because every other method uses readTask.
 */
package com.zalrirel.android.device.task2;

import android.os.Message;

import com.zalrirel.android.ble.oad.task.BleTask;
import com.zalrirel.android.ble.oad.task.OadTask.OadTaskListener;
import com.zalrirel.android.ble.oad.task.CreateBondTask;

public class CheckFeatureStateTask extends BleTask implements OadTaskListener {
    public ReadFeatureStateTask readTask = null;

    @Override
    public void start() {
        this.readTask = new ReadFeatureStateTask();
        this.readTask.init(this.host, this, null);

        this.readTask.start();
    }


    @Override
    public void onProgress(int step) {
        this.listener.onProgress(100116);
    }


    @Override
    public boolean processMessage(Message msg) {
        return this.readTask.processMessage(msg);
    }

    @Override
    protected String getTaskName() {
        return "CheckFeatureStateTask";
    }

    @Override
    public void onDone() {
        // Feature bit 0x40 clear selects CreateBondTask as the follow-up; when set, taskClass is
        // left as it was.
        if (!this.readTask.getCharacteristic().isFeatureB()) {
            this.taskClass = CreateBondTask.class;
        }

        this.listener.onDone();
    }

    @Override
    public void cancel() {
        this.readTask.cancel();
    }
}
