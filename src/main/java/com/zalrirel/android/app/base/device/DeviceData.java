/*
 * Marker interface with no members; DeviceStore takes and returns it.
 */
package com.zalrirel.android.app.base.device;

public interface DeviceData {
}
