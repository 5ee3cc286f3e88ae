package com.zalrirel.android.ble.oad.task;

import android.net.Uri;
import android.os.Message;
import com.zalrirel.android.ble.gatt.custom.IdentifyCharacteristic;
import com.zalrirel.android.util.AppLog;

/**
 * Sets OAD connection parameters, reads the device firmware identity, then sends the firmware file
 * from assets or from a Uri.
 */
public class FirmwareUpdateTask extends TaskSequence {

  /**
   * Static, so it applies to every instance; when set, file logging is turned on for the update
   * and restored afterwards.
   */
  private static boolean logUpdateToFile;
  private boolean wasLoggingToFile;
  private Uri firmwareUri;
  private String firmwareName;

  public FirmwareUpdateTask(Uri firmwareUri) {
    this.firmwareUri = firmwareUri;
  }

  public FirmwareUpdateTask(String firmwareName) {
    this.firmwareName = firmwareName;
  }

  /**
   * Start the sequence.
   */
  @Override
  public void start() {
    // Records whether file logging was already on, so only logging turned on here is turned off
    // again.
    wasLoggingToFile = AppLog.isLogToFile();
    if (logUpdateToFile && !wasLoggingToFile) {
      AppLog.setLogToFile(true);
    }
    executeSubTask(new SetOadConnectionParametersTask(), 0);
  }

  /**
   * Progress callback of sub-task.
   *
   * @param code The code is the same with {@link OadTask.OadTaskListener#onProgress(int)}.
   */
  @Override
  public void onProgress(int code) {
    if (state == 0 && code == 100009) {
      // Only a missing connection control service is tolerated; other codes in state 0 fail the
      // update as in the later states.
      AppLog.logInfo("FirmwareUpdateTask",
          "fail to set connection parameters because there's no connection control service.");
      // ignore the failure
      onDone();
    } else {
      if (!wasLoggingToFile && logUpdateToFile) {
        AppLog.setLogToFile(false);
      }
      listener.onProgress(100019);
    }
  }

  /**
   * A sub-task is completed and the sequence will execute the next sub-task if necessary.
   */
  @Override
  public void onDone() {
    switch (state) {
      case 0:
        // State 1 has no sub-task of its own; moving straight to it starts the firmware check.
        state = 1;
        onDone();
        break;
      case 1:
        executeSubTask(new CheckFirmwareTask(), 2);
        break;
      case 2:
        IdentifyCharacteristic.IdentifyInfo targetFirmware
            = ((CheckFirmwareTask)subTask).getFirmware();
        // A firmware name takes precedence over the Uri; the two constructors each set only one of
        // them.
        if (firmwareName != null) {
          executeSubTask(new SendFirmwareFileTask(targetFirmware, firmwareName), 3);
          break;
        } else {
          executeSubTask(new SendFirmwareFileTask(targetFirmware, firmwareUri), 3);
          break;
        }
      case 3:
        if (!wasLoggingToFile && logUpdateToFile) {
          AppLog.setLogToFile(false);
        }
        listener.onDone();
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
    // leave all message converting to sub-task.
    return subTask.processMessage(msg);
  }

  @Override
  public void cancel() {
    super.cancel();
    if (!wasLoggingToFile && logUpdateToFile) {
      AppLog.setLogToFile(false);
    }
  }

  @Override
  protected String getTaskName() {
    return "FirmwareUpdateTask";
  }

}
