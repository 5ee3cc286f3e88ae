/*
 * Holds one saved heater's settings as immutable public fields, built from the values read from
 * the heater table and handed to the store as DeviceData.
 */
package com.zalrirel.android.app.heater.service.store;

import com.zalrirel.android.app.base.device.DeviceData;

public class HeaterData implements DeviceData {

    public final String address;
    public final String name;
    public final HeaterModel type;
    public final int lastPower;
    public final boolean autoConnect;

    public HeaterData(String name, String address, String type, int lastPower, boolean autoConnect) {
        this.name = name;
        this.address = address;
        // valueOf must match a constant name exactly; an unknown string throws
        // IllegalArgumentException and null throws NullPointerException.
        this.type = HeaterModel.valueOf(type);
        this.lastPower = lastPower;
        this.autoConnect = autoConnect;
    }

    @Override
    public String toString() {
        return "HeaterData(" + name + ", " + address + ", " + type + ", " + lastPower + ", " + autoConnect + ")";
    }

    public enum HeaterModel {DEFAULT, HEATER_2, HEATER_3}

}
