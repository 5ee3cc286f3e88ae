/*
 * Writes a channel's name by encoding the channel number and the name into the channel-name
 * characteristic of the shared service. The generic write task sends it, and 100206 is the error
 * code for a failure.
 */
package com.zalrirel.android.device.task;

import com.zalrirel.android.ble.characteristic.Characteristic;
import com.zalrirel.android.ble.oad.task.WriteCharacteristicTask;
import com.zalrirel.android.ble.characteristic2.ChannelNameCharacteristic;
import com.zalrirel.android.ble.characteristic2.CharacteristicService;

public class WriteChannelNameTask extends WriteCharacteristicTask {

    private int channel;
    private String name;

    public void setChannelName(int channel, String name) {
        this.channel = channel;
        this.name = name;
    }

    @Override
    protected Characteristic createCommand() {
        ChannelNameCharacteristic characteristic = (ChannelNameCharacteristic) host.getCompatibilityProfile()
                .getService(CharacteristicService.SERVICE_UUID)
                .getCharacteristic(ChannelNameCharacteristic.CHARACTERISTIC_UUID);

        // The channel is cast to a short. Without a prior setChannelName call, channel 0 and a
        // null name are passed.
        characteristic.encodeChannelName((short) channel, name);
        return characteristic;
    }

    @Override
    protected String getTaskName() {
        return "WriteChannelNameTask";
    }

    @Override
    protected int getErrorCode() {
        return 100206;
    }

    public ChannelNameCharacteristic getResult() {
        return (ChannelNameCharacteristic) result;
    }
}
