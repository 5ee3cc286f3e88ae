/*
 * Decodes a sensor value into a start and an end channel. A two-byte value is just the range. A
 * longer value must carry exactly one byte per channel after the two header bytes, but those bytes
 * are only counted, not kept.
 */
package com.zalrirel.android.ble.characteristic2;

import com.zalrirel.android.ble.characteristic.BaseCharacteristic;
import com.zalrirel.android.util.AndroidUtils;
import com.zalrirel.android.util.AppLog;

import java.util.UUID;

public class SensorCharacteristic extends BaseCharacteristic {

    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("00008e0b-a37d-e411-bedb-50ed7800a5a5");

    private int startChannel = -1;
    private int endChannel = -1;

    public SensorCharacteristic() {
    }

    public SensorCharacteristic(byte[] value) {
        super();
        setValue(value);
    }

    private void setStartChannel(int startChannel) {
        this.startChannel = startChannel;
    }

    private void setEndChannel(int endChannel) {
        this.endChannel = endChannel;
    }

    @Override
    protected void parseValue() {
        // Rejects null values and lengths 0 and 1. Every length of 2 or more passes this check.
        if (value == null || (value.length != 2 && value.length < 3)) {
            AppLog.logError("SensorCharacteristic", "invalid mValue:" + AndroidUtils.bytesToHex(value));
            return;
        }

        // Unlike the sibling classes, start and end are read as signed bytes, so header 80 81
        // gives start -128 and end -127.
        int start = value[0];
        int end = value[1];

        // A longer value needs end - start + 3 bytes: 01 03 needs 5. If end is below start, the
        // required length is 2 or less and can never match, so such a value is rejected.
        if (value.length != 2 && value.length != (end - start + 1 + 2)) {
            AppLog.logError("SensorCharacteristic", "invalid mValue:" + AndroidUtils.bytesToHex(value));
            return;
        }

        setStartChannel(start);
        setEndChannel(end);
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
}
