/*
 * Saves the device's current values into a preset by writing a SAVE action for the preset index.
 * It then reads that preset back with PresetValueTask and keeps the reading as the result. Errors
 * from either step pass upward unchanged.
 */
package com.zalrirel.android.device.task;

import com.zalrirel.android.ble.oad.task.TaskSequence;
import com.zalrirel.android.ble.characteristic2.PresetValueCharacteristic;

public class SavePresetValueTask extends TaskSequence {

    private int presetIndex;
    private int channelCount;
    private PresetValueCharacteristic result;

    public SavePresetValueTask(int presetIndex, int channelCount) {
        this.presetIndex = presetIndex;
        this.channelCount = channelCount;
    }

    @Override
    public void start() {
        // State 0 marks the save write; onDone then starts the read-back in state 1.
        executeSubTask(new WritePresetValueTask(WritePresetValueTask.PresetAction.SAVE, presetIndex), 0);
    }

    @Override
    protected String getTaskName() {
        return "SavePresetValueTask";
    }

    @Override
    public void onDone() {
        switch (state) {
            case 0:
                PresetValueTask task = new PresetValueTask();
                // The channel count is the value length PresetValueTask expects.
                task.setRange(presetIndex, channelCount);
                executeSubTask(task, 1);
                break;
            case 1:
                // getResult stays null until both steps have finished.
                result = ((PresetValueTask) subTask).getResult();
                listener.onDone();
                break;
        }
    }

    @Override
    public void onProgress(int errorCode) {
        listener.onProgress(errorCode);
    }

    public int getPresetIndex() {
        return presetIndex;
    }

    public PresetValueCharacteristic getResult() {
        return result;
    }
}
