/*
 * Sets up a GattNotifyTask on the notification characteristic of the characteristic service. All
 * behaviour comes from the base class, fed by fixed constructor arguments, and this class only
 * adds its task name.
 */
package com.zalrirel.android.device.task;

import com.zalrirel.android.ble.characteristic2.CharacteristicService;
import com.zalrirel.android.ble.characteristic2.NotificationCharacteristic;
import com.zalrirel.android.ble.oad.task.GattNotifyTask;

/**
 * The controller enables power control notifications.
 */
public class EnablePowerControlNotificationTask extends GattNotifyTask {

    public EnablePowerControlNotificationTask() {
        super(CharacteristicService.SERVICE_UUID, NotificationCharacteristic.CHARACTERISTIC_UUID,
                false, true, 100201);
    }

    @Override
    protected String getTaskName() {
        return "EnablePowerControlNotificationTask";
    }

}
