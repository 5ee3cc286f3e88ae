/*
 * Reads one timer by writing its index as a plain command to the timer characteristic of the
 * profile's service. The timer notification is then kept as the result, and the default UUID match
 * in CharacteristicTask decides which notification counts.
 */
package com.zalrirel.android.device.task;

import com.zalrirel.android.ble.characteristic.Characteristic;
import com.zalrirel.android.ble.characteristic2.CharacteristicService;
import com.zalrirel.android.ble.characteristic2.TimerCharacteristic;

public class GetTimerValueTask extends CharacteristicTask {

    private int timerIndex;

    public GetTimerValueTask(int timerIndex) {
        setTimerIndex(timerIndex);
    }

    public void setTimerIndex(int timerIndex) {
        this.timerIndex = timerIndex;
    }

    @Override
    protected Characteristic createRequest() {
        TimerCharacteristic characteristic = (TimerCharacteristic) host.getCompatibilityProfile()
                .getService(CharacteristicService.SERVICE_UUID)
                .getCharacteristic(TimerCharacteristic.CHARACTERISTIC_UUID);

        // The index is cast to a byte, and setCommand sends it without the 0x40 payload flag.
        characteristic.setCommand((byte) timerIndex);
        return characteristic;
    }

    @Override
    protected String getTaskName() {
        return "GetTimerValueTask";
    }

    @Override
    protected int getErrorCode() {
        // Reported through onProgress when the request write fails.
        return 100212;
    }

    public TimerCharacteristic getResult() {
        return (TimerCharacteristic) result;
    }
}
