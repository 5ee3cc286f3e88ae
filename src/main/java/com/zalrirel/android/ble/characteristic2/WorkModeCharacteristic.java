/*
 * Holds a one-byte work mode. parseValue accepts only a value of exactly one byte and keeps its
 * lowest bit, while enableWorkMode prepares the value {1} for writing.
 */
package com.zalrirel.android.ble.characteristic2;

import com.zalrirel.android.ble.characteristic.BaseCharacteristic;
import com.zalrirel.android.util.AndroidUtils;
import com.zalrirel.android.util.AppLog;

import java.util.UUID;

public class WorkModeCharacteristic extends BaseCharacteristic {
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("00008e0c-a37d-e411-bedb-50ed7800a5a5");
    /**
     * -1 until a valid value is parsed, then 0 or 1.
     */
    private int workMode = -1;

    public int getWorkMode() {
        return workMode;
    }

    private void setWorkMode(int value) {
        this.workMode = value;
    }

    @Override
    protected void parseValue() {
        if (value == null || value.length != 1) {
            AppLog.logError("WorkModeCharacteristic", "invalid mValue:" + AndroidUtils.bytesToHex(value));
            return;
        }

        // Only bit 0 counts, so 0x03 reads as mode 1 and 0x02 as mode 0.
        setWorkMode(value[0] & 1);
    }

    @Override
    public UUID getUuid() {
        return CHARACTERISTIC_UUID;
    }

    public void enableWorkMode() {
        value = new byte[] { 1 };
    }
}
