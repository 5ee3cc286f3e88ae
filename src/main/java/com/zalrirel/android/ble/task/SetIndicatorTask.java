/*
 * Reads the configuration, sets bit 7 to enabled, writes the full value back and keeps the write
 * result for getIndicatorResult. Call setEnabled before start. enabled is used only after the read
 * has finished, and it defaults to false.
 */
package com.zalrirel.android.ble.task;

import com.zalrirel.android.config.model.ConfigCharacteristic;
import com.zalrirel.android.ble.oad.task.TaskSequence;

public class SetIndicatorTask extends TaskSequence {
    private ConfigCharacteristic result;
    private boolean enabled;

    @Override
    public void start() {
        executeSubTask(new ReadConfigTask(), 0);
    }

    @Override
    public void onProgress(int error) {
        // Any progress call from either subtask is forwarded as one fixed code, and the value
        // passed in is ignored.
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
            case 0:
                ConfigCharacteristic config = ((ReadConfigTask) subTask).getConfig();

                config.setFlagBit7Value(enabled);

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
    public ConfigCharacteristic getIndicatorResult() {
        return result;
    }
}
