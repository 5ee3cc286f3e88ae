/*
 * Callers give a listener and the service UUIDs to filter on, start and stop scanning, and finally
 * destroy the scanner. Matches arrive through ScanListener together with the matched UUID and the
 * RSSI.
 */
package com.zalrirel.android.ble.scan;

import android.bluetooth.BluetoothDevice;

import java.util.List;
import java.util.UUID;

/**
 * Defines expected behavior of an implementation of BLE scanner.
 */
public interface BleScanner {
    void setListener(ScanListener listener);
    void setServiceUuids(List<UUID> serviceUuids);
    void startScan();
    void stopScan();
    void destroy();

    interface ScanListener {
        void onDeviceFound(BluetoothDevice device, UUID serviceUuid, int rssi);
    }
}
