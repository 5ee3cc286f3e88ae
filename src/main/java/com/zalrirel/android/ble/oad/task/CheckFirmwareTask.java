package com.zalrirel.android.ble.oad.task;

import android.os.Message;
import com.zalrirel.android.ble.characteristic.Characteristic;
import com.zalrirel.android.ble.characteristic.CharacteristicData;
import com.zalrirel.android.ble.gatt.custom.IdentifyCharacteristic;
import com.zalrirel.android.util.ValueStore;

/**
 * Sequence of sub-tasks that enables identify notifications, writes identify requests and waits
 * for a IdentifyCharacteristic notification, then disables notifications again; state is the index
 * of the running step.
 */
public class CheckFirmwareTask extends TaskSequence {

  private IdentifyCharacteristic.IdentifyInfo mFirmware;
  /**
   * Set by processMessage as soon as any IdentifyCharacteristic notification arrives, in whatever
   * state the sequence is in.
   */
  private boolean hasFirmware;

  /**
   * Start the sequence.
   */
  @Override
  public void start() {
    executeSubTask(new EnableOadIdentifyNotificationTask(), 0);
  }

  /**
   * Progress callback of sub-task.
   *
   * @param code The code is the same with {@link OadTask.OadTaskListener#onProgress(int)}.
   */
  @Override
  public void onProgress(int code) {
    listener.onProgress(code);
  }

  /**
   * A sub-task is completed and the sequence will execute the next sub-task if necessary.
   */
  @Override
  public void onDone() {
    switch (state) {
      case 0:
        executeSubTask(new WriteOadIdentifyTask(new byte[]{0}), 1);
        break;
      case 1:
        // If the notification arrived while the first request was in flight, the second request is
        // skipped.
        if (!hasFirmware) {
          executeSubTask(new WriteOadIdentifyTask(new byte[]{1}), 2);
          break;
        }
        // identify info already received, continue as in state 2
      case 2:
        // State 3 waits for the identify notification; if it already came, finish at once,
        // otherwise processMessage calls onDone when it arrives.
        state = 3;
        if (hasFirmware) {
          onDone();
        }
        break;
      case 3:
        executeSubTask(new DisableOadIdentifyNotificationTask(), 4);
        break;
      case 4:
        listener.onDone();
        break;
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
    // Parsed before the state switch so a notification that arrives while a sub-task is still
    // running is not lost.
    if (msg.what == 1012) {
      CharacteristicData data = (CharacteristicData)((ValueStore)msg.obj)
          .get("attachment.gatt.characteristic.data");
      Characteristic characteristic = host.getCompatibilityProfile().createCharacteristic(data);
      if (characteristic instanceof IdentifyCharacteristic) {
        hasFirmware = true;
        mFirmware = ((IdentifyCharacteristic)characteristic).parseIdentifyInfo();
      }
    }
    switch (state) {
      case 0:
      case 1:
      case 2:
      case 4:
        return subTask.processMessage(msg);
      case 3:
        // Falls through to return false while no identify info has been received yet.
        if (hasFirmware) {
          onDone();
          return true;
        }
      default:
        return false;
    }
  }

  @Override
  protected String getTaskName() {
    return "CheckFirmwareTask";
  }

  /**
   * Return the firmware information read from Gatt server.
   *
   * @return Firmware information read from Bluetooth device.
   */
  public IdentifyCharacteristic.IdentifyInfo getFirmware() {
    return mFirmware;
  }

}
