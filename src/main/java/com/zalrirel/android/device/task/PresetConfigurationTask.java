/*
 * Runs two sub-tasks in order, the setup-state read and then the in-use read, and combines their
 * results into an IndexedData.
 */
package com.zalrirel.android.device.task;

import com.zalrirel.android.ble.oad.task.TaskSequence;

// 共同获取预设的预设内容和预设信息
public class PresetConfigurationTask extends TaskSequence {
	private int inUse;
	private byte[] data;

	@Override
	protected String getTaskName() {
		return "GetPresetConfigurationTask";
	}

	@Override
	public void start() {
		executeSubTask(new PresetSetupStateTask(), 0);// 获得预设设置信息
	}

	@Override
	public void onDone() {
		// Step 0 stores the setup bytes and launches step 1. Step 1 stores the preset in use and
		// finishes.
		switch (state) {
		case 0:
			data = ((PresetSetupStateTask) subTask).getSetupState();
			executeSubTask(new PresetInUseTask(), 1);// 预设信息
			break;
		case 1:
			inUse = ((PresetInUseTask) subTask).getPresetInUse();
			listener.onDone();
			break;
		}
	}

	/**
	 * Before both steps finish, data is null and inUse is 0.
	 */
	public IndexedData getConfiguration() {
		return new IndexedData(data, inUse);
	}

	@Override
	public void onProgress(int code) {
		listener.onProgress(code);
	}
}
