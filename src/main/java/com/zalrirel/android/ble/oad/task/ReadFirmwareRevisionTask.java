/*
 * Reads the firmware revision from the device info service; DiscoverTask2 runs it in state 2,
 * between the hardware and software revision reads.
 */
package com.zalrirel.android.ble.oad.task;

import com.zalrirel.android.ble.gatt.standard.DeviceInfoService;
import com.zalrirel.android.ble.gatt.standard.FirmwareRevisionCharacteristic;

public class ReadFirmwareRevisionTask extends ReadCharacteristicTask {

  private static final String TASK_NAME = null;

  public ReadFirmwareRevisionTask() {
    super(DeviceInfoService.uuid, FirmwareRevisionCharacteristic.uuid,
        100016);
  }

  @Override
  protected String getTaskName() {
    return TASK_NAME;
  }

  /**
   * Casts the inherited result; DiscoverTask2 calls it only after this step reports done.
   */
  public FirmwareRevisionCharacteristic getResult() {
    return (FirmwareRevisionCharacteristic)result;
  }

}
