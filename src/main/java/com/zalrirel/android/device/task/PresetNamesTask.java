/*
 * Fetches names for a list of presets one at a time with PresetNameTask and collects them in a
 * SparseArray keyed by preset id. Progress codes from each sub-task are forwarded unchanged to
 * this task's listener.
 */
package com.zalrirel.android.device.task;

import android.util.SparseArray;

import com.zalrirel.android.ble.oad.task.TaskSequence;

import java.util.ArrayList;
import java.util.List;

/**
 * Get the name of a list of presets.
 */
public class PresetNamesTask extends TaskSequence {
    private SparseArray<String> names = new SparseArray<String>();
    private int index;
    private List<Integer> presetIndexes = new ArrayList<Integer>();

    @Override
    protected String getTaskName() {
        return "GetPresetNamesTask";
    }

    /**
     * onDone re-enters this method to advance to the next preset. An empty list finishes
     * immediately.
     */
    @Override
    public void start() {
        if (presetIndexes.size() == 0) {
            listener.onDone();
        } else {
            executeSubTask(new PresetNameTask(presetIndexes.get(index++)), 0);
        }
    }

    @Override
    public void onDone() {
        // The key is the id in the reply, which matches has already tied to the requested index. A
        // duplicate index overwrites its earlier name.
        names.put(((PresetNameTask) subTask).getResult().getPresetId(),
                ((PresetNameTask) subTask).getResult().getName());
        if (index < presetIndexes.size()) {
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
     * Appends to the list, so repeated calls queue every list in order.
     */
    public void addPresetIndexes(List<Integer> indexes) {
        presetIndexes.addAll(indexes);
    }
}
