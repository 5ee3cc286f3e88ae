/*
 * Wraps one BluetoothDevice and its BluetoothGatt, turning GattConnector calls into Android GATT
 * calls and relaying the overridden callback events to a single GattListener. When the stack
 * refuses a call at once, the connector reports it to the listener as GATT_FAILURE. Bond creation
 * and removal go through the shared RequestQueue: the connector enqueues itself and performs the
 * bond action in onRequestAllowed. It cancels its request id once onBondStateChanged sees a final
 * state, or on disconnect or close. setDevice and setListener must come before the other calls,
 * and connect before any call that uses gatt.
 */
package com.zalrirel.android.ble.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;

import com.zalrirel.android.ble.characteristic.Characteristic;
import com.zalrirel.android.ble.characteristic.CharacteristicData;
import com.zalrirel.android.util.AndroidUtils;
import com.zalrirel.android.util.AppLog;

import java.lang.reflect.Method;
import java.util.UUID;

public class SimpleBleConnector implements GattConnector, RequestQueue.RequestCallback
{
	private enum BondAction
	{
		CREATE_BOND, REMOVE_BOND
	}

	private Context context;
	private BluetoothGatt gatt;
	private BluetoothDevice device;
	private GattListener listener;
	
	/**
	 * Which bond operation onRequestAllowed performs; it is set just before enqueueing.
	 */
	private BondAction pendingBondAction;

	/**
	 * Id from setRequestId, or -1 when no request is held.
	 */
	private long requestId;
	private final RequestQueue requestQueue;

	public SimpleBleConnector(Context context, RequestQueue requestQueue)
	{
		this.requestId = -1;

		this.context = context;
		this.requestQueue = requestQueue;
	}

	/**
	 * Uses the public createBond from API 19 (KITKAT) on, and reaches the same method by
	 * reflection on older releases.
	 */
	private boolean bondDevice()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			return this.createBondApi19();
		}
		else
		{
			return this.createBondReflect();
		}
	}

	private boolean createBondApi19()
	{
		return this.device.createBond();
	}

	/**
	 * Any reflection failure, including a missing method, is logged and returned as false, so
	 * onRequestAllowed treats it as a refused bond.
	 */
	private boolean createBondReflect()
	{
		try
		{
			Method method = this.device.getClass().getMethod("createBond", (Class[]) null);
			return (Boolean) method.invoke(this.device, (Object[]) null);
		}
		catch (Exception e)
		{
			AppLog.logError("SimpleBleConnector", "", e);
			return false;
		}
	}

	/**
	 * removeBond is called by reflection on every API level; failures return false.
	 */
	private boolean removeBondReflect()
	{
		try
		{
			Method method = this.device.getClass().getMethod("removeBond", (Class[]) null);
			return (Boolean) method.invoke(this.device, (Object[]) null);
		}
		catch (Exception e)
		{
			AppLog.logError("SimpleBleConnector", "", e);
			return false;
		}
	}

	private void releaseRequest()
	{
		// Resetting the field before cancelRequest means a repeat call, such as close after
		// disconnect, posts no second cancellation.
		if (this.requestId >= 0)
		{
			long requestId = this.requestId;
			this.requestId = -1;

			this.requestQueue.cancelRequest(requestId);
		}
	}

	@Override
	public int getBondState()
	{
		return this.device.getBondState();
	}

	@Override
	public BluetoothGattCharacteristic findCharacteristic(Characteristic characteristic)
	{
		// gatt must be connected. If the service or characteristic is not found, the null result
		// makes the next call throw. The value is set on the GATT characteristic, so a following
		// writeCharacteristic sends it.
		BluetoothGattService service = this.gatt.getService(characteristic.getService().getUuid());
		BluetoothGattCharacteristic characteristicGatt = service.getCharacteristic(characteristic.getUuid());
		characteristicGatt.setValue(characteristic.getValue());

		return characteristicGatt;
	}

	@Override
	public BluetoothGattService getService(UUID serviceUuid)
	{
		return this.gatt.getService(serviceUuid);
	}
	
	@Override
	public void onBondStateChanged(int bondState)
	{
		// Ignores bond changes that arrive before a device is set.
		if (this.device == null)
		{
			return;
		}
		
		// Only the final states BONDED and NONE reach the listener and release the queue. BONDING
		// is ignored, so the request stays held. The reported state is read back from the device.
		switch (bondState)
		{
			case BluetoothDevice.BOND_BONDED:
			case BluetoothDevice.BOND_NONE:
				this.listener.onBondStateChanged(BluetoothGatt.GATT_SUCCESS, this.device.getBondState());
				this.releaseRequest();
				break;
		}
	}

	@Override
	public void setRequestId(long requestId)
	{
		this.requestId = requestId;
	}

	@Override
	public void setDevice(BluetoothDevice device)
	{
		this.device = device;
	}

	@Override
	public void readCharacteristic(BluetoothGattCharacteristic characteristic)
	{
		AppLog.logDebug("SimpleBleConnector", "readCharacteristic(" + characteristic.getUuid() + ")");

		// a refused request is reported to the listener as status 257 (GATT_FAILURE)
		if (!this.gatt.readCharacteristic(characteristic))
		{
			CharacteristicData data = new CharacteristicData(characteristic.getService().getUuid(),
					characteristic.getUuid(), characteristic.getValue());
			this.listener.onCharacteristicRead(data, BluetoothGatt.GATT_FAILURE);
		}
	}

	@Override
	public void writeDescriptor(BluetoothGattDescriptor descriptor)
	{
		AppLog.logDebug("SimpleBleConnector", "writeDescriptor("
				+ descriptor.getCharacteristic().getUuid() + ", " + descriptor.getUuid() + ")");

		// As with reads and writes, a refused call becomes GATT_FAILURE at once, so the listener
		// gets an outcome either way.
		if (!this.gatt.writeDescriptor(descriptor))
		{
			AppLog.logDebug("SimpleBleConnector", "BluetoothGatt.writeDescriptor(...) return false");
			this.listener.onDescriptorWrite(descriptor, BluetoothGatt.GATT_FAILURE);
		}
	}

	@Override
	public void setListener(GattListener listener)
	{
		this.listener = listener;
	}

	@Override
	public boolean setNotification(BluetoothGattCharacteristic characteristic, boolean enabled)
	{
		AppLog.logDebug("SimpleBleConnector", "setCharacteristicNotification("
				+ characteristic.getUuid() + ", " + enabled + ")");

		// Only enables local delivery; the remote side also needs its client configuration
		// descriptor written through writeDescriptor.
		return this.gatt.setCharacteristicNotification(characteristic, enabled);
	}

	@Override
	public void createBond()
	{
		AppLog.logDebug("SimpleBleConnector", "createBond()");

		// BOND_NONE queues the bond. BONDING queues nothing. BONDED reports success without
		// touching the queue. Any other state throws.
		switch (this.device.getBondState())
		{
			case BluetoothDevice.BOND_NONE:
				this.pendingBondAction = BondAction.CREATE_BOND;
				this.requestQueue.enqueueRequest(this);

				break;
			case BluetoothDevice.BOND_BONDING:
				// do nothing
				break;
			case BluetoothDevice.BOND_BONDED:
				this.listener.onBondStateChanged(BluetoothGatt.GATT_SUCCESS, BluetoothDevice.BOND_BONDED);
				break;
			default:
				throw new RuntimeException();
		}
	}

	@Override
	public void writeCharacteristic(BluetoothGattCharacteristic characteristic)
	{
		AppLog.logDebug("SimpleBleConnector", "writeCharacteristic(" + characteristic.getUuid()
				+ ", " + AndroidUtils.bytesToHex(characteristic.getValue()) + ")");

		if (!this.gatt.writeCharacteristic(characteristic))
		{
			CharacteristicData data = new CharacteristicData(characteristic.getService().getUuid(),
					characteristic.getUuid(), characteristic.getValue());
			this.listener.onCharacteristicWrite(data, BluetoothGatt.GATT_FAILURE);
		}
	}

	@Override
	public void removeBond()
	{
		AppLog.logDebug("SimpleBleConnector", "removeBond()");

		// Mirrors createBond: a bonded or bonding device queues removal, and an unbonded one
		// reports BOND_NONE at once.
		switch (this.device.getBondState())
		{
			case BluetoothDevice.BOND_BONDED:
			case BluetoothDevice.BOND_BONDING:
				this.pendingBondAction = BondAction.REMOVE_BOND;
				this.requestQueue.enqueueRequest(this);

				break;
			case BluetoothDevice.BOND_NONE:
				this.listener.onBondStateChanged(BluetoothGatt.GATT_SUCCESS, BluetoothDevice.BOND_NONE);
				break;
			default:
				throw new RuntimeException();
		}
	}

	@Override
	public void connect()
	{
		AppLog.logDebug("SimpleBleConnector", "connect()");

		// gatt is non-null until close, so connect can only follow construction or close.
		// autoConnect is false, so a direct connection is attempted.
		if (this.gatt != null)
		{
			throw new RuntimeException("why connect when mGatt != null");
		}
		else
		{
			this.gatt = this.device.connectGatt(this.context, false, this.gattCallback);
		}
	}

	@Override
	public void disconnect()
	{
		AppLog.logDebug("SimpleBleConnector", "disconnect()");

		// Releasing first keeps a disconnect from leaving the shared queue blocked. gatt is kept
		// so that close can release it later.
		this.releaseRequest();

		if (this.gatt != null)
		{
			this.gatt.disconnect();
		}
	}

	@Override
	public void close()
	{
		AppLog.logDebug("SimpleBleConnector", "close()");

		this.releaseRequest();

		// Setting gatt to null here is what lets connect be called again.
		if (this.gatt != null)
		{
			this.gatt.close();
			this.gatt = null;
		}
	}

	@Override
	public void discoverServices()
	{
		AppLog.logDebug("SimpleBleConnector", "discoverServices()");

		if (!this.gatt.discoverServices())
		{
			this.listener.onServicesDiscovered(BluetoothGatt.GATT_FAILURE);
		}
	}

	@Override
	public void readRemoteRssi()
	{
		AppLog.logVerbose("SimpleBleConnector", "readRemoteRssi()");

		if (!this.gatt.readRemoteRssi())
		{
			// The -1 RSSI goes with the failure status and is not a reading.
			this.listener.onReadRemoteRssi(-1, BluetoothGatt.GATT_FAILURE);
		}
	}

	@Override
	public void onRequestAllowed()
	{
		AppLog.logDebug("SimpleBleConnector", "onRequestAllowed()");

		// A negative id means this connector holds no request, which is treated as fatal.
		if (this.requestId >= 0)
		{
			switch (this.pendingBondAction)
			{
				case CREATE_BOND:
					AppLog.logDebug("SimpleBleConnector", "CREATE_BOND");

					// A refused start is reported and released here instead of waiting for
					// onBondStateChanged. On success, the request stays held until a final bond
					// state arrives.
					if (!this.bondDevice())
					{
						this.listener.onBondStateChanged(BluetoothGatt.GATT_FAILURE, BluetoothDevice.BOND_NONE);
						this.releaseRequest();
					}

					break;
				case REMOVE_BOND:
					AppLog.logDebug("SimpleBleConnector", "REMOVE_BOND");

					if (!this.removeBondReflect())
					{
						// Reports whatever bond state the device has now.
						this.listener.onBondStateChanged(BluetoothGatt.GATT_FAILURE, this.device.getBondState());
						this.releaseRequest();
					}

					break;
			}
		}
		else
		{
			throw new RuntimeException("mRequestId = " + this.requestId);
		}
	}


	@Override
	public boolean refresh()
	{
		// Calls the hidden BluetoothGatt.refresh by reflection, which clears the stack's cached
		// services. Any exception, including the one thrown when gatt is null, is logged and
		// yields false.
		try
		{
	        Method method = gatt.getClass().getMethod("refresh");
	        if(method != null) {
	            return (Boolean) method.invoke(this.gatt);
	        }
		}
		catch(Exception e)
		{
			AppLog.logError("SimpleBleConnector", "An exception occured while refreshing device");
		}
		return false;
	}
	
	
	/**
	 * Android calls these on a Bluetooth binder thread, so listener methods run there too.
	 */
	private BluetoothGattCallback gattCallback = new BluetoothGattCallback()
	{
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
		{
			CharacteristicData data = new CharacteristicData(characteristic.getService().getUuid(),
					characteristic.getUuid(), characteristic.getValue());
			AppLog.logDebug("SimpleBleConnector", "onCharacteristicChanged(., " + data.characteristicUuid
					+ ", " + AndroidUtils.bytesToHex(data.value) + ")");
			listener.onCharacteristicChanged(data);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
			CharacteristicData data = new CharacteristicData(characteristic.getService().getUuid(),
					characteristic.getUuid(), characteristic.getValue());
			AppLog.logDebug("SimpleBleConnector", "onCharacteristicRead(., " + data.characteristicUuid
					+ ", " + AndroidUtils.bytesToHex(data.value) + ", " + status + ")");
			listener.onCharacteristicRead(data, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
			CharacteristicData data = new CharacteristicData(characteristic.getService().getUuid(),
					characteristic.getUuid(), characteristic.getValue());
			AppLog.logDebug("SimpleBleConnector", "onCharacteristicWrite(., " + data.characteristicUuid
					+ ", " + AndroidUtils.bytesToHex(data.value) + ", " + status + ")");
			listener.onCharacteristicWrite(data, status);

		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
		{
			AppLog.logDebug("SimpleBleConnector", "onConnectionStateChange(., " + status + ", " + newState + ")");
			listener.onConnectionStateChanged(status, newState);
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
		{
			AppLog.logDebug("SimpleBleConnector", "onDescriptorRead(., " + descriptor.getCharacteristic().getUuid()
					+ ", " + descriptor.getUuid() + ", " + status + ")");
			listener.onDescriptorRead(descriptor, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
		{
			AppLog.logDebug("SimpleBleConnector", "onDescriptorWrite(., " + descriptor.getCharacteristic().getUuid()
					+ ", " + descriptor.getUuid() + ", " + status + ")");
			listener.onDescriptorWrite(descriptor, status);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
		{
			AppLog.logVerbose("SimpleBleConnector", "onReadRemoteRssi(" + rssi + ", " + status + ")");
			listener.onReadRemoteRssi(rssi, status);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status)
		{
			AppLog.logDebug("SimpleBleConnector", "onServicesDiscovered(..., " + status + ")");
			listener.onServicesDiscovered(status);
		}
	};
}
