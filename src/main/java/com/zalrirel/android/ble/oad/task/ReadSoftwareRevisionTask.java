/*
 * Reads the software revision from the device info service; DiscoverTask2 runs it last, in state
 * 3, then checks compatibility with all three strings.
 */
package com.zalrirel.android.ble.oad.task;

import com.zalrirel.android.ble.gatt.standard.DeviceInfoService;
import com.zalrirel.android.ble.gatt.standard.SoftwareRevisionCharacteristic;

public class ReadSoftwareRevisionTask extends ReadCharacteristicTask {

  private static final String TASK_NAME = null;

  public ReadSoftwareRevisionTask() {
    super(DeviceInfoService.uuid, SoftwareRevisionCharacteristic.uuid,
        100005);
  }

  @Override
  protected String getTaskName() {
    return TASK_NAME;
  }

  /**
   * Casts the inherited result; DiscoverTask2 calls it only after this step reports done.
   */
  public SoftwareRevisionCharacteristic getResult() {
    return (SoftwareRevisionCharacteristic)result;
  }

}
