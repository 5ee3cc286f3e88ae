/*
 * Reads the values of a list of presets one after another, running a PresetValueTask for each
 * index and keying its values by preset id. start launches the next sub-task, and onDone stores
 * the result and calls start again, so addPresetIndexes must come first. An empty list reports
 * done at once.
 */
package com.zalrirel.android.device.task;

import android.util.SparseArray;

import com.zalrirel.android.ble.oad.task.TaskSequence;

import java.util.ArrayList;
import java.util.List;

public class AllPresetValuesTask extends TaskSequence {
	private SparseArray<byte[]> values = new SparseArray<byte[]>();

	/**
	 * One expected value length shared by every sub-task; the most recent addPresetIndexes call
	 * sets it for all queued presets.
	 */
	private int length;
	private int index;
	private List<Integer> presetIndexes = new ArrayList<Integer>();

	@Override
	protected String getTaskName() {
		return "GetAllPresetValuesTask";
	}

	@Override
	public void start() {
		if (presetIndexes.size() == 0) {
			listener.onDone();
		} else {
			PresetValueTask t = new PresetValueTask();
			t.setRange(presetIndexes.get(index++), length);
			executeSubTask(t, 0);
		}
	}

	@Override
	public void onDone() {
		values.put(((PresetValueTask) subTask).getResult().getPresetId(),
				((PresetValueTask) subTask).getResult().getValues());
		if (index < presetIndexes.size()) {
			start();
		} else {
			listener.onDone();
		}
	}

	public SparseArray<byte[]> getValues() {
		return values;
	}

	@Override
	public void onProgress(int code) {
		listener.onProgress(code);
	}

	public void addPresetIndexes(List<Integer> indexes, int len) {
		presetIndexes.addAll(indexes);
		length = len;
	}
}
