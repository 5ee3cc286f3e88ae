/*
 * Writes the heater timer characteristic after converting the requested value into whole units of
 * 60, rounded up. A failure reports 100705, and getResult returns the written characteristic.
 */
package com.zalrirel.android.device.task2;

import com.zalrirel.android.ble.oad.task.WriteCharacteristicTask;
import com.zalrirel.android.ble.characteristic.Characteristic;
import com.zalrirel.android.heater.profile.HeaterService;
import com.zalrirel.android.heater.profile.HeaterTimerCharacteristic;

public class WriteHeaterTimerTask extends WriteCharacteristicTask {

    private final int timer;

    public WriteHeaterTimerTask(int timer) {
        this.timer = timer;
    }

    @Override
    protected Characteristic createCommand() {
        HeaterTimerCharacteristic c = (HeaterTimerCharacteristic) host.getCompatibilityProfile()
                .getService(HeaterService.heaterServiceUuid)
                .getCharacteristic(HeaterTimerCharacteristic.heaterTimerUuid);
        // round up to whole units of 60
        int t = timer / 60 + (timer % 60 > 0 ? 1 : 0);
        c.setTimer(t);

        return c;
    }

    @Override
    protected String getTaskName() {
        return "WriteHeaterTimerTask";
    }

    @Override
    protected int getErrorCode() {
        return 100705;
    }

    public HeaterTimerCharacteristic getResult() {
        // Casts the stored result; it holds the converted count of units, not the original value.
        return (HeaterTimerCharacteristic)result;
    }
}
