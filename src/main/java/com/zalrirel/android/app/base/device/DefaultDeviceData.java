/*
 * Immutable record of a device's name, address and type; the type string must equal an enum name,
 * here only DEFAULT, or valueOf throws IllegalArgumentException, and null throws
 * NullPointerException.
 */
package com.zalrirel.android.app.base.device;

public class DefaultDeviceData implements DeviceData {

    public enum DeviceType {
        DEFAULT
    }

    public final String name;
    public final String address;
    public final DeviceType type;

    public DefaultDeviceData(String name, String address, String type) {
        this.name = name;
        this.address = address;
        this.type = DeviceType.valueOf(type);
    }

    @Override
    public String toString() {
        return "DefaultDeviceData("
                + name + ", "
                + address + ", "
                + type
                + ")";
    }
}
