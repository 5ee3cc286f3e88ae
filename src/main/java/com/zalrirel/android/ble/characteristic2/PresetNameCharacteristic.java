/*
 * Encodes requests carrying a preset id, with or without a new name. It decodes values made of a
 * preset id byte followed by the name's bytes.
 */
package com.zalrirel.android.ble.characteristic2;

import com.zalrirel.android.ble.characteristic.BaseCharacteristic;
import com.zalrirel.android.util.AndroidUtils;
import com.zalrirel.android.util.AppLog;

import java.util.Arrays;
import java.util.UUID;

public class PresetNameCharacteristic extends BaseCharacteristic {

    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("00008e06-a37d-e411-bedb-50ed7800a5a5");

    /**
     * Stays -1 until a value has been decoded.
     */
    private int presetId = -1;
    private String name;

    public PresetNameCharacteristic() {
    }

    public PresetNameCharacteristic(byte[] value) {
        super();
        setValue(value);
    }

    private void setPresetId(byte presetId) {
        this.presetId = AndroidUtils.toUnsigned(presetId);
    }

    private void setName(String name) {
        this.name = name;
    }

    /**
     * The id is cast to a byte, so only its low 8 bits are sent.
     */
    public void encodePresetId(int presetId) {
        this.value = new byte[] { (byte) presetId };
    }

    /**
     * name must not be null, since length() is called on it. An empty name is sent as a single
     * newline byte, so at least one byte always follows the id.
     */
    public void encodePresetName(int presetId, String name) {
        if (name.length() == 0) {
            name = new String(new byte[] { '\n' });
        }

        byte[] b = name.getBytes();
        this.value = new byte[1 + b.length];
        this.value[0] = (byte) presetId;
        System.arraycopy(b, 0, this.value, 1, b.length);
    }

    @Override
    protected void parseValue() {
        if (value == null || value.length < 1) {
            AppLog.logError("PresetNameCharacteristic", "invalid mValue:" + AndroidUtils.bytesToHex(value));
            return;
        }

        // Decoding does not undo the newline substitution, so a name encoded as empty reads back
        // as "\n". A value with no name bytes gives an empty string.
        String name = "";
        if (value.length > 1) {
            name = new String(Arrays.copyOfRange(value, 1, value.length));
        }

        setPresetId(value[0]);
        setName(name);
    }

    @Override
    public UUID getUuid() {
        return CHARACTERISTIC_UUID;
    }

    public int getPresetId() {
        return presetId;
    }

    public String getName() {
        return name;
    }

}
