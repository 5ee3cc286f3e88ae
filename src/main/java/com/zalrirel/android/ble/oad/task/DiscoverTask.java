package com.zalrirel.android.ble.oad.task;

import android.bluetooth.BluetoothGatt;
import android.os.Message;
import com.zalrirel.android.util.ValueStore;

/**
 * Starts GATT service discovery and reports 100004 when the discovery callback has a non-success
 * status.
 */
public class DiscoverTask extends BleTask {

  @Override
  protected String getTaskName() {
    return "DiscoverTask";
  }

  @Override
  public void cancel() {

  }

  /**
   * Start the discovering process.
   */
  @Override
  public void start() {
    host.getConnector().discoverServices();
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
    if (msg.what != 1009) {
      return false;
    }
    int status = (Integer)((ValueStore)msg.obj).get("attachment.gatt.status");
    if (status != BluetoothGatt.GATT_SUCCESS) {
      listener.onProgress(100004);
    } else {
      // Only message 1009 is consumed; all other messages pass on.
      listener.onDone();
    }
    return true;
  }

}
