/*
 * Turns every channel off by writing channelCount zero bytes from channel 0 through
 * SetChannelValueTask. That task reads the range back, and the reading is kept as the result.
 */
package com.zalrirel.android.device.task;

import com.zalrirel.android.ble.oad.task.TaskSequence;
import com.zalrirel.android.ble.characteristic2.ChannelValueCharacteristic;

public class ShutdownAllModulesTask extends TaskSequence {

    private int channelCount;
    private ChannelValueCharacteristic result;

    public ShutdownAllModulesTask(int channelCount) {
        this.channelCount = channelCount;
    }

    @Override
    protected String getTaskName() {
        return "ShutdownAllModulesTask";
    }

    @Override
    public void start() {
        SetChannelValueTask task = new SetChannelValueTask();
        // With channelCount 4 this writes {0, 0, 0, 0} and reads back channels 0..3.
        task.setValue(0, new byte[channelCount]);
        executeSubTask(task, 0);
    }

    @Override
    public void onProgress(int errorCode) {
        listener.onProgress(errorCode);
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
