package com.zalrirel.android.device.task;

import com.zalrirel.android.ble.characteristic2.ChannelValueCharacteristic;
import com.zalrirel.android.ble.oad.task.TaskSequence;
import com.zalrirel.android.device.control.AbstractDeviceController;

/**
 * Writes the configured values onto the given SCR, then reads back the channel values.
 */
public class ChangeScrTask extends TaskSequence {
    private ChannelValueCharacteristic result;
    private AbstractDeviceController.AbstractScreen.ScreenValueChange scrConfig;
    /**
     * This is used only as the channel count for the read-back, not as a write target.
     */
    private final int channelCount;

    public ChangeScrTask(AbstractDeviceController.AbstractScreen.ScreenValueChange scrConfig, int channelCount) {
        this.scrConfig = scrConfig;
        this.channelCount = channelCount;
    }

    @Override
    public void start() {
        SetChannelValueTask task = new SetChannelValueTask();
        task.setValue(scrConfig.getIndexValue(), scrConfig.toBytes());
        executeSubTask(task, 0);
    }

    @Override
    public void onProgress(int progress) {
        listener.onProgress(progress);
    }

    @Override
    protected String getTaskName() {
        return "ChangeScrTask";
    }

    @Override
    public void onDone() {
        switch (state) {
            case 0:
                // read back the channel values
                ChannelValueTask chrTask = new ChannelValueTask();
                // Reads channels 0 to channelCount - 1; a channelCount of 6 reads channels 0 to 5.
                chrTask.setRange(0, channelCount - 1);

                // execute next task with this data
                executeSubTask(chrTask, 1);
                break;

            case 1:
                // store the result and finish
                result = ((ChannelValueTask) subTask).getResult();
                listener.onDone();
                break;
        }
    }

    public ChannelValueCharacteristic getResult() {
        return result;
    }
}
