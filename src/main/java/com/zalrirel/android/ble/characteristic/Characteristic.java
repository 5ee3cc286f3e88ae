/*
 * Common contract for a characteristic: its UUID, the service that owns it, and a raw byte value
 * that can be set and read.
 */
package com.zalrirel.android.ble.characteristic;

import java.util.UUID;

public interface Characteristic {

    // Client Characteristic Configuration descriptor
    UUID descriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    UUID getUuid();

    Service2 getService();

    void setService(Service2 service);

    void setValue(byte[] value);

    byte[] getValue();
}
