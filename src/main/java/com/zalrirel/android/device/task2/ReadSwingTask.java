/*
 * Reads the swing characteristic with code 100708; getCharacteristic().isSwing() is true for any
 * positive value. HeaterProfile requires this characteristic when the first parsed version exceeds
 * 3.0.
 */
package com.zalrirel.android.device.task2;

import com.zalrirel.android.ble.oad.task.ReadCharacteristicTask;
import com.zalrirel.android.heater.profile.HeaterService;
import com.zalrirel.android.heater.profile.SwingCharacteristic;

/**
 * Task to read Swing enable/disable
 */
public class ReadSwingTask extends ReadCharacteristicTask {

    public ReadSwingTask() {
        super(HeaterService.heaterServiceUuid, SwingCharacteristic.swingUuid, 100708);
    }

    public SwingCharacteristic getCharacteristic() {
        return (SwingCharacteristic) this.result;
    }

    @Override
    protected String getTaskName() {
        return "ReadSwingTask";
    }
}
