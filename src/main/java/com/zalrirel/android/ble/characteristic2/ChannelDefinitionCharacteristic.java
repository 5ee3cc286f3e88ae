/*
 * Decodes a channel-definition value: a start channel, an end channel, then one descriptor byte
 * per channel. Each descriptor is split into a range class (top two bits) and a function code (low
 * five bits), looked up in two static tables. The result is the start channel plus an array of
 * ChannelInfo in channel order.
 */
package com.zalrirel.android.ble.characteristic2;

import android.util.SparseArray;

import com.zalrirel.android.ble.characteristic.BaseCharacteristic;
import com.zalrirel.android.ble.characteristic2.ChannelInfo.ChannelFunction;
import com.zalrirel.android.ble.characteristic2.ChannelInfo.ChannelRange;
import com.zalrirel.android.util.AndroidUtils;
import com.zalrirel.android.util.AppLog;

import java.util.UUID;

public class ChannelDefinitionCharacteristic extends BaseCharacteristic {

    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("00008e03-a37d-e411-bedb-50ed7800a5a5");

    /**
     * Keys are the top two bits left in place (0x00, 0x40, 0x80, 0xC0). All four combinations are
     * present, so parseRange always finds an entry.
     */
    private static SparseArray<ChannelRange> rangeMap = new SparseArray<>();
    /**
     * Keys are the low five bits. Codes 5 to 15 and 26 to 30 have no entry, so parseFunction
     * returns null for them and ChannelInfo gets a null function.
     */
    private static SparseArray<ChannelFunction> functionMap = new SparseArray<>();

    static {
        rangeMap.put(0, ChannelRange.BIT);
        rangeMap.put(0x40, ChannelRange.OTHER);
        rangeMap.put(0x80, ChannelRange.MAX_100);
        rangeMap.put(0xC0, ChannelRange.MAX_255);

        functionMap.put(0, ChannelFunction.GENERAL);
        functionMap.put(1, ChannelFunction.SWITCH);
        functionMap.put(2, ChannelFunction.HEATER);
        functionMap.put(3, ChannelFunction.FAN);
        functionMap.put(4, ChannelFunction.MOTOR);
        functionMap.put(16, ChannelFunction.WHITE_LED);
        functionMap.put(17, ChannelFunction.COLD_LIGHT_WHITE_LED);
        functionMap.put(18, ChannelFunction.WARM_LIGHT_WHITE_LED);
        functionMap.put(19, ChannelFunction.RED_LED);
        functionMap.put(20, ChannelFunction.GREEN_LED);
        functionMap.put(21, ChannelFunction.BLUE_LED);
        functionMap.put(22, ChannelFunction.YELLOW_LED);
        functionMap.put(23, ChannelFunction.PURPLE_LED);
        functionMap.put(24, ChannelFunction.LIGHT_GREEN_LED);
        functionMap.put(25, ChannelFunction.ORANGE_LED);
        functionMap.put(31, ChannelFunction.RESERVE);
    }

    private int startChannel = -1;
    private ChannelInfo[] channels;

    public ChannelDefinitionCharacteristic() {
    }

    /**
     * Builds an instance straight from raw bytes, as NotificationCharacteristic does for command
     * 3.
     */
    public ChannelDefinitionCharacteristic(byte[] value) {
        super();
        setValue(value);
    }

    private ChannelRange parseRange(byte value) {
        // Descriptor 0x93 masked with 0xC0 gives 0x80, which is MAX_100. The same byte masked with
        // 0x1F in parseFunction gives 19, which is RED_LED. Bit 0x20 is covered by neither mask
        // and is ignored.
        int ind = AndroidUtils.toUnsigned(value) & 0xC0;
        return rangeMap.get(ind);
    }

    @Override
    protected void parseValue() {
        // Both header bytes are needed before the channel count can be derived.
        if (value == null || value.length < 2) {
            AppLog.logError("ChannelDefinitionCharacteristic", "invalid mValue:" + AndroidUtils.bytesToHex(value));
            return;
        }

        int start = AndroidUtils.toUnsigned(value[0]);
        int end = AndroidUtils.toUnsigned(value[1]);

        // The length must be two header bytes plus one byte per channel. For example, start 3 and
        // end 5 cover three channels and need 5 bytes in total.
        if (end < start || (value.length != (2 + end - start + 1))) {
            AppLog.logError("ChannelDefinitionCharacteristic", "invalid mValue:" + AndroidUtils.bytesToHex(value));
            return;
        }

        // Index i stands for channel start + i, and its descriptor sits at value[i + 2].
        ChannelInfo[] channels = new ChannelInfo[end - start + 1];
        for (int i = 0; i < channels.length; ++i) {
            channels[i] = new ChannelInfo(parseRange(value[i + 2]), parseFunction(value[i + 2]));
        }

        // Both fields are assigned only after every descriptor has been converted.
        setStartChannel(value[0]);
        setChannels(channels);

    }

    private void setChannels(ChannelInfo[] channels) {
        this.channels = channels;
    }

    private ChannelFunction parseFunction(byte value) {
        int ind = AndroidUtils.toUnsigned(value) & 0x1F;
        return functionMap.get(ind);
    }

    private void setStartChannel(byte start) {
        this.startChannel = AndroidUtils.toUnsigned(start);
    }

    @Override
    public UUID getUuid() {
        return CHARACTERISTIC_UUID;
    }

}
