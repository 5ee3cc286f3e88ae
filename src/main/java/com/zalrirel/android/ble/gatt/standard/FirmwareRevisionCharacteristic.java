/*
 * Binds the standard Firmware Revision String UUID, 0x2A26, to StringCharacteristic;
 * getFirmwareRevision returns the inherited stringValue unchanged.
 */
package com.zalrirel.android.ble.gatt.standard;

import com.zalrirel.android.ble.characteristic.StringCharacteristic;

import java.util.UUID;

public class FirmwareRevisionCharacteristic extends StringCharacteristic {
    public static final UUID uuid = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");

    @Override
    public UUID getUuid() {
        return uuid;
    }
    
    public String getFirmwareRevision() {
    	return stringValue;
    }
}
