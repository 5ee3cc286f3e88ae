/*
 * Reads the hardware revision from the device info service; DiscoverTask2 runs it first, in state
 * 1, only when the connector finds that service.
 */
package com.zalrirel.android.ble.oad.task;

import com.zalrirel.android.ble.gatt.standard.DeviceInfoService;
import com.zalrirel.android.ble.gatt.standard.HardwareRevisionCharacteristic;

public class ReadHardwareRevisionTask extends ReadCharacteristicTask {

  private static final String TASK_NAME = null;

  public ReadHardwareRevisionTask() {
    super(DeviceInfoService.uuid, HardwareRevisionCharacteristic.uuid,
        100014);
  }

  @Override
  protected String getTaskName() {
    return TASK_NAME;
  }

  /**
   * Casts the inherited result; DiscoverTask2 calls it only after this step reports done.
   */
  public HardwareRevisionCharacteristic getResult() {
    return (HardwareRevisionCharacteristic)result;
  }

}
