/*
 * GattNotifyTask step for the identify characteristic of the custom service; CheckFirmwareTask
 * runs it first, before writing any identify request.
 */
package com.zalrirel.android.ble.oad.task;

import com.zalrirel.android.ble.gatt.custom.IdentifyCharacteristic;
import com.zalrirel.android.ble.gatt.custom.CustomService;

public class EnableOadIdentifyNotificationTask extends GattNotifyTask {

  public EnableOadIdentifyNotificationTask() {
    // The fourth flag is true here and false in DisableOadIdentifyNotificationTask.
    super(CustomService.uuid, IdentifyCharacteristic.uuid, false, true,
        100010);
  }

  @Override
  protected String getTaskName() {
    return "EnableOadIdentifyNotificationTask";
  }

}
