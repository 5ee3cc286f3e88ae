package com.zalrirel.android.ble.characteristic2;

import com.zalrirel.android.ble.characteristic.BaseCharacteristic;
import com.zalrirel.android.util.AndroidUtils;
import com.zalrirel.android.util.AppLog;

import java.util.UUID;

/**
 * Holds the fields of the basic information characteristic. The version stays -1 until a valid
 * layout has been parsed.
 */
public class BasicInformationCharacteristic extends BaseCharacteristic {

    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("00008e01-a37d-e411-bedb-50ed7800a5a5");

    private int version = -1;
    private int value2;
    private int value3;
    private int value4;
    private int value5;
    private int value6;
    private int value7;
    private int value8;
    private int value9;
    private int value10;
    private int value11;

    private void setVersion(byte value) {
        this.version = AndroidUtils.toUnsigned(value);
    }

    private void setValue2(byte value) {
        this.value2 = AndroidUtils.toUnsigned(value);
    }

    private void setValue3(byte value) {
        this.value3 = AndroidUtils.toUnsigned(value);
    }

    private void setValue4(byte value) {
        this.value4 = AndroidUtils.toUnsigned(value);
    }

    private void setValue5(byte value) {
        this.value5 = AndroidUtils.toUnsigned(value);
    }

    private void setValue6(byte value) {
        this.value6 = AndroidUtils.toUnsigned(value);
    }

    private void setValue7(byte value) {
        this.value7 = AndroidUtils.toUnsigned(value);
    }

    private void setValue8(byte value) {
        this.value8 = AndroidUtils.toUnsigned(value);
    }

    private void setValue9(byte value) {
        this.value9 = AndroidUtils.toUnsigned(value);
    }

    private void setValue10(byte value) {
        this.value10 = AndroidUtils.toUnsigned(value);
    }

    private void setValue11(byte value) {
        this.value11 = AndroidUtils.toUnsigned(value);
    }

    @Override
    protected void parseValue() {
        // An empty or null value is logged and leaves every field unchanged.
        if (value == null || value.length == 0) {
            AppLog.logError("BasicInformationCharacteristic", "invalid mValue:" + AndroidUtils.bytesToHex(value));
            return;
        }

        // The first byte selects the layout. Only layout 1 is decoded, and any other value leaves
        // the fields untouched.
        int value1 = AndroidUtils.toUnsigned(this.value[0]);
        switch (value1) {
            case 1:
                // Layout 1 must be exactly 12 bytes. At this point version still holds its earlier
                // value, so the log shows that value and not the byte that arrived.
                if (this.value.length != 12) {
                    AppLog.logError("BasicInformationCharacteristic", "invalid mValue for version " + version + ":" + AndroidUtils.bytesToHex(value));
                    return;
                }

                // Byte 1 is skipped, so bytes 2 through 11 map onto value2 through value11, each
                // read as unsigned 0 to 255.
                setVersion(this.value[0]);
                setValue2(this.value[2]);
                setValue3(this.value[3]);
                setValue4(this.value[4]);
                setValue5(this.value[5]);
                setValue6(this.value[6]);
                setValue7(this.value[7]);
                setValue8(this.value[8]);
                setValue9(this.value[9]);
                setValue10(this.value[10]);
                setValue11(this.value[11]);
                break;
            default: // do nothing.
                break;
        }
    }

    @Override
    public UUID getUuid() {
        return CHARACTERISTIC_UUID;
    }

    public int getVersion() {
        return version;
    }

    public int getValue2() {
        return value2;
    }

    public int getValue3() {
        return value3;
    }

    public int getValue4() {
        return value4;
    }

    public int getValue5() {
        return value5;
    }

    public int getValue6() {
        return value6;
    }

    public int getValue7() {
        return value7;
    }

    public int getValue8() {
        return value8;
    }

    public int getValue9() {
        return value9;
    }
}
