/*
 * Encodes requests carrying a channel number, with or without a new name. It decodes values made
 * of a channel byte followed by the name's bytes, turning the empty-name forms back into a null
 * name.
 */
package com.zalrirel.android.ble.characteristic2;

import com.zalrirel.android.ble.characteristic.BaseCharacteristic;
import com.zalrirel.android.util.AndroidUtils;
import com.zalrirel.android.util.AppLog;

import java.util.Arrays;
import java.util.UUID;

public class ChannelNameCharacteristic extends BaseCharacteristic {

    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("00008e04-a37d-e411-bedb-50ed7800a5a5");

    private int channel = -1;
    private String name;

    public ChannelNameCharacteristic() {
    }

    public ChannelNameCharacteristic(byte[] value) {
        super();
        setValue(value);
    }

    private void setChannel(byte channel) {
        this.channel = AndroidUtils.toUnsigned(channel);
    }

    private void setName(String name) {
        this.name = name;
    }

    /**
     * Writes only the channel byte. The int is truncated to its low 8 bits.
     */
    public void encodeChannel(int channel) {
        this.value = new byte[] { (byte) channel };
    }

    /**
     * A null name is sent as a single zero byte and an empty name as one space, so at least one
     * byte always follows the channel. The name bytes use the platform default charset.
     */
    public void encodeChannelName(int channel, String name) {
        if (name == null) {
            name = String.valueOf((char) 0);
        } else {
            if (name.length() == 0) {
                name = " ";
            }
        }
        byte[] b_name = name.getBytes();
        this.value = new byte[b_name.length + 1];
        this.value[0] = (byte) channel;
        System.arraycopy(b_name, 0, this.value, 1, b_name.length);
    }

    @Override
    protected void parseValue() {
        if (value == null || value.length < 1) {
            AppLog.logError("ChannelNameCharacteristic", "invalid mValue:" + AndroidUtils.bytesToHex(value));
            return;
        }

        String name = null;
        // A one-byte value, or a lone zero byte after the channel, decodes to a null name, which
        // mirrors how encodeChannelName sends null. An empty name sent as a space reads back as "
        // ".
        if (value.length > 1) {
            if (value.length != 2 || value[1] != 0) {
                name = new String(Arrays.copyOfRange(value, 1, value.length));
            }
        }

        // The channel byte is widened to 0 to 255.
        setChannel(value[0]);
        setName(name);
    }

    @Override
    public UUID getUuid() {
        return CHARACTERISTIC_UUID;
    }

    public int getChannel() {
        return channel;
    }

    public String getName() {
        return name;
    }

}
