/*
 * Resets tilt by read-modify-write. State 0 reads the configuration, sets bit 4 of byte 0 on the
 * read copy and writes all its bytes back, so every other setting keeps its read value. State 1
 * reports done. Progress always reports 100603, whatever code comes in.
 */
package com.zalrirel.android.config.task;

import com.zalrirel.android.ble.oad.task.TaskSequence;
import com.zalrirel.android.config.model.ConfigCharacteristic;

public class ResetTiltTask extends TaskSequence {

    @Override
    public void start() {
        ReadConfigTask readTask = new ReadConfigTask();
        executeSubTask(readTask, 0);
    }

    @Override
    public void onProgress(int errorCode) {
        listener.onProgress(100603);
    }

    @Override
    protected String getTaskName() {
        return "ResetTiltTask";
    }

    @Override
    public void onDone() {

        switch (state) {
            case 0: {
                ReadConfigTask readTask = (ReadConfigTask)subTask;
                ConfigCharacteristic result = readTask.getConfig();
                result.setFlagBit4Value(true);
                WriteConfigTask writeTask = new WriteConfigTask();
                writeTask.setData(result.getValue());
                executeSubTask(writeTask, 1);
                break;
            }
            case 1: {
                listener.onDone();
                break;
            }
        }
    }
}
