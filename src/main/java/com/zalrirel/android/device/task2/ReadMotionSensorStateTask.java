/*
 * Reads the feature state characteristic, not MotionSensorCharacteristic, by driving a
 * ReadFeatureStateTask directly as its listener, and keeps the parsed result for getState.
 * Messages and cancel are forwarded to that read, and any progress from it is reported as 100100.
 */
package com.zalrirel.android.device.task2;

import android.os.Message;

import com.zalrirel.android.ble.oad.task.BleTask;
import com.zalrirel.android.ble.oad.task.OadTask.OadTaskListener;
import com.zalrirel.android.heater.profile.FeatureStateCharacteristic;

public class ReadMotionSensorStateTask extends BleTask implements OadTaskListener {
    public ReadFeatureStateTask readTask = null;
    /**
     * Null until onDone runs; it is set before the listener is told the task is done, so getState
     * is ready in that callback.
     */
    private FeatureStateCharacteristic state;

    @Override
    public void start() {
        this.readTask = new ReadFeatureStateTask();
        this.readTask.init(this.host, this, null);

        this.readTask.start();
    }


    @Override
    public void onProgress(int step) {
        this.listener.onProgress(100100);
    }


    @Override
    public boolean processMessage(Message msg) {
        return this.readTask.processMessage(msg);
    }

    @Override
    protected String getTaskName() {
        return "ReadMotionSensorStateTask";
    }

    @Override
    public void onDone() {
        state = this.readTask.getCharacteristic();

        this.listener.onDone();
    }

    @Override
    public void cancel() {
        this.readTask.cancel();
    }

    public FeatureStateCharacteristic getState() {
        return state;
    }
}
