package com.zalrirel.android.device.task;

import com.zalrirel.android.ble.characteristic.Characteristic;
import com.zalrirel.android.ble.characteristic2.CharacteristicService;
import com.zalrirel.android.ble.characteristic2.TimerCharacteristic;
import com.zalrirel.android.ble.oad.task.WriteCharacteristicTask;

/**
 * Writes the given timer data into the device.
 */
public class WriteTimerTask extends WriteCharacteristicTask {
    private int timerId;
    private byte[] data;
    /**
     * Constructs this task to write the given timer data.
     */
    public WriteTimerTask(int id, byte[] data) {
        setTimer(id, data);
    }

    /**
     * Sets the timer ID and data to be used with timer command. This is only applied on device when
     * the command is written.
     */
    public void setTimer(int id, byte[] data) {
        timerId = id;
        this.data = data;
    }

    @Override
    protected Characteristic createCommand() {
        TimerCharacteristic chr = (TimerCharacteristic) host.getCompatibilityProfile()
                .getService(CharacteristicService.SERVICE_UUID)
                .getCharacteristic(TimerCharacteristic.CHARACTERISTIC_UUID);
        // The id and data are read only here, so setTimer after construction but before execution
        // changes what is sent.
        chr.setCommandWithPayload(timerId, data);
        return chr;
    }

    @Override
    protected String getTaskName() {
        return "WriteTimerTask";
    }

    @Override
    protected int getErrorCode() {
        return 100216;
    }
}
