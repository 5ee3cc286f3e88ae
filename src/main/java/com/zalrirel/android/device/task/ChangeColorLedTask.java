/*
 * Writes one color LED setting as channel bytes through a single SetChannelValueTask and keeps the
 * returned channel values. The ColorLedValue given to the constructor decides both the start index
 * and the bytes. start issues the write, onDone stores the subtask's result and notifies the
 * listener, and getResult stays null until that happens.
 */
package com.zalrirel.android.device.task;

import com.zalrirel.android.ble.characteristic2.ChannelValueCharacteristic;
import com.zalrirel.android.ble.oad.task.TaskSequence;
import com.zalrirel.android.device.control.AbstractDeviceController;

/**
 * Change the color LED to the configured color.
 */
public class ChangeColorLedTask extends TaskSequence {
    private ChannelValueCharacteristic result;
    private AbstractDeviceController.AbstractColorLed.ColorLedValue colorConfig;


    /**
     * Constructs this task with the color to write.
     */
    public ChangeColorLedTask(AbstractDeviceController.AbstractColorLed.ColorLedValue colorChrConfig) {
        colorConfig = colorChrConfig;
    }

    @Override
    public void start() {
        SetChannelValueTask task = new SetChannelValueTask();
        task.setValue(colorConfig.getIndexValue(), colorConfig.toBytes());
        executeSubTask(task, 0);
    }

    @Override
    public void onProgress(int progress) {
        listener.onProgress(progress);
    }

    @Override
    protected String getTaskName() {
        return "ChangeColorLedTask";
    }

    @Override
    public void onDone() {
        // The cast holds because start is the only place a subtask is launched, and it launches a
        // SetChannelValueTask.
        result = ((SetChannelValueTask) subTask).getResult();
        listener.onDone();
    }

    public ChannelValueCharacteristic getResult() {
        return result;
    }

    public AbstractDeviceController.AbstractColorLed.ColorLedValue getColorConfig() {
        return colorConfig;
    }
}
