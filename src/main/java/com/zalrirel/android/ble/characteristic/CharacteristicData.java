/*
 * Carrier with final fields that pairs a service UUID and a characteristic UUID with a byte value.
 * CompatibilityProfile.createCharacteristic turns it into a typed characteristic, and
 * SetOadBlocksTask reads notifications from it.
 */
package com.zalrirel.android.ble.characteristic;

import java.util.UUID;

import com.zalrirel.android.util.AndroidUtils;

public class CharacteristicData {
    public final UUID serviceUuid;
    public final UUID characteristicUuid;
    public final byte[] value;

    public CharacteristicData(UUID serviceUuid, UUID characteristicUuid, byte[] value) {
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
        this.value = value;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        // The hex identity hash tells apart, in logs, instances whose content is equal.
        buf.append("CharacteristicData[").append(Integer.toHexString(hashCode())).append("][")
                .append(characteristicUuid).append(", ").append(AndroidUtils.bytesToHex(value))
                .append("]");
        return buf.toString();
    }
}
