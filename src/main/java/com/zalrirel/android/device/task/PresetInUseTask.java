/*
 * Reads which preset is in use by sending the preset-value characteristic with its
 * encodeDefaultOne encoding, then taking the preset id from the reply.
 */
package com.zalrirel.android.device.task;

import com.zalrirel.android.ble.characteristic.Characteristic;
import com.zalrirel.android.ble.characteristic2.CharacteristicService;
import com.zalrirel.android.ble.characteristic2.PresetValueCharacteristic;

//获取当前的预设
public class PresetInUseTask extends CharacteristicTask {

	@Override
	protected String getTaskName() {
		return "GetPresetInUseTask";
	}

	@Override
	protected int getErrorCode() {
		return 100211;
	}

	@Override
	protected Characteristic createRequest() {
		PresetValueCharacteristic c = (PresetValueCharacteristic) host.getCompatibilityProfile().getService(CharacteristicService.SERVICE_UUID)
				.getCharacteristic(PresetValueCharacteristic.CHARACTERISTIC_UUID);
		c.encodeDefaultOne();
		return c;
	}

	/**
	 * Reads the result held by CharacteristicTask, so it needs a completed task.
	 */
	public int getPresetInUse() {
		return ((PresetValueCharacteristic) result).getPresetId();
	}
}
