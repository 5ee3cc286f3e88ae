/*
 * Builds the swing write command by taking the swing characteristic from the host profile's heater
 * service and setting the requested flag. A failure reports 100709, and getResult returns the
 * written characteristic.
 */
package com.zalrirel.android.device.task2;

import com.zalrirel.android.ble.oad.task.WriteCharacteristicTask;
import com.zalrirel.android.ble.characteristic.Characteristic;
import com.zalrirel.android.heater.profile.HeaterService;
import com.zalrirel.android.heater.profile.SwingCharacteristic;

public class SetSwingTask extends WriteCharacteristicTask {

    private final boolean swing;

    public SetSwingTask(boolean swing) {
        this.swing = swing;
    }

    @Override
    protected Characteristic createCommand() {
        // The profile must contain the heater service and the swing characteristic, or the chained
        // calls and the cast fail before any write.
        SwingCharacteristic commandSwing = (SwingCharacteristic) host.getCompatibilityProfile()
                .getService(HeaterService.heaterServiceUuid)
                .getCharacteristic(SwingCharacteristic.swingUuid);
        commandSwing.setSwing(swing);

        return commandSwing;
    }

    @Override
    protected String getTaskName() {
        return "SetSwingTask";
    }

    @Override
    protected int getErrorCode() {
        return 100709;
    }

    public SwingCharacteristic getResult() {
        // Casts the stored result; it is null or stale until the write has completed.
        return (SwingCharacteristic) result;
    }
}
