/*
 * Writes the cold and warm values from a SensorValue as channel bytes through one
 * SetChannelValueTask, and keeps that subtask's result. start launches the write; onDone, reached
 * once that subtask ends, stores the result and notifies the listener, so getResult returns null
 * until then.
 */
package com.zalrirel.android.device.task;

import com.zalrirel.android.ble.characteristic2.ChannelValueCharacteristic;
import com.zalrirel.android.ble.oad.task.TaskSequence;
import com.zalrirel.android.device.control.AbstractDeviceController;

/**
 * Changes the cold and warm LED values to the configured cold and warm values.
 */
public class ChangeColdWarmLedTask extends TaskSequence {
    private ChannelValueCharacteristic result;
    private AbstractDeviceController.AbstractSensor.SensorValue config;

    public ChangeColdWarmLedTask(AbstractDeviceController.AbstractSensor.SensorValue config) {
        this.config = config;
    }

    @Override
    public void start() {
        SetChannelValueTask task = new SetChannelValueTask();
        // The config supplies both the first channel index and the bytes, so the write covers
        // consecutive channels starting at that index.
        task.setValue(config.getIndexValue(), config.toBytes());
        executeSubTask(task, 0);
    }

    @Override
    public void onProgress(int progress) {
        listener.onProgress(progress);
    }

    @Override
    protected String getTaskName() {
        return "ChangeColdWarmLedTask";
    }

    @Override
    public void onDone() {
        result = ((SetChannelValueTask) subTask).getResult();
        listener.onDone();
    }

    public ChannelValueCharacteristic getResult() {
        return result;
    }
}
