/*
 * Applies a RelayChange by writing its bytes at its index with one SetChannelValueTask, with no
 * read-back afterwards. start launches the write, and onDone copies the subtask's result into
 * result and signals the listener, so getResult returns null until then.
 */
package com.zalrirel.android.device.task;

import com.zalrirel.android.ble.characteristic2.ChannelValueCharacteristic;
import com.zalrirel.android.ble.oad.task.TaskSequence;
import com.zalrirel.android.device.control.AbstractDeviceController;

/**
 * Updates a particular relay's state by writing its configured channel values.
 */
public class ChangeRelayTask extends TaskSequence {
    private ChannelValueCharacteristic result;
    private AbstractDeviceController.AbstractRelay.RelayChange relayConfig;

    public ChangeRelayTask(AbstractDeviceController.AbstractRelay.RelayChange relayConfig) {
        this.relayConfig = relayConfig;
    }

    @Override
    public void start() {
        SetChannelValueTask task = new SetChannelValueTask();
        // getIndexValue gives the first channel written and toBytes gives the values from there
        // on; both come from the config fixed in the constructor.
        task.setValue(relayConfig.getIndexValue(), relayConfig.toBytes());
        executeSubTask(task, 0);
    }

    @Override
    public void onProgress(int progress) {
        listener.onProgress(progress);
    }

    @Override
    protected String getTaskName() {
        return "ChangeRelayTask";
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
