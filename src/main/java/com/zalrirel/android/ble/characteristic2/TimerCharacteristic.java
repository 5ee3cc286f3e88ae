/*
 * Builds and parses the timer characteristic. Outgoing requests are written into the inherited
 * value, either as a one-byte command or as a flagged command byte followed by a payload.
 * parseValue splits an incoming value into a timer number, taken from the low five bits of the
 * first byte, and the remaining bytes as data.
 */
package com.zalrirel.android.ble.characteristic2;

import com.zalrirel.android.ble.characteristic.BaseCharacteristic;
import com.zalrirel.android.util.AndroidUtils;
import com.zalrirel.android.util.AppLog;

import java.util.Arrays;
import java.util.UUID;

public class TimerCharacteristic extends BaseCharacteristic {
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("00008e09-a37d-e411-bedb-50ed7800a5a5");

    /**
     * Stays -1 until a value of at least two bytes has been parsed.
     */
    private int timerValue = -1;
    private byte[] data;

    public TimerCharacteristic() {}

    public TimerCharacteristic(byte[] value) {
        setValue(value);
    }

    @Override
    public UUID getUuid() {
        return CHARACTERISTIC_UUID;
    }

    public int getTimerValue() {
        return timerValue;
    }

    public void setTimerValue(byte value) {
        this.timerValue = AndroidUtils.toUnsigned(value);
    }

    public byte[] getData() {
        return data;
    }

    public void setCommand(int command) {
        // Only the low byte of the command is kept and no payload flag is set, so command 3 yields
        // {0x03}.
        value = new byte[] { (byte) (command | 0) };
    }

    public void setCommandWithPayload(int command, byte[] payload) {
        value = new byte[payload.length + 1];
        // 0x40 flags a command that carries a payload
        value[0] = (byte) (command | 0x40);
        // payload must not be null. For command 2 and payload {7, 8} the value becomes {0x42, 7,
        // 8}.
        System.arraycopy(payload, 0, value, 1, payload.length);
    }

    public void setData(byte[] value) {
        this.data = value;
    }

    @Override
    protected void parseValue() {
        if (value == null || value.length < 2) {
            AppLog.logError("TimerCharacteristic", "invalid mValue:" + AndroidUtils.bytesToHex(value));
            return;
        }

        // The mask keeps 0..31, so a first byte of 0xE5 gives timer 5. A value shorter than two
        // bytes returns above and leaves the timer and data from the previous parse.
        setTimerValue((byte) (value[0] & 0x1f));
        setData(Arrays.copyOfRange(value, 1, value.length));
    }
}
