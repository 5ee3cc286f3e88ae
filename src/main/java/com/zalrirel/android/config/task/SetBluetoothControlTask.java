/*
 * Changes one setting by read-modify-write over two sub-task states. State 0 reads the
 * configuration, sets or clears bit 0 of byte 3 from enabled, and writes the whole value back.
 * State 1 stores the write result and reports done. setEnabled must be called before the read
 * finishes, since onDone reads the field at that point, and getResultConfig stays null until the
 * write completes.
 */
package com.zalrirel.android.config.task;

import com.zalrirel.android.ble.oad.task.TaskSequence;
import com.zalrirel.android.config.model.ConfigCharacteristic;

public class SetBluetoothControlTask extends TaskSequence {

    private boolean enabled;
    private ConfigCharacteristic resultConfig;

    @Override
    public void start() {
        ReadConfigTask task = new ReadConfigTask();
        executeSubTask(task, 0);
    }

    @Override
    public void onProgress(int errorCode) {
        listener.onProgress(100605);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    protected String getTaskName() {
        return "SetBluetoothControlTask";
    }

    @Override
    public void onDone() {
        switch (state) {
            case 0: {
                ReadConfigTask readTask = (ReadConfigTask)subTask;
                ConfigCharacteristic config = readTask.getConfig();
                // The read value needs at least four bytes, or setExtraFlagB indexes past the end
                // of the array.
                config.setExtraFlagB(enabled);
                WriteConfigTask writeTask = new WriteConfigTask();
                writeTask.setData(config.getValue());
                executeSubTask(writeTask, 1);
                break;
            }
            case 1: {
                WriteConfigTask writeTask = (WriteConfigTask)subTask;
                resultConfig = writeTask.getConfig();
                listener.onDone();
                break;
            }
        }
    }

    public ConfigCharacteristic getResultConfig() {
        return resultConfig;
    }
}
