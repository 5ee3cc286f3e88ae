/*
 * Decodes the basic-information characteristic into a version and a set of unsigned per-device
 * counts and indexes, which callers read through getters. The first byte selects the layout. Only
 * layout 1, exactly 12 bytes long, is decoded. Any other input leaves every field as it was: a
 * null or empty value is logged first, and an unknown layout is skipped without a log.
 */
package com.zalrirel.android.ble.characteristic2;

import com.zalrirel.android.ble.characteristic.BaseCharacteristic;
import com.zalrirel.android.util.AndroidUtils;
import com.zalrirel.android.util.AppLog;

import java.util.UUID;

public class BasicInformationCharacteristic extends BaseCharacteristic {

    /**
     * This UUID shares the trailing groups used by the sibling characteristics and differs only in
     * the 8e01 part.
     */
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("00008e01-a37d-e411-bedb-50ed7800a5a5");

    /**
     * version stays -1 until a layout-1 value is decoded. The counts start at 0, so a 0 read
     * before a successful decode does not mean the device reported zero.
     */
    private int version = -1;
    private int channelCount;
    private int presetCount;
    private int groupCount;
    private int timerCount;
    private int workModeIndex;
    private int sceneCount;
    private int sensorCount;
    private int screenCount;
    private int value10;
    private int value11;

    /**
     * Each setter widens a signed byte to its unsigned value, so a byte of 0xFF becomes 255 rather
     * than -1.
     */
    private void setVersion(byte value) {
        this.version = AndroidUtils.toUnsigned(value);
    }

    private void setChannelCount(byte value) {
        this.channelCount = AndroidUtils.toUnsigned(value);
    }

    private void setPresetCount(byte value) {
        this.presetCount = AndroidUtils.toUnsigned(value);
    }

    private void setGroupCount(byte value) {
        this.groupCount = AndroidUtils.toUnsigned(value);
    }

    private void setTimerCount(byte value) {
        this.timerCount = AndroidUtils.toUnsigned(value);
    }

    private void setWorkModeIndex(byte value) {
        this.workModeIndex = AndroidUtils.toUnsigned(value);
    }

    private void setSceneCount(byte value) {
        this.sceneCount = AndroidUtils.toUnsigned(value);
    }

    private void setSensorCount(byte value) {
        this.sensorCount = AndroidUtils.toUnsigned(value);
    }

    private void setScreenCount(byte value) {
        this.screenCount = AndroidUtils.toUnsigned(value);
    }

    private void setValue10(byte value) {
        this.value10 = AndroidUtils.toUnsigned(value);
    }

    private void setValue11(byte value) {
        this.value11 = AndroidUtils.toUnsigned(value);
    }

    @Override
    protected void parseValue() {
        // A null or empty value is only logged, and the fields from any earlier decode stay in
        // place.
        if (value == null || value.length == 0) {
            AppLog.logError("BasicInformationCharacteristic", "invalid mValue:" + AndroidUtils.bytesToHex(value));
            return;
        }

        // The layout byte is read unsigned, so a first byte of 0x81 is 129 and falls into the
        // default branch.
        int value1 = AndroidUtils.toUnsigned(this.value[0]);
        switch (value1) {
            case 1:
                // Layout 1 is the layout byte, one unused byte and ten single-byte fields, 12
                // bytes in all. Any other length is rejected before any field is written.
                if (this.value.length != 12) {
                    AppLog.logError("BasicInformationCharacteristic", "invalid mValue for version " + version + ":" + AndroidUtils.bytesToHex(value));
                    return;
                }

                // Byte 1 is skipped, so bytes 2 through 11 map onto channelCount through value11, each
                // read as unsigned 0 to 255.
                setVersion(this.value[0]);
                setChannelCount(this.value[2]);
                setPresetCount(this.value[3]);
                setGroupCount(this.value[4]);
                setTimerCount(this.value[5]);
                setWorkModeIndex(this.value[6]);
                setSceneCount(this.value[7]);
                setSensorCount(this.value[8]);
                setScreenCount(this.value[9]);
                setValue10(this.value[10]);
                setValue11(this.value[11]);
                break;
            // Unknown layouts are ignored without logging, leaving every field unchanged.
            default: // do nothing.
                break;
        }
    }

    @Override
    public UUID getUuid() {
        return CHARACTERISTIC_UUID;
    }

    /**
     * Returns -1 until a layout-1 value has been decoded, and then always 1.
     */
    public int getVersion() {
        return version;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public int getPresetCount() {
        return presetCount;
    }

    public int getGroupCount() {
        return groupCount;
    }

    public int getTimerCount() {
        return timerCount;
    }

    public int getWorkModeIndex() {
        return workModeIndex;
    }

    public int getSceneCount() {
        return sceneCount;
    }

    public int getSensorCount() {
        return sensorCount;
    }

    public int getScreenCount() {
        return screenCount;
    }
}
