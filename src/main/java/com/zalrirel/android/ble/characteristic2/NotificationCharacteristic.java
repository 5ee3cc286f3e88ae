/*
 * Unwraps a notification. The first byte is a command number that selects a sibling
 * characteristic, and the bytes from index 2 onward are that characteristic's own value.
 * parseValue builds the matching characteristic from those bytes and keeps it as the payload
 * returned by getPayload.
 */
package com.zalrirel.android.ble.characteristic2;

import com.zalrirel.android.ble.characteristic.BaseCharacteristic;
import com.zalrirel.android.ble.characteristic.Characteristic;
import com.zalrirel.android.util.AndroidUtils;
import com.zalrirel.android.util.AppLog;

import java.util.Arrays;
import java.util.UUID;

public class NotificationCharacteristic extends BaseCharacteristic {

    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("00008e0a-a37d-e411-bedb-50ed7800a5a5");

    private Characteristic payload;

    @Override
    protected void parseValue() {
        // At least three bytes are needed: the command, one byte that is skipped, and one data
        // byte.
        if (value == null || value.length < 3) {
            AppLog.logError("NotificationCharacteristic", "invalid mValue:" + AndroidUtils.bytesToHex(value));
            return;
        }

        // The command is read as a signed byte, so codes above 127 become negative and fall to the
        // default branch.
        int cmd = value[0];
        // For example, 02 xx 00 01 7F 40 passes 00 01 7F 40 to ChannelValueCharacteristic, giving
        // channels 0 to 1 with values 7F and 40.
        byte[] data = Arrays.copyOfRange(value, 2, value.length);
        BaseCharacteristic characteristic = null;
        // Command numbers match the nNN digit of the sibling UUIDs: 2 is 8e02 ChannelValue and 11
        // is 8e0b Sensor. Commands 1 and 10 have no case.
        switch (cmd) {
            case 2:
                characteristic = new ChannelValueCharacteristic(data);
                break;
            case 3:
                characteristic = new ChannelDefinitionCharacteristic(data);
                break;
            case 4:
                characteristic = new ChannelNameCharacteristic(data);
                break;
            case 5:
                characteristic = new PresetValueCharacteristic(data);
                break;
            case 6:
                characteristic = new PresetNameCharacteristic(data);
                break;
            case 7:
                characteristic = new GroupValueCharacteristic(data);
                break;
            case 8:
                characteristic = new GroupNameCharacteristic(data);
                break;
            case 9:
                characteristic = new TimerCharacteristic(data);
                break;
            case 11:
                characteristic = new SensorCharacteristic(data);
                break;
            default:
                // Unknown command: keep the previous payload.
                return;
        }

        // The payload is replaced whenever the command is known, whether or not the nested
        // characteristic accepted its data.
        payload = characteristic;
    }

    @Override
    public UUID getUuid() {
        return CHARACTERISTIC_UUID;
    }

    public Characteristic getPayload() {
        return payload;
    }

}
