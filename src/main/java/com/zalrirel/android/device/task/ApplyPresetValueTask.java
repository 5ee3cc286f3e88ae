package com.zalrirel.android.device.task;

import com.zalrirel.android.ble.characteristic2.ChannelValueCharacteristic;
import com.zalrirel.android.ble.oad.task.TaskSequence;

/**
 * Applies the given preset index, then reads back the channel values.
 */
public class ApplyPresetValueTask extends TaskSequence {

    private int presetIndex;
    private int channelCount;
    private ChannelValueCharacteristic result;

    public ApplyPresetValueTask() { }

    @Override
    public void start() {
        // The preset index is read at start, so setChannelRange must be called before the sequence
        // starts.
        executeSubTask(new WritePresetValueTask(WritePresetValueTask.PresetAction.APPLY, presetIndex), 0);
    }

    @Override
    public void onProgress(int progress) {
        listener.onProgress(progress);
    }

    public void setChannelRange(int presetIndex, int channelCount){
        this.presetIndex = presetIndex;
        this.channelCount = channelCount;
    }

    @Override
    protected String getTaskName() {
        return "ApplyPresetValueTask";
    }

    @Override
    public void onDone() {
        // State 0 is the finished apply step, and state 1 is the finished read-back.
        switch(state){
            case 0:
                // read back the channel values
                ChannelValueTask chrTask = new ChannelValueTask();
                // Reads channels 0 to channelCount - 1 inclusive; a channel count of 3 reads
                // channels 0, 1 and 2.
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

    /**
     * @return the preset index that is applied.
     */
    public int getPresetIndex(){
        return presetIndex;
    }

    public ChannelValueCharacteristic getResult() { return result; }
}
