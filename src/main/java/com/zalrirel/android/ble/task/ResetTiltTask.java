/*
 * Reads the configuration, sets flag bit 4, writes the full value back, then reports done. State 0
 * means the read is running; state 1 means the write is running.
 */
package com.zalrirel.android.ble.task;

import com.zalrirel.android.config.model.ConfigCharacteristic;
import com.zalrirel.android.ble.oad.task.TaskSequence;

public class ResetTiltTask extends TaskSequence {
    @Override
    public void start() {
        executeSubTask(new ReadConfigTask(), 0);
    }

    @Override
    public void onProgress(int error) {
        listener.onProgress(100603);
    }

    @Override
    protected String getTaskName() {
        return "ResetTiltTask";
    }

    @Override
    public void onDone() {
        switch (state) {
            case 0:
                ConfigCharacteristic config = ((ReadConfigTask) subTask).getConfig();

                config.setFlagBit4Value(true);//Reset tilt value.

                WriteConfigTask task = new WriteConfigTask();
                task.setData(config.getValue());

                executeSubTask(task, 1);

                return;
            case 1:
                listener.onDone();
                break;
        }
    }
}
