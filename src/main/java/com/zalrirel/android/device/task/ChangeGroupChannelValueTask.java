package com.zalrirel.android.device.task;

import android.util.SparseIntArray;

import com.zalrirel.android.ble.characteristic2.ChannelValueCharacteristic;
import com.zalrirel.android.ble.oad.task.TaskSequence;
import com.zalrirel.android.device.control.AbstractDeviceController;

import java.util.Arrays;

/**
 * Changes the values of a group using channel value reference.
 * Reads the current channel values, sets the group's channels to the new value and reads them back.
 */
public class ChangeGroupChannelValueTask extends TaskSequence {
    private ChannelValueCharacteristic result;
    private AbstractDeviceController.AbstractGroup.GroupChannelRef channelValues;
    private int channelCount;

    public ChangeGroupChannelValueTask() { }

    @Override
    public void start() {
        // execute a task that retrieves the channels
        queryState(0);
    }

    @Override
    public void onProgress(int progress) {
        listener.onProgress(progress);
    }

    public void setChannelValues(AbstractDeviceController.AbstractGroup.GroupChannelRef channelValues, int channelCount){
        this.channelValues = channelValues;
        this.channelCount = channelCount;
    }

    @Override
    protected String getTaskName() {
        return "ChangeGroupChannelValueTask";
    }

    @Override
    public void onDone() {
        switch (state) {
            case 0:
                // build the list of values to write to each channel
                byte[] valueToWrite = ((ChannelValueTask) subTask).getResult().getValues();
                // map the indices with their new values
                SparseIntArray channelValuesMap = new SparseIntArray();
                // Builds a sorted set of the group's channel indices; all of them map to the same
                // value.
                for (AbstractDeviceController.Channel ch : channelValues.group.getChannels()) {
                    channelValuesMap.put(((AbstractDeviceController.AbstractNamedChannel) ch).getIndexValue(),
                            channelValues.value);
                }
                // select only the group channels and set them to new values
                int start = channelValuesMap.keyAt(0);
                // The write spans the lowest to the highest group channel. Channels in between
                // that are not in the group keep their values from the read. For example, group
                // channels {2, 5} write bytes 2 to 5, and only bytes 2 and 5 are changed.
                byte[] writeRange = Arrays.copyOfRange(valueToWrite, start,
                        channelValuesMap.keyAt(channelValuesMap.size() - 1) + 1);
                for (int i = 0; i < writeRange.length; i += 1) {
                    if (channelValuesMap.indexOfKey(start + i) >= 0) {
                        writeRange[i] = (byte) channelValues.value;
                    }
                }
                // apply the values to this group
                writeChannelBytes(start, writeRange);

                break;
            case 1:
                // read back the channel values
                queryState(2);
                break;

            case 2:
                // store the result and finish
                result = ((ChannelValueTask) subTask).getResult();
                listener.onDone();
                break;
        }
    }

    private void writeChannelBytes(int startIndex, byte[] values){
        // commit the change to the channel
        SetChannelValueTask task = new SetChannelValueTask();
        task.setValue(startIndex, values);
        executeSubTask(task, 1);
    }

    private void queryState(int substate){
        // query the channel values
        ChannelValueTask chrTask = new ChannelValueTask();
        // Reads channels 0 to channelCount - 1.
        chrTask.setRange(0, channelCount - 1);

        // execute next task with this data
        executeSubTask(chrTask, substate);
    }

    public ChannelValueCharacteristic getResult() { return result; }
}
