/*
 * Reads the super password characteristic of the password service, with 100102 as the base class's
 * third argument. getResult casts the result so CheckPasswordTask can read its password flag.
 */
package com.zalrirel.android.password.task;

import com.zalrirel.android.ble.service.characteristic.PasswordService;
import com.zalrirel.android.ble.service.characteristic.SuperPasswordCharacteristic;
import com.zalrirel.android.ble.oad.task.ReadCharacteristicTask;

public class ReadSuperPasswordTask extends ReadCharacteristicTask {

	ReadSuperPasswordTask() {
		super(PasswordService.SERVICE_UUID, SuperPasswordCharacteristic.CHARACTERISTIC_UUID, 100102);
	}

	public SuperPasswordCharacteristic getResult() {
		return (SuperPasswordCharacteristic)result;
	}

	@Override
	protected String getTaskName() {

		return "ReadSuperPasswordTask";
	}
}
