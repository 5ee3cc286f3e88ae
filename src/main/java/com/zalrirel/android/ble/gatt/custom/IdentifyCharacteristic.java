/*
 * Decodes a four-byte identify value into an IdentifyInfo holding a version, a type letter derived
 * from that version, and a length. parseValue does nothing, so decoding happens only when a caller
 * invokes parseIdentifyInfo on the current value, which also logs the decoded fields.
 */
package com.zalrirel.android.ble.gatt.custom;

import com.zalrirel.android.ble.characteristic.BaseCharacteristic;
import com.zalrirel.android.util.AndroidUtils;
import com.zalrirel.android.util.AppLog;

import java.util.UUID;

public class IdentifyCharacteristic extends BaseCharacteristic {
    public static final UUID uuid = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");

    @Override
    public UUID getUuid() {
        return uuid;
    }

    @Override
    protected void parseValue() {
    }

    public static class IdentifyInfo {
        public final short version;
        public final char type;
        public final short length;
        public final byte[] data;

        public IdentifyInfo(short version, char type, short length) {
            this.version = version;
            this.type = type;
            this.length = length;
            data = new byte[4];
        }

        // swaps type 'A' and 'B'
        public char normalizeType() {
            // Any type other than 'A' or 'B' throws RuntimeException; parseIdentifyInfo only ever
            // builds 'A' or 'B', so only instances constructed by hand with another letter can
            // fail here.
            char ret = 'A';
            switch (type) {
                case 'A':
                    ret = 'B';
                    break;
                case 'B':
                    ret = 'A';
                    break;
                default:
                    throw new RuntimeException("unsupported type " + type);
            }
            return ret;
        }
    }

    // version from bytes 0-1, length from bytes 2-3; an odd version means type 'B'
    public IdentifyInfo parseIdentifyInfo() {
        // value must hold at least four bytes, or the indexing throws
        // ArrayIndexOutOfBoundsException. Example: a version of 3 has its low bit set and gives
        // 'B', while 4 gives 'A'.
        short version = AndroidUtils.bytesToShort(value[1], value[0]);
        char type = ((version & 0x0001) == 1) ? 'B' : 'A';
        short length = AndroidUtils.bytesToShort(value[3], value[2]);
        AppLog.logDebug("IdentifyCharacteristic", "version =" + version + ", type = " + type + ", length = " + length);
        return new IdentifyInfo(version, type, length);
    }
}
