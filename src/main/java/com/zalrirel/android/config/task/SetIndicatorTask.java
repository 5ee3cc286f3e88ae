/*
 * Switches the indicator by read-modify-write over two sub-task states. State 0 reads the
 * configuration, sets or clears bit 7 of byte 0 from enabled, and writes the whole value back.
 * State 1 keeps the write result for getResultConfig and reports done. enabled must be set before
 * the read finishes, and the result stays null until the write completes.
 */
package com.zalrirel.android.config.task;

import com.zalrirel.android.ble.oad.task.TaskSequence;
import com.zalrirel.android.config.model.ConfigCharacteristic;

public class SetIndicatorTask extends TaskSequence {

    private boolean enabled;
    private ConfigCharacteristic resultConfig;

    @Override
    public void start() {
        ReadConfigTask task = new ReadConfigTask();
        executeSubTask(task, 0);
    }

    @Override
    public void onProgress(int errorCode) {
        listener.onProgress(100602);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    protected String getTaskName() {
        return "SetIndicatorTask";
    }

    @Override
    public void onDone() {
        switch (state) {
            case 0: {
                ReadConfigTask readTask = (ReadConfigTask)subTask;
                ConfigCharacteristic config = readTask.getConfig();
                // Only bit 7 of byte 0 changes; all other bits and bytes keep what was read.
                config.setFlagBit7Value(enabled);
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
