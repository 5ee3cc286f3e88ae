/*
 * Turns on notifications for the update characteristic. FirmwareUpdateTask runs this before the
 * first bootloader command that waits for a reply through a characteristic-changed message.
 */
package com.zalrirel.android.ble.task.bootloader;

import com.zalrirel.android.ble.service.update.UpdateCharacteristic;
import com.zalrirel.android.ble.service.update.UpdateService;
import com.zalrirel.android.ble.oad.task.GattNotifyTask;

class EnableUpdateNotificationTask extends GattNotifyTask {
    EnableUpdateNotificationTask() {
        super(UpdateService.SERVICE_UUID, UpdateCharacteristic.CHARACTERISTIC_UUID, false, true, 101200);
    }

    @Override
    protected String getTaskName() {
        return "EnableUpdateNotificationTask";
    }
}
