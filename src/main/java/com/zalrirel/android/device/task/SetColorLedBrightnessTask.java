package com.zalrirel.android.device.task;

import com.zalrirel.android.ble.oad.task.TaskSequence;
import com.zalrirel.android.device.control.AbstractDeviceController.ColorLed;
import com.zalrirel.android.ble.characteristic2.ChannelValueCharacteristic;
import com.zalrirel.android.util.AppLog;

/**
 * Changes a colour LED's brightness and keeps the channel values written.
 */
public class SetColorLedBrightnessTask extends TaskSequence {

    private ColorLed.ColorBrightnessChange brightness;
    private ChannelValueCharacteristic result;

    @Override
    public void start() {
        ColorLed.ColorLedValue value = brightness.getColorLedValue();
        // No colour value means nothing can be sent; 100219 is reported and no subtask starts.
        if (value == null)
            listener.onError(100219);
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
    public void onError(int errorCode) {
        // Any subtask failure becomes 100218.
        listener.onError(100218);
    }

    public void setBrightness(ColorLed.ColorBrightnessChange info) {
        AppLog.logInfo("SetColorLedBrightnessTask", "setData(.)");
        this.brightness = info;
    }

    public float getBrightness() {
        // Throws if setBrightness has not been called.
        return brightness.getBrightness();
    }

    public ChannelValueCharacteristic getResult() {
        return result;
    }

    public ColorLed.ColorBrightnessChange getBrightnessInfo() {
        return brightness;
    }
}
