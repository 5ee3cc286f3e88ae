/*
 * Scans raw BLE advertisement bytes as a chain of length, type and data structures and collects
 * the 16-bit and 128-bit service UUIDs found in structures of types 0x02, 0x03, 0x06 and 0x07.
 * Other types are skipped by their length. The two adapter helpers look up the Bluetooth adapter
 * through the system BluetoothManager, and isEnabled builds on getAdapter.
 */
package com.zalrirel.android.ble.advertising;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.zalrirel.android.util.AndroidUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothUtils {

    /**
     * Each structure's length byte counts the type byte plus the data, so once the type is read,
     * len - 1 data bytes remain. A zero length, or a length running past the array, ends the scan
     * and returns what was collected so far.
     */
    public static List<UUID> parseUuids(byte[] raw) {
        List<UUID> mUuids = new ArrayList<>();

        int offset = 0;

        // At least three bytes must remain (length, type and one data byte) before another
        // structure is started.
        while (offset < (raw.length - 2)) {
            int len = AndroidUtils.toUnsigned(raw[offset++]);
            if (len == 0 || offset + len > raw.length) {
                break;
            }

            int type = raw[offset++];
            switch (type) {
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDs
                    // len still includes the type byte, so len > 1 means two data bytes remain.
                    // Each pair is little-endian: bytes 0x0D 0x18 give 0x180D, expanded into the
                    // Bluetooth Base UUID as 0000180d-0000-1000-8000-00805f9b34fb.
                    while (len > 1 && offset + 1 < raw.length) {
                        int uuid16 = AndroidUtils.toUnsigned(raw[offset++]);
                        uuid16 |= (AndroidUtils.toUnsigned(raw[offset++]) << 8);
                        len -= 2;
                        mUuids.add(UUID.fromString(String.format(
                                "%08x-0000-1000-8000-00805f9b34fb", uuid16)));
                    }
                    break;
                case 0x06:// Partial list of 128-bit UUIDs
                case 0x07:// Complete list of 128-bit UUIDs
                    // Loop through the advertised 128-bit UUID's.
                    while (len >= 16 && offset + 16 <= raw.length) {
                        try {
                            try {
                                // Wrap the advertised bits and order them.
                                ByteBuffer buffer = ByteBuffer.wrap(raw, offset++, 16)
                                        .order(ByteOrder.LITTLE_ENDIAN);
                                long leastSignificantBits = buffer.getLong();
                                long mostSignificantBits = buffer.getLong();
                                UUID uuid = new UUID(
                                        mostSignificantBits,
                                        leastSignificantBits);

                                // Add the new UUID to our list of UUID's.
                                mUuids.add(uuid);
                            }

                            catch (IndexOutOfBoundsException e) {
                                throw new RuntimeException(e);
                            }
                        }

                        finally {
                            // Move the offset to read the next uuid.
                            offset += 15;
                            len -= 16;
                        }
                    }
                    break;

                default:
                    // The type byte is already consumed, so only len - 1 data bytes are skipped.
                    offset += (len - 1);
                    break;
            }
        }

        return mUuids;
    }

    public static boolean isEnabled(Context context) {
        return getAdapter(context).isEnabled();
    }

    public static BluetoothAdapter getAdapter(Context context) {
        // The adapter is fetched from the system service on every call rather than cached.
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager.getAdapter();
    }
}
