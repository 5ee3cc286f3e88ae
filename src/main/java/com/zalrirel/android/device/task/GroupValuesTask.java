/*
 * Fetches the values of a list of groups one by one. It runs a GroupValueTask for each index and
 * stores the returned bytes in a SparseArray keyed by the group id in each reply. Indexes must be
 * added before start.
 */
package com.zalrirel.android.device.task;

import android.util.SparseArray;

import com.zalrirel.android.ble.oad.task.TaskSequence;

import java.util.ArrayList;
import java.util.List;

public class GroupValuesTask extends TaskSequence {
	private SparseArray<byte[]> values = new SparseArray<byte[]>();
	private int index;
	private List<Integer> groupIndexes = new ArrayList<Integer>();

	@Override
	protected String getTaskName() {
		return "GetGroupValuesTask";
	}

	/**
	 * Each call starts the sub-task for the next index, and onDone calls it again. With no
	 * indexes, the task completes immediately.
	 */
	@Override
	public void start() {
		if (groupIndexes.size() == 0) {
			listener.onDone();
		} else {
			executeSubTask(new GroupValueTask(groupIndexes.get(index++)), 0);
		}
	}

	@Override
	public void onDone() {
		// The key is the id from the reply. A repeated index overwrites its earlier entry.
		values.put(((GroupValueTask) subTask).getResult().getGroupId(),
				((GroupValueTask) subTask).getResult().getValues());
		if (index < groupIndexes.size()) {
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
		// Progress codes from the sub-task pass through unchanged.
		listener.onProgress(code);
	}

	public void addGroupIndexes(List<Integer> indexes) {
		groupIndexes.addAll(indexes);
	}
}
