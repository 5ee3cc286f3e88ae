package com.zalrirel.android.ble.oad.task;

import android.os.Message;
import com.zalrirel.android.ble.advertising.BluetoothUtils;

/**
 * Disconnects and closes the device, finishing synchronously without waiting for a callback.
 */
public class DisconnectTask extends BleTask {

  @Override
  protected String getTaskName() {
    return "DisconnectTask";
  }

  @Override
  public void cancel() {

  }

  /**
   * Start the disconnecting process.
   */
  @Override
  public void start() {
    // With Bluetooth off there is no link to end; the connector is still closed, since connect()
    // refuses to start while it holds a gatt, and the task completes once.
    if (!BluetoothUtils.isEnabled(host.getContext())) {
      // bluetooth is disabled
      host.getConnector().close();
      listener.onDone();
      return;
    }

    host.getConnector().disconnect();
    host.getConnector().close();

    listener.onDone();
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
    // No message is consumed; completion is reported from start.
    return false;
  }

}
