/*
 * Reads the admin password characteristic of the password service, passing 100101 as the base
 * class's third argument. getResult casts the value so callers can take its password flag and
 * password data.
 */
package com.zalrirel.android.password.task;

import com.zalrirel.android.ble.service.characteristic.AdminPasswordCharacteristic;
import com.zalrirel.android.ble.service.characteristic.PasswordService;
import com.zalrirel.android.ble.oad.task.ReadCharacteristicTask;

public class ReadAdminPasswordTask extends ReadCharacteristicTask {

	ReadAdminPasswordTask() {
		super(PasswordService.SERVICE_UUID, AdminPasswordCharacteristic.CHARACTERISTIC_UUID, 100101);
	}

	@Override
	protected String getTaskName() {
		return "ReadAdminPasswordTask";
	}

	public AdminPasswordCharacteristic getResult() {
		return (AdminPasswordCharacteristic)result;
	}
}
