/*
 * Parses and edits the raw bytes of the configuration characteristic. parseValue splits byte 0
 * into single-bit flags, byte 1 into a raw sensitivity, byte 2 into a level, and bit 0 of bytes 3
 * and 4 into two more flags. The public setters instead patch bits or bytes of the value array in
 * place for a later write. They do not refresh the parsed fields, so the getters keep reporting
 * the last parse.
 */
package com.zalrirel.android.config.model;

import com.zalrirel.android.ble.characteristic.BaseCharacteristic;
import com.zalrirel.android.util.AndroidUtils;
import com.zalrirel.android.util.AppLog;

import java.util.UUID;

public class ConfigCharacteristic extends BaseCharacteristic {

    public static UUID characteristicUuid = UUID.fromString("00008d11-a37d-e411-bedb-50ed7800a5a5");

    private boolean flagBit0;
    private boolean flagBit1;
    private boolean flagBit2;
    private boolean flagBit3;
    private boolean flagBit6;
    private boolean flagBit7;
    private boolean flagBit5;//bluetooth control
    /**
     * Stays -1 until a value of at least two bytes is parsed; getPercent maps -1 to 0.
     */
    private int sensitivity = -1;
    private int levelValue = -1;
    private boolean extraFlagA;
    private boolean extraFlagB;

    private void applySensitivity(int value) {
        sensitivity = value;
    }

    /**
     * Clamps the raw byte into 60..159, keeping 0 and below as 0, then returns 160 minus the
     * clamped value, so the result is 0 or 1..100. Raw 100 gives 60; raw 30 is raised to 60 and
     * gives 100; raw 200 is lowered to 159 and gives 1; raw -1 gives 0.
     */
    private int convertToPercent(int value) {
        AppLog.logDebug("ConfigCharacteristic", "getPercentValue("+value+")");
        int percent = value;
        if( percent <= 0 ) {
          percent = 0;
        } else if(percent <= 60) {
          percent = 60;
        } else if(percent >= 159) {
          percent = 159;
        }

        percent = (percent==0)?0:160 - percent;

        AppLog.logDebug("ConfigCharacteristic", "percent="+percent);
        return percent;
    }

    /**
     * Reverses convertToPercent without clamping: percent 40 gives raw 120, percent 100 gives 60,
     * and 0 stays 0.
     */
    private int toRawValue(int percent) {
        int rawValue = percent;
        rawValue = (rawValue==0)?0:160 - rawValue;
        return rawValue;
    }

    private void setFlagBit0(boolean isTrue) {

        flagBit0 = isTrue;
    }

    private void setFlagBit1(boolean isTrue) {

        flagBit1 = isTrue;
    }

    private void setFlagBit2(boolean isTrue) {

        flagBit2 = isTrue;
    }

    private void setFlagBit3(boolean isTrue) {

        flagBit3 = isTrue;
    }

    private void setFlagBit6(boolean isTrue) {

        flagBit6 = isTrue;
    }

    private void setFlagBit7(boolean isTrue) {

        flagBit7 = isTrue;
    }

    /**
     * Writes the raw form into byte 1 for a later write. The value must hold at least two bytes,
     * and the sensitivity field and getPercent stay as they were until the next parse.
     */
    public void setSensitivity(int value)
    {
        this.value[1] = (byte)toRawValue(value);
    }


    /**
     * Bit 4 (0x10) of byte 0 is only ever written here, never read by parseValue; the OR and
     * AND-NOT masks keep the other bits.
     */
    public void setFlagBit4Value(boolean flagBit4Value) {
        if (flagBit4Value) {

            this.value[0] = (byte) (this.value[0] | 0b10000);
        } else {
            this.value[0] = (byte) (this.value[0] & ~0b10000);
        }
    }

    public void setFlagBit7Value(boolean flagBit7Value) {
        if (flagBit7Value) {
            this.value[0] = (byte) (this.value[0] | 0b10000000);
        } else {
            this.value[0] = (byte) (this.value[0] & ~0b10000000);
        }
    }

    @Override
    protected void parseValue() {
        // A null or empty value only logs an error and leaves every field as it was.
        if (value != null && value.length != 0) {
            setFlagBit0((value[0] & 0x01) > 0);
            setFlagBit1((value[0] & 0x02) > 0);
            setFlagBit2((value[0] & 0x04) > 0);
            setFlagBit3((value[0] & 0x08) > 0);
            setFlagBit5((value[0] & 0x20) > 0);
            setFlagBit6((value[0] & 0x40) > 0);
            setFlagBit7((value[0] & 0x80) > 0);

            // A shorter value leaves the later fields as they were: for example, a two-byte value
            // sets sensitivity but keeps the level and both extra flags.
            if (value.length >= 2)
                applySensitivity(AndroidUtils.toUnsigned(value[1]));

            if (value.length >= 3)
                levelValue = AndroidUtils.toUnsigned(value[2]);
            if (value.length >= 4)
                extraFlagB = (value[3] & 0x01) > 0;
            if (value.length >= 5) {
                extraFlagA = (value[4] & 0x01) > 0;
            }
        } else {
            AppLog.logError("ConfigCharacteristic", "invalid mValue:" + AndroidUtils.bytesToHex(value));
        }
    }

    /**
     * Needs a value of at least four bytes; only bit 0 of byte 3 changes.
     */
    public void setExtraFlagB(boolean extraFlagBValue) {
        if (extraFlagBValue) {
            this.value[3] = (byte) (this.value[3] | 0x01);
        } else {
            this.value[3] = (byte) (this.value[3] & ~0x01);
        }
    }

    @Override
    public UUID getUuid() {

        return characteristicUuid;
    }

    public void setFlagBit5Value(boolean value) {
        if (value) {
            this.value[0] = (byte)(this.value[0] | 0x20);
        } else {
            this.value[0] = (byte)(this.value[0] & ~0x20);
        }
    }

    public boolean getFlagBit0() {
        return flagBit0;
    }

    public boolean getFlagBit1() {

        return flagBit1;
    }

    public boolean getFlagBit2() {

        return flagBit2;
    }

    public boolean getFlagBit3() {

        return flagBit3;
    }

    public boolean getFlagBit6() {

        return flagBit6;
    }

    public boolean getFlagBit7() {

        return flagBit7;
    }

    public int getPercent() {
        return convertToPercent(sensitivity);
    }

    public boolean getExtraFlagA() {
        return extraFlagA;
    }

    public boolean getExtraFlagB() {
        return extraFlagB;
    }

    public boolean getFlagBit5() {
        return flagBit5;
    }

    private void setFlagBit5(boolean flagBit5) {
        this.flagBit5 = flagBit5;
    }
}
