package com.zalrirel.android.ble.oad.task;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.Message;
import com.zalrirel.android.ble.advertising.BluetoothUtils;
import com.zalrirel.android.util.AppLog;
import com.zalrirel.android.util.ValueStore;

/**
 * Removes the bond; done at once when Bluetooth is off or no bond exists.
 */
public class RemoveBondTask extends BleTask {

  private boolean firstAttempt = true;

  @Override
  protected String getTaskName() {
    return "RemoveBondTask";
  }

  @Override
  public void cancel() {

  }

  /**
   * Start the remove-bond process.
   */
  @Override
  public void start() {
    if (BluetoothUtils.isEnabled(host.getContext())
        && host.getConnector().getBondState() != BluetoothDevice.BOND_NONE) {
      host.getConnector().removeBond();
      // firstAttempt is never cleared here, so start always waits for a bond-state or other
      // callback after calling removeBond.
      if (firstAttempt) {
        return;
      }
    }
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
    switch (msg.what) {
      case 1006:
        // Turning Bluetooth off also ends the task; the message is still passed on.
        if (!(Boolean)((ValueStore)msg.obj).get("attachment.ble.state")) {
          // bluetooth is disabled
          listener.onDone();
        }
        return false;
      case 1004:
        listener.onDone();
        return false;
      case 1007:
        ValueStore store = (ValueStore)msg.obj;
        int status = (Integer)store.get("attachment.gatt.status");
        int state = (Integer)store.get("attachment.gatt.state");
        // Only GATT_FAILURE counts as failure; states other than BOND_NONE are logged and
        // consumed.
        if (status == BluetoothGatt.GATT_FAILURE) {
          listener.onProgress(100000);
        } else if (state == BluetoothDevice.BOND_NONE) {
          listener.onDone();
        } else {
          AppLog.logWarn("RemoveBondTask",
              "why receive MSG_ON_BOND_STATE_CHANGE with status " + status +
                  " and state " + state);
        }
        break;
      default:
        return false;
    }
    return true;
  }

}
