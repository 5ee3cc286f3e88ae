package com.zalrirel.android.ble.oad.task;

import android.net.Uri;
import android.os.Message;
import com.zalrirel.android.ble.characteristic.Characteristic;
import com.zalrirel.android.ble.characteristic.CharacteristicData;
import com.zalrirel.android.ble.gatt.custom.CustomFfc2Characteristic;
import com.zalrirel.android.ble.gatt.custom.IdentifyCharacteristic;
import com.zalrirel.android.util.AndroidUtils;
import com.zalrirel.android.util.AppLog;
import com.zalrirel.android.util.ValueStore;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads and validates a firmware image, writes its header to the identify characteristic, then
 * sends all blocks once both the write response and the block notification have arrived.
 */
public class SendFirmwareFileTask extends TaskSequence {

  /**
   * Limits the image to 256 KiB; larger files are rejected by parseFirmware.
   */
  private byte[] firmwareBytes = new byte[256 * 1024];

  /**
   * The version and length of the firmware file.
   */
  private IdentifyCharacteristic.IdentifyInfo firmwareInfo;
  /**
   * Total amount of firmware data blocks.
   */
  private int totalBlockNumber;
  /**
   * The firmware name of the target firmware assets file.
   */
  private String targetFirmwareName;
  /**
   * The uri of the firmware file.
   */
  private Uri firmwareUri;
  /**
   * True if the write of the firmware header hasn't been completed.
   */
  private boolean waitForHeaderResponse = true;
  /**
   * True if the notification about the firmware header hasn't been received.
   */
  private boolean waitForHeaderNotification = true;
  /**
   * The target firmware version read from Bluetooth device.
   */
  private IdentifyCharacteristic.IdentifyInfo targetFirmware;

  SendFirmwareFileTask(
      IdentifyCharacteristic.IdentifyInfo targetFirmware, Uri firmwareUri) {
    this.targetFirmware = targetFirmware;
    this.firmwareUri = firmwareUri;
    AppLog.logDebug("SendFirmwareFileTask", "mFirmwareFileUri=" + this.firmwareUri);
  }

  SendFirmwareFileTask(IdentifyCharacteristic.IdentifyInfo targetFirmware, String targetFirmwareName) {
    this.targetFirmware = targetFirmware;
    // The asset name gets the device's type letter and ".bin"; for example "fw" with type 'A'
    // gives "fwA.bin".
    this.targetFirmwareName = targetFirmwareName + this.targetFirmware.normalizeType() + ".bin";
    AppLog.logDebug("SendFirmwareFileTask", "mTargetFirmwareFileName=" + this.targetFirmwareName);
  }

  /**
   * Read firmware from the external RW file.
   *
   * @param uri File uri
   * @return True if success
   */
  private boolean readFirmwareFromUri(Uri uri) {
    InputStream inStream = null;
    try {
      inStream = host.getContext().getContentResolver().openInputStream(uri);
      return parseFirmware(inStream);
    } catch (IOException e) {
      AppLog.logDebug("SendFirmwareFileTask", "", e);
      return false;
    } finally {
      if (inStream != null) {
        try {
          inStream.close();
        } catch (IOException e) {
          AppLog.logDebug("SendFirmwareFileTask", e.getMessage(), e);
        }
      }
    }
  }

  private boolean parseFirmware(InputStream inStream) {
    int fileSize = 0, dataByte;
    try {
      // Checks the size before each store, so the first byte past 262144 makes the parse fail
      // instead of overflowing the array.
      while ((dataByte = inStream.read()) != -1) {
        // check file size first, in case of bad file(very big file is not what we expected)
        if (fileSize >= firmwareBytes.length) {
          AppLog.logDebug("SendFirmwareFileTask", "too big file, wrong");
          return false;
        }
        firmwareBytes[fileSize] = (byte)dataByte;
        fileSize++;
      }
    } catch (IOException e) {
      AppLog.logDebug("SendFirmwareFileTask", "", e);
      return false;
    }

    AppLog.logDebug("SendFirmwareFileTask", "fileSize=" + fileSize);

    // The header fields read below need bytes 4 to 7, and the copy below needs bytes 8 to 11.
    if (fileSize < 8) {
      // too small file, wrong
      AppLog.logDebug("SendFirmwareFileTask", "too small file, wrong");
      return false;
    }

    // check firmware version
    short fileVer = AndroidUtils.bytesToShort(
        firmwareBytes[5], firmwareBytes[4]);
    // length = bytes / 4, because 4 bytes = 1 word
    short fileLen = AndroidUtils.bytesToShort(
        firmwareBytes[7], firmwareBytes[6]);
    // The lowest version bit gives the image type: odd means 'B', even means 'A'.
    char fileType = (fileVer & 0x01) == 1 ? 'B' : 'A';
    AppLog.logDebug("SendFirmwareFileTask",
        "file's version = " + fileVer + ", type = " + fileType + ", length = " + fileLen);

    // The length field counts 4-byte words; for example fileLen 0x1000 means a 16384-byte file.
    if (fileSize != fileLen * 4) {
      AppLog.logDebug("SendFirmwareFileTask", "file size does not match");
      return false;
    }
    // Only an image whose type matches the device's normalized type is accepted; any other type is
    // rejected here.
    if (fileType != targetFirmware.normalizeType()) {
      AppLog.logDebug("SendFirmwareFileTask", "same update location, wrong");
      return false;
    }
    if (fileLen % 4 != 0) {
      AppLog.logDebug("SendFirmwareFileTask", "invalid file length, wrong");
      return false;
    }
    firmwareInfo = new IdentifyCharacteristic.IdentifyInfo(fileVer, fileType, fileLen);
    System.arraycopy(firmwareBytes, 8, firmwareInfo.data, 0, 4);
    // Each block is 4 words; fileLen 0x1000 gives 1024 blocks. fileLen is a short, so a length
    // field of 0x8000 or more is negative.
    totalBlockNumber = firmwareInfo.length / 4;
    AppLog.logDebug("SendFirmwareFileTask", "totalBlockNumber=" + totalBlockNumber);
    return true;
  }

  /**
   * Read firmware from the internal RO assets.
   *
   * @param filename File name under folder 'assets'
   * @return True if success
   */
  private boolean readFirmwareFromAssets(String filename) {
    InputStream inStream = null;
    try {
      inStream = host.getContext().getAssets().open(filename);
      return parseFirmware(inStream);
    } catch (IOException e) {
      AppLog.logDebug("SendFirmwareFileTask", "", e);
      return false;
    } finally {
      if (inStream != null) {
        try {
          inStream.close();
        } catch (IOException e) {
          AppLog.logDebug("SendFirmwareFileTask", e.getMessage(), e);
        }
      }
    }
  }

  /**
   * A sub task is completed. Execute task to write all firmware blocks if necessary.
   */
  private void executeSetOadBlocksTask() {
    AppLog.logDebug("SendFirmwareFileTask", "executeSetOadBlocksTask()");
    AppLog.logDebug("SendFirmwareFileTask",
        "mWaitForWriteHeaderNotification=" + waitForHeaderNotification +
            ", mWaitForWriteHeaderResponse=" + waitForHeaderResponse);

    // The order of the write callback and the block notification varies; whichever comes second
    // starts the block transfer.
    if (!waitForHeaderResponse && !waitForHeaderNotification) {
      // header written and acknowledged, send the blocks
      SetOadBlocksTask setOadBlocksTask = new SetOadBlocksTask();
      setOadBlocksTask.setBlocks(firmwareBytes, totalBlockNumber);
      executeSubTask(setOadBlocksTask, 2);
    }
  }

  /**
   * Little-endian version and length, then 4 bytes copied from image offset 8; the last 4 of the
   * 12 bytes stay zero.
   */
  private byte[] buildHeader() {
    final byte[] header = new byte[12];
    header[0] = AndroidUtils.lowByte(firmwareInfo.version);
    header[1] = AndroidUtils.highByte(firmwareInfo.version);
    header[2] = AndroidUtils.lowByte(firmwareInfo.length);
    header[3] = AndroidUtils.highByte(firmwareInfo.length);
    System.arraycopy(firmwareInfo.data, 0, header, 4, 4);
    return header;
  }

  /**
   * Start the sequence.
   */
  @Override
  public void start() {
    executeSubTask(new EnableOadBlockNotificationTask(), 0);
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
        boolean ret;
        if (targetFirmwareName != null) {
          ret = readFirmwareFromAssets(targetFirmwareName);
        } else {
          ret = readFirmwareFromUri(firmwareUri);
        }
        if (ret) {
          // send the firmware header
          executeSubTask(new WriteOadIdentifyTask(buildHeader()), 1);
        } else {
          listener.onProgress(100018);
        }
        break;
      case 1:
        waitForHeaderResponse = false;
        executeSetOadBlocksTask();
        break;
      case 2:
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
    if (subTask.processMessage(msg)) {
      return true;
    }
    switch (state) {
      case 0:
        break;
      case 1:
        // Header acknowledgement: a block characteristic notification that the running sub-task
        // did not consume.
        if (msg.what == 1012) {
          CharacteristicData data = (CharacteristicData)((ValueStore)msg.obj).
              get("attachment.gatt.characteristic.data");
          Characteristic characteristic = host.getCompatibilityProfile().createCharacteristic(data);
          if (!(characteristic instanceof CustomFfc2Characteristic)) {
            break;
          }
          // the block characteristic acknowledged the firmware header
          AppLog.logDebug("SendFirmwareFileTask",
              "receive a notification for BlockCharacteristic when STEP_SEND_FIRMWARE_HEADER");
          waitForHeaderNotification = false;
          executeSetOadBlocksTask();
          return true;
        }
        break;
    }
    return false;
  }

  @Override
  protected String getTaskName() {
    return "SendFirmwareFileTask";
  }

}
