/*
 * Changes a color LED's brightness. The stored brightness change is converted into a
 * ColorLedValue, ChangeColorLedTask sends it, and the channel values that task returns become the
 * result.
 */
package com.zalrirel.android.device.task;

import com.zalrirel.android.ble.oad.task.TaskSequence;
import com.zalrirel.android.device.control.AbstractDeviceController.AbstractColorLed;
import com.zalrirel.android.ble.characteristic2.ChannelValueCharacteristic;
import com.zalrirel.android.util.AppLog;

public class SetColorLedBrightnessTask extends TaskSequence {

    private AbstractColorLed.ColorBrightnessChange brightness;
    private ChannelValueCharacteristic result;

    @Override
    public void start() {
        AbstractColorLed.ColorLedValue value = brightness.toValue();
        // When no value can be built, the task fails with 100219 without sending anything.
        if (value == null)
            listener.onProgress(100219);
        else
            executeSubTask(new ChangeColorLedTask(value), 0);
    }

    @Override
    protected String getTaskName() {
        return "SetColorLedBrightnessTask";
    }

    @Override
    public void onDone() {
        result = ((ChangeColorLedTask) subTask).getResult();
        listener.onDone();
    }

    @Override
    public void onProgress(int errorCode) {
        // Sub-task errors are reported as 100218, whatever code came in.
        listener.onProgress(100218);
    }

    public void setBrightness(AbstractColorLed.ColorBrightnessChange info) {
        AppLog.logInfo("SetColorLedBrightnessTask", "setData(.)");
        this.brightness = info;
    }

    /**
     * Delegates to the stored change object, so setBrightness must have been called first.
     */
    public float getBrightness() {
        return brightness.nextBrightness();
    }

    public ChannelValueCharacteristic getResult() {
        return result;
    }

    public AbstractColorLed.ColorBrightnessChange getBrightnessInfo() {
        return brightness;
    }
}
