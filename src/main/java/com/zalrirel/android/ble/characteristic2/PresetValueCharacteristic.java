/*
 * Splits the first byte into an operation code (top three bits) and a preset id (low five bits),
 * followed by operation-specific data. The encode methods build the first byte from fixed
 * prefixes. parseValue stores the trailing bytes as values for operations 0x00 and 0xE0, and as
 * altValues for 0xA0. Other codes record only the operation and the id.
 */
package com.zalrirel.android.ble.characteristic2;

import com.zalrirel.android.ble.characteristic.BaseCharacteristic;
import com.zalrirel.android.util.AndroidUtils;
import com.zalrirel.android.util.AppLog;

import java.util.Arrays;
import java.util.UUID;

public class PresetValueCharacteristic extends BaseCharacteristic {

    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("00008e05-a37d-e411-bedb-50ed7800a5a5");

    private int operation = -1;
    private int presetId = -1;
    private byte[] values;
    /**
     * Filled only by a value whose operation is 0xA0.
     */
    private byte[] altValues;

    public PresetValueCharacteristic() {
    }

    public PresetValueCharacteristic(byte[] value) {
        super();
        setValue(value);
    }

    private void setOperation(byte operation) {
        this.operation = AndroidUtils.toUnsigned(operation);
    }

    private void setPresetId(byte presetId) {
        this.presetId = AndroidUtils.toUnsigned(presetId);
    }

    private void setValues(byte[] values) {
        this.values = values;
    }

    private void setAltValues(byte[] values) {
        this.altValues = values;
    }

    /**
     * id must be 0 to 31. Larger ids spill into the operation bits.
     */
    public void encodePresetId(int id) {
        this.value = new byte[] { (byte) (0x00 | id) };
    }

    /**
     * Id 2 with values {10, 20} gives E2 0A 14.
     */
    public void encodeValues(int id, byte[] values) {
        this.value = new byte[1 + values.length];
        this.value[0] = (byte) (0xE0 | id);
        System.arraycopy(values, 0, this.value, 1, values.length);
    }

    public void encodeOperation(int id) {
        this.value = new byte[] { (byte) (0x80 | id) };
    }

    public void encodeAltValues(int id) {
        this.value = new byte[] { (byte) (0xC0 | id) };
    }

    /**
     * 0x20 decodes as operation 0x20 with preset id 0. encodeDefaultTwo's 0xA0 likewise decodes as
     * operation 0xA0 with id 0.
     */
    public void encodeDefaultOne() {
        this.value = new byte[] { (byte) 0x20 };
    }

    public void encodeDefaultTwo() {
        this.value = new byte[] { (byte) 0xA0 };
    }

    @Override
    protected void parseValue() {
        if (value == null || value.length < 1) {
            AppLog.logError("PresetValueCharacteristic", "invalid mValue:" + AndroidUtils.bytesToHex(value));
            return;
        }

        // A first byte of 0xFF is read as 0x3F.
        if (value[0] == -1) {
            // This rewrites the stored value array itself. 0x3F then splits into operation 0x20
            // and preset id 31, a case that stores no data.
            value[0] = 63;
        }

        setOperation((byte) (value[0] & 0xE0));
        setPresetId((byte) (value[0] & 0x1F));

        // Codes 0x20, 0x40, 0x80 and 0xC0 keep only the operation and the id, and 0x60 has no
        // case. values and altValues are not cleared when a value carries no data.
        switch (operation) {
            case 0:
                if (value.length > 1) {
                    setValues(Arrays.copyOfRange(value, 1, value.length));
                }
                break;
            case 0x20:
                break;
            case 0x40:
                break;
            case 0x80:
                break;
            case 0xA0:
                if (value.length > 1) {
                    setAltValues(Arrays.copyOfRange(value, 1, value.length));
                }
                break;
            case 0xC0:
                break;
            case 0xE0:
                if (value.length > 1) {
                    setValues(Arrays.copyOfRange(value, 1, value.length));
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

    public int getPresetId() {
        return presetId;
    }

    public byte[] getValues() {
        return values;
    }

    public byte[] getAltValues() {
        return altValues;
    }

}
