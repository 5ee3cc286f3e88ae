package com.zalrirel.android.device.task;

import com.zalrirel.android.ble.characteristic2.TimerCharacteristic;
import com.zalrirel.android.ble.oad.task.TaskSequence;
import com.zalrirel.android.device.control.AbstractDeviceController;

/**
 * Writes the configured timer data, then reads the timer back.
 */
public class ChangeTimerTask extends TaskSequence {
    // configured timer values for this task
    private AbstractDeviceController.TimerRequest timerConfig;

    private TimerCharacteristic result;

    public ChangeTimerTask() {
    }

    @Override
    public void start() {
        // Requires setTimerConfig before start; the id and data are taken from the request at this
        // point.
        executeSubTask(new WriteTimerTask(timerConfig.control.getIndex(), timerConfig.control.toBytes()), 0);
    }

    @Override
    public void onProgress(int progress) {
        listener.onProgress(progress);
    }

    /**
     * Sets the timer request to be used with the timer command. This is only applied on device when
     * the task is started.
     */
    public void setTimerConfig(AbstractDeviceController.TimerRequest config) {
        timerConfig = config;
    }

    @Override
    protected String getTaskName() {
        return "ChangeTimerTask";
    }

    @Override
    public void onDone() {
        switch (state) {
            case 0:
                // now query the timer characteristic value
                executeSubTask(new GetTimerValueTask(timerConfig.control.getIndex()), 1);
                break;

            case 1:
                // store the result and finish
                result = ((GetTimerValueTask) subTask).getResult();
                listener.onDone();
                break;
        }
    }

    public TimerCharacteristic getTimerResult(){
        return result;
    }
}
