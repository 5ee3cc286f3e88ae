/*
 * Builds a write command that sets channel values starting at a given channel, using the channel
 * value characteristic from the host's compatibility profile. The constructor fixes the channel
 * and the bytes, and createCommand encodes them into that characteristic and returns it.
 */
package com.zalrirel.android.device.task;

import com.zalrirel.android.ble.characteristic.Characteristic;
import com.zalrirel.android.ble.characteristic2.ChannelValueCharacteristic;
import com.zalrirel.android.ble.characteristic2.CharacteristicService;
import com.zalrirel.android.ble.oad.task.WriteCharacteristicTask;

/**
 * Writes new values for the channels starting at the given channel.
 */
public class WriteChannelValueTask extends WriteCharacteristicTask {
    private enum Operation {
        SET
    }

    /**
     * operation is always SET, the only constant of Operation, so createCommand always takes the
     * SET branch.
     */
    private final Operation operation = Operation.SET;

    private final int channel;
    private final byte[] value;

    WriteChannelValueTask(int channel, byte[] value) {
        this.channel = channel;
        this.value = value;
    }

    @Override
    protected Characteristic createCommand() {

        ChannelValueCharacteristic chr = (ChannelValueCharacteristic) host.getCompatibilityProfile()
                .getService(CharacteristicService.SERVICE_UUID)
                .getCharacteristic(ChannelValueCharacteristic.CHARACTERISTIC_UUID);

        switch (operation) {
            case SET:
                // The channel is cast to short, so only channels from 0 to 32767 keep their
                // number; the value array is passed on as given.
                chr.encodeValues((short) channel, value);
                break;
            default:
                throw new RuntimeException();
        }

        return chr;
    }

    @Override
    protected String getTaskName() {
        return "WriteChannelValueTask";
    }

    @Override
    protected int getErrorCode() {
        return 0;
    }
}
