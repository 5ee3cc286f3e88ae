/*
 * Binds the standard Hardware Revision String UUID, 0x2A27, to StringCharacteristic;
 * getHardwareRevision returns the inherited stringValue unchanged.
 */
package com.zalrirel.android.ble.gatt.standard;

import com.zalrirel.android.ble.characteristic.StringCharacteristic;

import java.util.UUID;

public class HardwareRevisionCharacteristic extends StringCharacteristic {
    public static final UUID uuid = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");

    @Override
    public UUID getUuid() {
        return uuid;
    }
    
    public String getHardwareRevision() {
    	return stringValue;
    }
}
