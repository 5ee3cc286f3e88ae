/*
 * Reads the configuration, stores the sensitivity in it, writes the full value back and keeps the
 * write result for getSensitivityResult. Call setSensitivity before start. The value is used only
 * after the read has finished, and it defaults to 0.
 */
package com.zalrirel.android.ble.task;

import com.zalrirel.android.config.model.ConfigCharacteristic;
import com.zalrirel.android.ble.oad.task.TaskSequence;

public class SetTiltSensitivityTask extends TaskSequence {
    private ConfigCharacteristic result;
    private int sensitivity;

    @Override
    public void start() {
        executeSubTask(new ReadConfigTask(), 0);
    }

    @Override
    public void onProgress(int error) {
        // Any progress call from either subtask is forwarded as one fixed code, and the value
        // passed in is ignored.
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
            case 0:
                ConfigCharacteristic config = ((ReadConfigTask) subTask).getConfig();

                config.setSensitivity(sensitivity);

                WriteConfigTask task = new WriteConfigTask();
                task.setData(config.getValue());

                executeSubTask(task, 1);

                return;
            case 1:
                result = ((WriteConfigTask) subTask).getResult();

                listener.onDone();
                break;
        }
    }

    /**
     * Null until the write step has finished.
     */
    public ConfigCharacteristic getSensitivityResult() {
        return result;
    }
}
