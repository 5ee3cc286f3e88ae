/*
 * Encodes a request carrying only a group id, and decodes values made of a group id byte followed
 * by the group name's bytes.
 */
package com.zalrirel.android.ble.characteristic2;

import com.zalrirel.android.ble.characteristic.BaseCharacteristic;
import com.zalrirel.android.util.AndroidUtils;
import com.zalrirel.android.util.AppLog;

import java.util.Arrays;
import java.util.UUID;

public class GroupNameCharacteristic extends BaseCharacteristic {

    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("00008e08-a37d-e411-bedb-50ed7800a5a5");

    /**
     * Stays -1 until a value has been decoded.
     */
    private int groupId = -1;
    private String name;

    public GroupNameCharacteristic() {
    }

    public GroupNameCharacteristic(byte[] value) {
        super();
        setValue(value);
    }

    private void setGroupId(byte groupId) {
        this.groupId = AndroidUtils.toUnsigned(groupId);
    }

    private void setName(String name) {
        this.name = name;
    }

    /**
     * The id is cast to a byte, so only its low 8 bits are sent.
     */
    public void encodeGroupId(int groupId) {
        this.value = new byte[] { (byte) groupId };
    }

    @Override
    protected void parseValue() {
        if (value == null || value.length < 1) {
            AppLog.logError("GroupNameCharacteristic", "invalid mValue:" + AndroidUtils.bytesToHex(value));
            return;
        }

        // Unlike ChannelNameCharacteristic, a value with no name bytes decodes to an empty string,
        // not null. A lone zero byte stays as a one-character string.
        String name = "";
        if (value.length > 1) {
            name = new String(Arrays.copyOfRange(value, 1, value.length));
        }

        setGroupId(value[0]);
        setName(name);
    }

    @Override
    public UUID getUuid() {
        return CHARACTERISTIC_UUID;
    }

    public int getGroupId() {
        return groupId;
    }

    public String getName() {
        return name;
    }

}
