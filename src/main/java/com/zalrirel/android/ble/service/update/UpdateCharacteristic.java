/*
 * Update characteristic for the bootloader tasks. parseValue does nothing, so the value stays the
 * raw bytes that BootloaderTask keeps as its response.
 */
package com.zalrirel.android.ble.service.update;

import com.zalrirel.android.ble.characteristic.BaseCharacteristic;

import java.util.UUID;

public class UpdateCharacteristic extends BaseCharacteristic {
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("00060001-f8ce-11e4-abf4-0002a5d5c51b");

    @Override
    protected void parseValue() {

    }

    @Override
    public UUID getUuid() {
        return CHARACTERISTIC_UUID;
    }
}
