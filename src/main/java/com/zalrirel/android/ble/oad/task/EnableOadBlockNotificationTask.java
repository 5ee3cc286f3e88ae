/*
 * GattNotifyTask step for the CustomFfc2 characteristic of the custom service;
 * SendFirmwareFileTask runs it first, before reading the firmware and writing its header.
 */
package com.zalrirel.android.ble.oad.task;

import com.zalrirel.android.ble.gatt.custom.CustomFfc2Characteristic;
import com.zalrirel.android.ble.gatt.custom.CustomService;

public class EnableOadBlockNotificationTask extends GattNotifyTask {

  public EnableOadBlockNotificationTask() {
    // Same flags as the enable identify step, but another characteristic and code.
    super(CustomService.uuid, CustomFfc2Characteristic.uuid, false, true,
        100012);
  }

  @Override
  protected String getTaskName() {
    return "EnableOadBlockNotificationTask";
  }

}
