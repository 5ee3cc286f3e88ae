/*
 * Writes each stored preset value with its own WritePresetValueTask, one after another in the
 * SparseArray's ascending key order. Each value the device reports back is collected by preset id.
 */
package com.zalrirel.android.device.task;

import android.util.SparseArray;

import com.zalrirel.android.ble.oad.task.TaskSequence;
import com.zalrirel.android.ble.characteristic2.PresetValueCharacteristic;

public class SetPresetValuesTask extends TaskSequence {

    private SparseArray<byte[]> presetValues;
    private SparseArray<byte[]> savedValues = new SparseArray<>();
    /**
     * Position in presetValues of the preset currently being written.
     */
    private int index;

    private boolean sendNextPreset() {
        if (index < presetValues.size()) {
            // The key is the preset index and the value is the bytes written for it.
            executeSubTask(new WritePresetValueTask(presetValues.keyAt(index), presetValues.valueAt(index)), 0);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void start() {
        // An empty array finishes at once. setPresetValues must have been called, because
        // presetValues is read here.
        if (!sendNextPreset())
            listener.onDone();
    }

    @Override
    protected String getTaskName() {
        return "SetPresetValuesTask";
    }

    @Override
    public void onDone() {
        PresetValueCharacteristic result = ((WritePresetValueTask) subTask).getResult();
        // Keyed by the preset id the device reports, not by the key that was sent.
        savedValues.put(result.getPresetId(), result.getValues());
        index ++;
        if (!sendNextPreset()) {
            listener.onDone();
        }
    }

    @Override
    public void onProgress(int errorCode) {
        listener.onProgress(errorCode);
    }

    public void setPresetValues(SparseArray<byte[]> presetValues) {
        this.presetValues = presetValues;
    }

    public SparseArray<byte[]> getSavedValues() {
        return savedValues;
    }

}
