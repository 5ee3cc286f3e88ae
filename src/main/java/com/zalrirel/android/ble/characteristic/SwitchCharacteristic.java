/*
 * Switch whose outgoing value is a one-byte flag followed by command bytes, while a single-byte
 * incoming value sets the enabled state.
 */
package com.zalrirel.android.ble.characteristic;

public abstract class SwitchCharacteristic extends StringCharacteristic {

    protected boolean enabled;

    public void enable(String command) {
        byte[] bytes = command.getBytes();
        // Example: enable("ab") gives 02 61 62. Because value is set directly, parseValue does not
        // run and enabled stays unchanged.
        value = new byte[bytes.length + 1];
        value[0] = (byte) 2;
        System.arraycopy(bytes, 0, value, 1, bytes.length);
    }

    public void disable(String command) {
        byte[] bytes = command.getBytes();
        value = new byte[bytes.length + 1];
        value[0] = (byte) 0;
        System.arraycopy(bytes, 0, value, 1, bytes.length);
    }

    @Override
    protected void parseValue() {
        // Only a one-byte value updates enabled. Longer values leave it as it is, and stringValue
        // is never filled here.
        if (value != null && value.length == 1) {
            enabled = value[0] != 0;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    // Password names used by the 9f04/9f05 tasks: create = enable, verify = disable.
    public void setPassword(String password) {
        enable(password);
    }

    public void verifyPassword(String password) {
        disable(password);
    }

    public boolean isSet() {
        return isEnabled();
    }

}
