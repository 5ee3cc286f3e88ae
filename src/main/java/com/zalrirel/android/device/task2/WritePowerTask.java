/*
 * Writes the power characteristic in the heater service, passing the constructor value unchanged.
 * A failure reports 100704, and getResult returns the characteristic after the write.
 */
package com.zalrirel.android.device.task2;

import com.zalrirel.android.ble.oad.task.WriteCharacteristicTask;
import com.zalrirel.android.ble.characteristic.Characteristic;
import com.zalrirel.android.heater.profile.HeaterService;
import com.zalrirel.android.heater.profile.PowerCharacteristic;

public class WritePowerTask extends WriteCharacteristicTask {

    private final int power;

    public WritePowerTask(int power) {
        this.power = power;
    }

    @Override
    protected Characteristic createCommand() {
        PowerCharacteristic commandPower = (PowerCharacteristic) host.getCompatibilityProfile()
                .getService(HeaterService.heaterServiceUuid)
                .getCharacteristic(PowerCharacteristic.powerUuid);
        // No range check here; any int reaches setPower as given.
        commandPower.setPower(power);

        return commandPower;
    }

    @Override
    protected String getTaskName() {
        return "WritePowerTask";
    }

    @Override
    protected int getErrorCode() {
        return 100704;
    }

    public PowerCharacteristic getResult() {
        return (PowerCharacteristic)result;
    }
}
