package com.zalrirel.android.device.task;

import com.zalrirel.android.ble.oad.task.TaskSequence;

/**
 * Shuts down all modules, then reads back the channel values.
 */
public class CancelPresetInUseTask extends TaskSequence {
    private int channelCount;
    private byte[] presetData;

    public CancelPresetInUseTask(){

    }

    @Override
    public void start() {
        // The same field serves as the shutdown argument and as the channel count for the
        // read-back.
        executeSubTask(new ShutdownAllModulesTask(channelCount), 0);
    }

    @Override
    public void onProgress(int progress) {
        listener.onProgress(progress);
    }

    public void setChannelCount(int channelCount){
        this.channelCount = channelCount;
    }

    @Override
    protected String getTaskName() {
        return "CancelPresetInUseTask";
    }

    @Override
    public void onDone() {
        switch(state) {
            case 0:
                // set up a subtask to query the current state of the channels
                ChannelValueTask chrTask = new ChannelValueTask();
                // Reads channels 0 to channelCount - 1, so a channelCount of 4 reads channels 0 to
                // 3.
                chrTask.setRange(0, channelCount - 1);

                // execute next task with this data
                executeSubTask(chrTask, 1);
                break;

            case 1:
                // store the result and finish
                presetData = ((ChannelValueTask) subTask).getResult().getValue();
                listener.onDone();
                break;
        }
    }

    public byte[] getPresetData(){
        return presetData;
    }
}
