/*
 * Reads the preset setup state by sending the preset-value characteristic with its
 * encodeDefaultTwo encoding. getSetupState returns the reply's alternate value bytes.
 * PresetConfigurationTask runs this before PresetInUseTask.
 */
package com.zalrirel.android.device.task;

import com.zalrirel.android.ble.characteristic.Characteristic;
import com.zalrirel.android.ble.characteristic2.CharacteristicService;
import com.zalrirel.android.ble.characteristic2.PresetValueCharacteristic;

public class PresetSetupStateTask extends CharacteristicTask {

	@Override
	protected String getTaskName() {
		return "GetPresetSetupStateTask";
	}

	@Override
	protected int getErrorCode() {
		return 100210;
	}

	@Override
	protected Characteristic createRequest() {
		PresetValueCharacteristic c = (PresetValueCharacteristic) host.getCompatibilityProfile().getService(CharacteristicService.SERVICE_UUID)
				.getCharacteristic(PresetValueCharacteristic.CHARACTERISTIC_UUID);
		c.encodeDefaultTwo();
		return c;
	}

	/**
	 * Reads the result held by CharacteristicTask, so it needs a completed task.
	 */
	public byte[] getSetupState() {
		return ((PresetValueCharacteristic) result).getAltValues();
	}
}
