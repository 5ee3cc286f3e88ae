/*
 * Renames a preset by running one WritePresetNameTask with the preset's group index and the new
 * name, then keeping that task's preset-name result. Sub-task errors pass upward unchanged.
 */
package com.zalrirel.android.device.task;

import com.zalrirel.android.ble.oad.task.TaskSequence;
import com.zalrirel.android.device.control.AbstractDeviceController.AbstractPreset;
import com.zalrirel.android.ble.characteristic2.PresetNameCharacteristic;

public class RenamePresetTask extends TaskSequence {

    private AbstractPreset.PresetNameChange info;
    private PresetNameCharacteristic result;

    @Override
    public void start() {
        // setInfo must have been called, and the preset must be an AbstractPreset for the cast to
        // succeed.
        WritePresetNameTask task = new WritePresetNameTask(((AbstractPreset) info.preset).getGroupIndex(), info.name);
        executeSubTask(task, 0);
    }

    @Override
    public void onProgress(int errorCode) {
        listener.onProgress(errorCode);
    }

    public void setInfo(AbstractPreset.PresetNameChange info) {
        this.info = info;
    }

    @Override
    protected String getTaskName() {
        return "RenamePresetTask";
    }

    @Override
    public void onDone() {
        result = ((WritePresetNameTask) subTask).getResult();
        listener.onDone();
    }

    public PresetNameCharacteristic getResult() {
        return result;
    }
}
