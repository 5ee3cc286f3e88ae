package com.zalrirel.android.ble.oad.task;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.os.Message;
import com.zalrirel.android.util.ValueStore;

/**
 * Connects to the host device and reports done once the GATT callback says connected.
 */
public class ConnectTask extends BleTask {

  @Override
  protected String getTaskName() {
    return "ConnectTask";
  }

  @Override
  public void cancel() {

  }

  /**
   * Start the connecting process.
   */
  @Override
  public void start() {
    host.getConnector().connect();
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
    if (msg.what != 1008) {
      return false;
    }
    // A non-success status or a disconnect both report progress code 100002; any other state with
    // a success status is consumed without a callback.
    int status = (Integer)((ValueStore)msg.obj).get("attachment.gatt.status");
    int state = (Integer)((ValueStore)msg.obj).get("attachment.gatt.state");
    if (status == BluetoothGatt.GATT_SUCCESS) {
      if (state == BluetoothProfile.STATE_CONNECTED) {
        listener.onDone();
      } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
        listener.onProgress(100002);
      }
    } else {
      listener.onProgress(100002);
    }
    return true;
  }

}
