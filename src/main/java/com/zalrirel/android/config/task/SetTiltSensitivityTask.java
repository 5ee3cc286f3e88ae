/*
 * Sets tilt sensitivity by read-modify-write over two sub-task states. State 0 reads the
 * configuration, puts the requested percentage into byte 1 in its raw form, and writes the whole
 * value back. State 1 keeps the write result for getResultConfig and reports done. setSensitivity
 * must be called before the read finishes, and the result stays null until the write completes.
 */
package com.zalrirel.android.config.task;

import com.zalrirel.android.ble.oad.task.TaskSequence;
import com.zalrirel.android.config.model.ConfigCharacteristic;

public class SetTiltSensitivityTask extends TaskSequence {

    private int sensitivity;
    private ConfigCharacteristic resultConfig;

    @Override
    public void start() {
        ReadConfigTask task = new ReadConfigTask();
        executeSubTask(task, 0);
    }

    @Override
    public void onProgress(int errorCode) {
        listener.onProgress(100604);
    }

    public void setSensitivity(int sensitivity) {
        this.sensitivity = sensitivity;
    }

    @Override
    protected String getTaskName() {
        return "SetTiltSensitivityTask";
    }

    @Override
    public void onDone() {
        switch (state) {
            case 0: {
                ReadConfigTask readTask = (ReadConfigTask)subTask;
                ConfigCharacteristic config = readTask.getConfig();
                // Converts the percentage as 160 minus the value: 40 is written as raw 120, and 0
                // stays 0. The read value needs at least two bytes.
                config.setSensitivity(sensitivity);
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
