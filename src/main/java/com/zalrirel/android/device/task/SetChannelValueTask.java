/*
 * Writes a run of channel values starting at a given channel, then reads the same range back with
 * ChannelValueTask and keeps that reading as the result.
 */
package com.zalrirel.android.device.task;

import com.zalrirel.android.ble.oad.task.TaskSequence;
import com.zalrirel.android.ble.characteristic2.ChannelValueCharacteristic;

public class SetChannelValueTask extends TaskSequence {

    private int startChannel, endChannel;
    private byte[] value;
    private ChannelValueCharacteristic result;

    @Override
    public void start() {
        executeSubTask(new WriteChannelValueTask(startChannel, value), 0);
    }

    @Override
    protected String getTaskName() {
        return "SetChannelValueTask";
    }

    @Override
    public void onDone() {
        switch (state) {
            case 0:
                ChannelValueTask task = new ChannelValueTask();
                task.setRange(startChannel, endChannel);
                executeSubTask(task, 1);
                break;
            case 1:
                result = ((ChannelValueTask) subTask).getResult();
                listener.onDone();
                break;
        }
    }

    @Override
    public void onProgress(int errorCode) {
        // Any sub-task error is reported as 100203, whatever code came in.
        listener.onProgress(100203);
    }

    public void setValue(int startChannel, byte[] value) {
        this.startChannel = startChannel;
        this.value = value;
        // One channel per byte, so start 2 with 3 bytes covers 2..4. setValue must be called
        // before start with a non-null array.
        endChannel = this.startChannel + value.length - 1;
    }

    public ChannelValueCharacteristic getResult() {
        return result;
    }
}
