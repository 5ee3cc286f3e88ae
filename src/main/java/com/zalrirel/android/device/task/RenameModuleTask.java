/*
 * Renames a channel by running one WriteChannelNameTask with the channel's group index and the new
 * name. That task's channel-name result is kept. Errors from the sub-task are passed upward
 * unchanged.
 */
package com.zalrirel.android.device.task;

import com.zalrirel.android.ble.oad.task.TaskSequence;
import com.zalrirel.android.device.control.AbstractDeviceController.AbstractNamedChannel;
import com.zalrirel.android.ble.characteristic2.ChannelNameCharacteristic;

public class RenameModuleTask extends TaskSequence {

    private AbstractNamedChannel.ChannelNameChange renameInfo;
    private ChannelNameCharacteristic result;

    /**
     * Must be called before start. The change's channel must be an AbstractNamedChannel, or the
     * cast in start fails.
     */
    public void setRenameInfo(AbstractNamedChannel.ChannelNameChange value) {
        this.renameInfo = value;
    }

    @Override
    public void start() {
        WriteChannelNameTask task = new WriteChannelNameTask();
        // The group index, not any other channel number, is what gets written as the channel.
        task.setChannelName(((AbstractNamedChannel) renameInfo.channel).getGroupIndex(), renameInfo.name);
        executeSubTask(task, 0);
    }

    @Override
    public void onProgress(int errorCode) {
        listener.onProgress(errorCode);
    }

    @Override
    protected String getTaskName() {
        return "RenameModuleTask";
    }

    @Override
    public void onDone() {
        result = ((WriteChannelNameTask) subTask).getResult();
        listener.onDone();
    }

    public ChannelNameCharacteristic getResult() {
        return result;
    }
}
