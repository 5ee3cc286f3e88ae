package com.zalrirel.android.ble.oad.task;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.Message;
import com.zalrirel.android.util.ValueStore;

/**
 * Bonds with the device, completing at once when it is already bonded.
 */
public class CreateBondTask extends BleTask {

  @Override
  protected String getTaskName() {
    return "CreateBondTask";
  }

  @Override
  public void cancel() {

  }

  /**
   * Start the create-bond process.
   */
  @Override
  public void start() {
    if (host.getConnector().getBondState() == BluetoothDevice.BOND_BONDED) {
      listener.onDone();
    } else {
      host.getConnector().createBond();
    }
  }

  /**
   * Process Bluetooth message from OAD event controller.
   *
   * @param msg Bluetooth message
   * @return When you completed the message processing and want OAD event controller to ignore any
   * subsequent message converting, return true.
   */
  @Override
  public boolean processMessage(Message msg) {
    if (msg.what != 1007) {
      return false;
    }
    ValueStore store = (ValueStore)msg.obj;
    int status = (Integer)store.get("attachment.gatt.status");
    int state = (Integer)store.get("attachment.gatt.state");
    // Only an explicit GATT_FAILURE counts as failure; intermediate states such as bonding are
    // consumed silently until BOND_BONDED or BOND_NONE arrives.
    if (status == BluetoothGatt.GATT_FAILURE) {
      listener.onProgress(100017);
    } else if (state == BluetoothDevice.BOND_BONDED) {
      listener.onDone();
    } else if (state == BluetoothDevice.BOND_NONE) {
      listener.onProgress(100003);
    }
    return true;
  }

}
