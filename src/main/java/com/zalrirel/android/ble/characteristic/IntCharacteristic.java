/*
 * Decodes the value as an unsigned little-endian integer; for example, bytes 34 12 give 0x1234
 * (4660). A null value leaves intValue unchanged.
 */
package com.zalrirel.android.ble.characteristic;

// use unsigned byte
public abstract class IntCharacteristic extends BaseCharacteristic {

    protected int intValue;

    @Override
    protected void parseValue() {
        if (value != null) {
            int result = 0;
            for (int i = 0; i < value.length; i++) {
                result += (value[i] & 0x00FF) << (i * 8);
            }
            intValue = result;
        }
    }
}
