/*
 * GattNotifyTask step for the identify characteristic of the custom service; CheckFirmwareTask
 * runs it last, in state 4, once identify info has arrived.
 */
package com.zalrirel.android.ble.oad.task;

import com.zalrirel.android.ble.gatt.custom.IdentifyCharacteristic;
import com.zalrirel.android.ble.gatt.custom.CustomService;

public class DisableOadIdentifyNotificationTask extends GattNotifyTask {

  public DisableOadIdentifyNotificationTask() {
    // Only the fourth flag, false here, and the code differ from the enable identify step.
    super(CustomService.uuid, IdentifyCharacteristic.uuid, false, false,
        100011);
  }

  @Override
  protected String getTaskName() {
    return "DisableOadIdentifyNotificationTask";
  }

}
