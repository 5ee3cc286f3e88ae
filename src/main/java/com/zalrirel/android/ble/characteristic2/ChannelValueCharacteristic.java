/*
 * Carries values for a contiguous range of channels: byte 0 is the start channel, byte 1 the end
 * channel, then one value byte per channel. The encode methods write this layout into value, and
 * parseValue reads it back into startChannel, endChannel and values. A bare two-byte value is
 * treated as a range with no values.
 */
package com.zalrirel.android.ble.characteristic2;

import com.zalrirel.android.ble.characteristic.BaseCharacteristic;
import com.zalrirel.android.util.AndroidUtils;
import com.zalrirel.android.util.AppLog;

import java.util.Arrays;
import java.util.UUID;

public class ChannelValueCharacteristic extends BaseCharacteristic {
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("00008e02-a37d-e411-bedb-50ed7800a5a5");

    private int startChannel = -1;
    private int endChannel = -1;
    /**
     * Holds end - start + 1 bytes after a full decode, is empty after a two-byte decode, and is
     * null before any successful decode.
     */
    private byte[] values;

    public ChannelValueCharacteristic() {
    }

    public ChannelValueCharacteristic(byte[] value) {
        super();
        setValue(value);
    }

    private void setStartChannel(int startChannel) {
        this.startChannel = startChannel;
    }

    private void setEndChannel(int endChannel) {
        this.endChannel = endChannel;
    }

    private void setValues(byte[] values) {
        this.values = values;
    }

    /**
     * Writes only the range header. For example, encodeRange(0, 3) gives 00 03.
     */
    public void encodeRange(int start, int end) {
        value = new byte[] { (byte) start, (byte) end };
    }

    /**
     * The end channel is derived from the array length: startIndex 2 with four values gives header
     * 02 05. An empty array gives end = start - 1 and a two-byte value.
     */
    public void encodeValues(int startIndex, byte[] valueArray) {
        value = new byte[2 + valueArray.length];

        value[0] = (byte) startIndex;
        value[1] = (byte) (startIndex + valueArray.length - 1);
        System.arraycopy(valueArray, 0, value, 2, valueArray.length);
    }

    @Override
    protected void parseValue() {
        if (value == null || value.length < 2) {
            AppLog.logError("ChannelValueCharacteristic", "invalid mValue:" + AndroidUtils.bytesToHex(value));
            return;
        }

        int start = AndroidUtils.toUnsigned(value[0]);
        int end = AndroidUtils.toUnsigned(value[1]);

        // A two-byte value is accepted as a bare range without checking that end is at least
        // start.
        if (value.length == 2) {
            setStartChannel(start);
            setEndChannel(end);
            setValues(new byte[0]);
            return;
        }

        // start 2 and end 5 need four values, 6 bytes in total. A mismatch is logged and leaves
        // the fields unchanged.
        if (end < start || value.length != (end - start + 1 + 2)) {
            AppLog.logError("ChannelValueCharacteristic", "invalid mValue:" + AndroidUtils.bytesToHex(value));
            return;
        }

        setStartChannel(start);
        setEndChannel(end);
        setValues(Arrays.copyOfRange(value, 2, value.length));
    }

    @Override
    public UUID getUuid() {
        return CHARACTERISTIC_UUID;
    }

    public int getStartChannel() {
        return startChannel;
    }

    public int getEndChannel() {
        return endChannel;
    }

    public byte[] getValues() {
        return values;
    }
}
