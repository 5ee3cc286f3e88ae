package com.zalrirel.android.device.task;

import com.zalrirel.android.ble.characteristic2.ChannelValueCharacteristic;
import com.zalrirel.android.ble.oad.task.TaskSequence;
import com.zalrirel.android.device.control.AbstractDeviceController;

/**
 * Changes the value of a group to any arbitrary value, then reads back the channel values.
 */
public class ChangeGroupValueTask extends TaskSequence {
    private ChannelValueCharacteristic result;
    private AbstractDeviceController.AbstractGroup.GroupValueRef groupConfig;
    private int channelCount;

    public ChangeGroupValueTask() { }

    @Override
    public void start() {
        writeGroupValue();
    }

    @Override
    public void onProgress(int progress) {
        listener.onProgress(progress);
    }

    public void setConfig(AbstractDeviceController.AbstractGroup.GroupValueRef groupConfig,
                          int channelCount){
        this.groupConfig = groupConfig;
        this.channelCount = channelCount;
    }

    @Override
    protected String getTaskName() {
        return "ChangeGroupValueTask";
    }

    @Override
    public void onDone() {
        // Sequence: write the value (0), read the group (1), write the same value again (2), read
        // back the channels (3).
        switch (state) {
            case 0:
                // queries the value we are about to change
                queryGroup();
                break;

            case 1:
                // sets the group value to a certain value
                writeGroupValue();
                break;

            case 2:
                // set up a subtask to query the current state of the channels
                queryState(3);
                break;
            case 3:
                // store the result and finish
                result = ((ChannelValueTask) subTask).getResult();
                listener.onDone();
                break;
        }
    }

    private void queryState(int substate){
        // query the channel values
        ChannelValueTask chrTask = new ChannelValueTask();
        // Reads channels 0 to channelCount - 1.
        chrTask.setRange(0, channelCount - 1);

        // execute next task with this data
        executeSubTask(chrTask, substate);
    }

    private void queryGroup(){
        // start the execution of the subtask
        executeSubTask(new GroupValueTask(groupConfig.group.getIndex()), 1);
    }

    private void writeGroupValue(){
        // change a group's value to a certain value

        // execute subtask for writing group value
        executeSubTask(new WriteGroupValueTask(groupConfig.group.getIndex(), groupConfig.value,
                WriteGroupValueTask.ValueMode.VALUE), 2);
    }

    public ChannelValueCharacteristic getResult() { return result; }
}
