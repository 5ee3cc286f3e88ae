/*
 * Asks the connector for the remote RSSI and keeps it for getRssi once a 1015 message reports
 * success.
 */
package com.zalrirel.android.ble.oad.task;

import android.bluetooth.BluetoothGatt;
import android.os.Message;
import com.zalrirel.android.util.ValueStore;

public class ReadRssiTask extends BleTask {

  private int rssi;

  @Override
  protected String getTaskName() {
    return "ReadRssiTask";
  }

  @Override
  public void cancel() {

  }

  @Override
  public void start() {
    host.getConnector().readRemoteRssi();
  }

  @Override
  public boolean processMessage(Message msg) {
    if (msg.what == 1015) {
      int status = (Integer)((ValueStore)msg.obj).get("attachment.gatt.status");
      int remoteRssi = (Integer)((ValueStore)msg.obj).get("attachment.gatt.rssi");
      // A failed read reports 100006 and leaves rssi unchanged, zero if no read succeeded.
      if (status != BluetoothGatt.GATT_SUCCESS) {
        listener.onProgress(100006);
      } else {
        rssi = remoteRssi;
        listener.onDone();
      }
    }
    // Returns false even after handling 1015, so the message is never marked as consumed.
    return false;
  }

  public int getRssi() {
    return rssi;
  }

}
