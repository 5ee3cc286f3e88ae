/*
 * Decodes the value bytes into stringValue with the platform default charset; a null value leaves
 * it unchanged.
 */
package com.zalrirel.android.ble.characteristic;

public abstract class StringCharacteristic extends BaseCharacteristic {

    protected String stringValue;

    @Override
    protected void parseValue() {
        if (value != null) {
            stringValue = new String(value);
        }
    }
}
