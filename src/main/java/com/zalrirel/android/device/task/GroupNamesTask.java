package com.zalrirel.android.device.task;

import android.util.SparseArray;

import com.zalrirel.android.ble.oad.task.TaskSequence;

import java.util.ArrayList;
import java.util.List;

/**
 * Get the name of a list of groups.
 */
public class GroupNamesTask extends TaskSequence {
	private int index;
	private List<Integer> groupIndexes = new ArrayList<Integer>();
	private SparseArray<String> names = new SparseArray<String>();

	@Override
	protected String getTaskName() {
		return "GetGroupNamesTask";
	}

	/**
	 * This is also called again from onDone to run the next index. An empty list completes at
	 * once, without any BLE traffic.
	 */
	@Override
	public void start() {
		if (groupIndexes.size() == 0) {
			listener.onDone();
		} else {
			executeSubTask(new GroupNameTask(groupIndexes.get(index++)), 0);
		}
	}

	@Override
	public void onDone() {
		// The name is stored under the group id taken from the reply, not under the requested
		// index. Duplicate ids overwrite earlier entries.
		names.put(((GroupNameTask) subTask).getResult().getGroupId(),
				((GroupNameTask) subTask).getResult().getName());
		if (index < groupIndexes.size()) {
			start();
		} else {
			listener.onDone();
		}
	}

	public SparseArray<String> getNames() {
		return names;
	}

	@Override
	public void onProgress(int code) {
		listener.onProgress(code);
	}

	/**
	 * Indexes must be added before start(). They are fetched in list order, one sub-task at a
	 * time.
	 */
	public void addGroupIndexes(List<Integer> indexes) {
		groupIndexes.addAll(indexes);
	}
}
