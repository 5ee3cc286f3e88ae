/*
 * Receives GATT results and bond changes from a connector. SimpleBleConnector forwards Android
 * callbacks here, and it reports calls the stack refuses as GATT_FAILURE.
 */
package com.zalrirel.android.ble.gatt;

import android.bluetooth.BluetoothGattDescriptor;

import com.zalrirel.android.ble.characteristic.CharacteristicData;

public interface GattListener
{
	public void onCharacteristicChanged(CharacteristicData data);

	public void onCharacteristicRead(CharacteristicData data, int status);

	public void onCharacteristicWrite(CharacteristicData data, int status);

	public void onConnectionStateChanged(int status, int newState);

	public void onDescriptorRead(BluetoothGattDescriptor descriptor, int status);

	public void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status);

	public void onReadRemoteRssi(int rssi, int status);

	public void onServicesDiscovered(int status);

	public void onBondStateChanged(int status, int bondState);
}
