package com.zalrirel.android.ble.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.zalrirel.android.ble.characteristic.Characteristic;

import java.util.UUID;

/**
 * Wraps one device's GATT connection; bonding is carried out through a RequestQueue so only one
 * bond operation runs at a time.
 */
public interface GattConnector
{
	/**
	 * @see {@link BluetoothDevice#getBondState()}
	 */
	public int getBondState();

	/**
	 * Doing:<br>
	 * 1. get Service by UUID<br>
	 * 2. get Characteristic by UUID<br>
	 * 3. put 'value' to Characteristic
	 * 
	 * @return found Characteristic
	 */
	public BluetoothGattCharacteristic findCharacteristic(Characteristic characteristic);

	public BluetoothGattService getService(UUID serviceUuid);

	public void onBondStateChanged(int bondState);

	public void setDevice(BluetoothDevice device);

	public void readCharacteristic(BluetoothGattCharacteristic characteristic);

	/**
	 * @see {@link BluetoothGatt#writeDescriptor(BluetoothGattDescriptor)}
	 */
	public void writeDescriptor(BluetoothGattDescriptor descriptor);

	public boolean setNotification(BluetoothGattCharacteristic characteristic, boolean enabled);

	public void setListener(GattListener listener);

	/**
	 * @see {@link BluetoothDevice#createBond()}
	 */
	public void createBond();

	public void writeCharacteristic(BluetoothGattCharacteristic characteristic);

	/**
	 * @see {@link BluetoothDevice#removeBond()}
	 */
	public void removeBond();

	/**
	 * @see {@link BluetoothDevice#connectGatt(Context, boolean, BluetoothGattCallback)}
	 */
	public void connect();

	public void disconnect();

	public void close();

	public void discoverServices();

	public void readRemoteRssi();

	/**
	 * Returns false when the hidden refresh method cannot be called.
	 */
	public boolean refresh();
}
