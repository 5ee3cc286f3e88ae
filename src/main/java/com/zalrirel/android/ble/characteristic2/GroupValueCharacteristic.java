/*
 * Packs an operation code into the top three bits of the first byte and a group id into the low
 * five bits, with operation-specific bytes after it. The encode methods build that first byte from
 * fixed prefixes (0x00, 0x40, 0x80, 0xA0). parseValue splits the byte back apart and keeps either
 * the trailing bytes or a single value, depending on the operation.
 */
package com.zalrirel.android.ble.characteristic2;

import com.zalrirel.android.ble.characteristic.BaseCharacteristic;
import com.zalrirel.android.util.AndroidUtils;
import com.zalrirel.android.util.AppLog;

import java.util.Arrays;
import java.util.UUID;

public class GroupValueCharacteristic extends BaseCharacteristic {

    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("00008e07-a37d-e411-bedb-50ed7800a5a5");

    private int operation = -1;
    private int groupId = -1;
    private byte[] values;
    private int singleValue;

    public GroupValueCharacteristic() {
    }

    public GroupValueCharacteristic(byte[] value) {
        super();
        setValue(value);
    }

    private void setSingleValue(byte singleValue) {
        this.singleValue = AndroidUtils.toUnsigned(singleValue);
    }

    private void setOperation(byte operation) {
        this.operation = AndroidUtils.toUnsigned(operation);
    }

    private void setValues(byte[] values) {
        this.values = values;
    }

    private void setGroupId(byte groupId) {
        this.groupId = AndroidUtils.toUnsigned(groupId);
    }

    /**
     * group must fit in five bits (0 to 31). A larger id spills into the operation bits: 0x25
     * reads back as operation 0x20 with group 5.
     */
    public void encodeGroup(int group) {
        this.value = new byte[] { (byte) (0x00 | group) };
    }

    /**
     * Group 3 with value 200 gives 83 C8.
     */
    public void encodeSingleValue(int group, int value) {
        this.value = new byte[] { (byte) (0x80 | group), (byte) value };
    }

    public void encodeValues(int group, byte[] values) {
        this.value = new byte[1 + values.length];
        this.value[0] = (byte) (0x40 | group);
        System.arraycopy(values, 0, this.value, 1, values.length);
    }

    /**
     * parseValue has no case for 0xA0, so decoding such a value sets only the operation and the
     * group id.
     */
    public void encodeOperation(int group, int operation) {
        this.value = new byte[] { (byte) (0xA0 | group), (byte) operation };
    }

    @Override
    protected void parseValue() {
        if (value == null || value.length < 1) {
            AppLog.logError("GroupValueCharacteristic", "invalid mValue:" + AndroidUtils.bytesToHex(value));
            return;
        }

        // Upper three bits hold the operation, lower five bits the group id.
        setOperation((byte) (value[0] & 0xE0));
        setGroupId((byte) (value[0] & 0x1F));

        // Trailing bytes are kept for operations 0x00, 0x40 and 0x60. Any other code stores only
        // the operation and the group id, and values is not cleared when a value carries no data.
        switch (operation) {
            case 0:
                if (value.length > 1) {
                    setValues(Arrays.copyOfRange(value, 1, value.length));
                }
                break;
            case 0x20:
                break;
            case 0x40:
                if (value.length > 1) {
                    setValues(Arrays.copyOfRange(value, 1, value.length));
                }
                break;
            case 0x60:
                if (value.length > 1) {
                    setValues(Arrays.copyOfRange(value, 1, value.length));
                }
                break;
            case 0x80:
                // Operation 0x80 takes a single value only when the value is exactly two bytes.
                // Other lengths leave singleValue unchanged.
                if (value.length == 2) {
                    setSingleValue(value[1]);
                }
                break;
        }
    }

    @Override
    public UUID getUuid() {
        return CHARACTERISTIC_UUID;
    }

    public int getOperation() {
        return operation;
    }

    public int getGroupId() {
        return groupId;
    }

    public byte[] getValues() {
        return values;
    }

}
