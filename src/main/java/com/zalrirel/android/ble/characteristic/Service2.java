/*
 * Service contract: a UUID plus a factory that makes its characteristics by UUID.
 */
package com.zalrirel.android.ble.characteristic;

import java.util.UUID;

public interface Service2 {

    UUID getUuid();

    Characteristic getCharacteristic(UUID uuid);
}
