package com.zalrirel.android.device.task;

import com.zalrirel.android.ble.characteristic2.ChannelValueCharacteristic;
import com.zalrirel.android.ble.oad.task.TaskSequence;
import com.zalrirel.android.ble.oad.task.WriteCharacteristicTask;
import com.zalrirel.android.device.control.AbstractDeviceController;

/**
 * Turns a group on (from its preset) or off, then reads back the channel values.
 */
public class ChangeGroupOnOffTask extends TaskSequence {
    private ChannelValueCharacteristic result;
    private AbstractDeviceController.AbstractGroup.GroupChange channelConfig;
    private int channelCount;

    public ChangeGroupOnOffTask() { }

    @Override
    public void start() {
        writeGroupOnOff();
    }

    @Override
    public void onProgress(int progress) {
        listener.onProgress(progress);
    }

    public void setConfig(AbstractDeviceController.AbstractGroup.GroupChange channelConfig,
                          int channelCount){
        this.channelConfig = channelConfig;
        this.channelCount = channelCount;
    }

    @Override
    protected String getTaskName() {
        return "ChangeGroupOnOffTask";
    }

    @Override
    public void onDone() {
        // Sequence: write on/off (0), read the group (1), read the preset (2), write on/off again
        // (3), read back the channels (4).
        switch (state) {
            case 0:
                // queries the current group value
                queryGroup();
                break;

            case 1:
                // reads the values of the configured preset
                writeGroupValues();
                break;

            case 2:
                // writes the group on/off value again
                writeGroupOnOff();
                break;

            case 3:
                // set up a subtask to query the current state of the channels
                queryState(4);
                break;

            case 4:
                // store the result and finish
                result = ((ChannelValueTask) subTask).getResult();
                listener.onDone();
                break;
        }
    }

    private void queryState(int substate){
        // query the channel values
        ChannelValueTask chrTask = new ChannelValueTask();
        chrTask.setRange(0, channelCount - 1);

        // execute next task with this data
        executeSubTask(chrTask, substate);
    }

    private void queryGroup(){
        // start the execution of the subtask
        executeSubTask(new GroupValueTask(channelConfig.group.getIndex()), 1);
    }

    private void writeGroupValues(){
        PresetValueTask task = new PresetValueTask();
        // use the previously specified preset
        task.setRange(channelConfig.preset.getIndex(), channelCount);

        executeSubTask(task, 2);
    }

    private void writeGroupOnOff(){
        // when turning on, point the group at the preset;
        // otherwise set the group value to 0
        WriteCharacteristicTask task = channelConfig.applyPreset ?
                new WriteGroupValueTask(channelConfig.group.getIndex(), channelConfig.preset.getIndex(),
                        WriteGroupValueTask.ValueMode.PRESET_INDEX) :
                new WriteGroupValueTask(channelConfig.group.getIndex(), 0, WriteGroupValueTask.ValueMode.VALUE);

        // execute subtask for writing group value
        executeSubTask(task, 3);
    }

    public ChannelValueCharacteristic getResult() { return result; }
}
