package com.zalrirel.android.device.task;

import com.zalrirel.android.ble.characteristic.Characteristic;
import com.zalrirel.android.ble.characteristic2.ChannelNameCharacteristic;
import com.zalrirel.android.ble.characteristic2.CharacteristicService;
import com.zalrirel.android.util.AppLog;

/**
 * The controller runs a channel name query and returns the name as a string.
 */
public class GetChannelNameTask extends CharacteristicTask {

    // index of the channel whose name is queried
    private int channelIndex;

    /**
     * Constructs this task to query a certain channel and return the name.
     */
    public GetChannelNameTask(int channel) {
        setChannelIndex(channel);
    }

    /**
     * Sets the specific channel index to query.
     */
    public void setChannelIndex(int value) {
        channelIndex = value;
    }

    /**
     * Responses whose channel differs are rejected and logged, so a reply meant for another query
     * is not taken as this result.
     */
    @Override
    protected boolean matches(Characteristic characteristic) {

        // check if the received index matches the expected index
        boolean matches = false;
        if (characteristic instanceof ChannelNameCharacteristic) {
            int received = ((ChannelNameCharacteristic) characteristic).getChannel();
            if (received == channelIndex) {
                matches = true;
            } else {
                AppLog.logWarn("GetChannelNameTask", "expected index is "
                        + channelIndex + ", but received index is " + received);
            }
        }
        return matches;
    }

    @Override
    protected Characteristic createRequest() {
        ChannelNameCharacteristic chr = (ChannelNameCharacteristic) host.getCompatibilityProfile()
                .getService(CharacteristicService.SERVICE_UUID)
                .getCharacteristic(ChannelNameCharacteristic.CHARACTERISTIC_UUID);
        // The index is narrowed to a byte, so it is compared against the received channel as a
        // full int and values above 255 never match.
        chr.encodeChannel(channelIndex);
        return chr;
    }

    @Override
    protected String getTaskName() {
        return "GetChannelNameTask";
    }

    @Override
    protected int getErrorCode() {
        return 100207;
    }

    /**
     * @return the received channel name characteristic.
     */
    public ChannelNameCharacteristic getResponse() {
        return (ChannelNameCharacteristic) result;
    }
}
