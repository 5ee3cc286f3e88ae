/*
 * Saves a list of groups in phases that share one cursor. First it saves the preset of each group
 * with channels (0). Next it writes value 0 to each active group (1), then writes every group's
 * built values (2). After that, each group with channels gets a value write (3) and a preset-index
 * write (4). Then it clears the bits of active relay channels in a copy of the host's channel
 * values (5). Finally it reads all channels back (6). Preset and group values are collected by
 * index along the way.
 */
package com.zalrirel.android.device.task;

import android.util.SparseArray;

import com.zalrirel.android.ble.oad.task.TaskSequence;
import com.zalrirel.android.device.control.AbstractDeviceController;
import com.zalrirel.android.device.control.AbstractDeviceController.AbstractRelay;
import com.zalrirel.android.device.control.AbstractDeviceController.AbstractGroup;
import com.zalrirel.android.ble.characteristic2.ChannelValueCharacteristic;
import com.zalrirel.android.util.AppLog;

import java.util.Arrays;
import java.util.List;

public class SaveGroupValuesTask extends TaskSequence {

    /**
     * Set through setGroups before start. Each phase walks the list from the start.
     */
    private List<AbstractGroup.GroupValueBuilder> groups;
    /**
     * Group index mapped to the values returned by the phase 2 writes.
     */
    private SparseArray<byte[]> groupValues = new SparseArray<>();
    /**
     * Preset index mapped to the values read back after each preset save.
     */
    private SparseArray<byte[]> presetValues = new SparseArray<>();
    /**
     * Shared cursor. onDone advances it after each sub-task, and each phase resets it to 0 before
     * handing over to the next.
     */
    private int index;
    private ChannelValueCharacteristic result;
    private int channelCount;

    private void saveNextPresetValue() {
        // Groups without channels are skipped. Groups with channels need a non-null preset,
        // because its index is read.
        while (index < groups.size() && groups.get(index).channels.size() == 0) {
            index++;
        }

        if (index < groups.size()) {
            // channelCount is the value length SavePresetValueTask expects.
            executeSubTask(new SavePresetValueTask(groups.get(index).preset.getIndex(), channelCount), 0);
        } else {
            index = 0;
            readNextValue();
        }
    }

    private void readNextValue() {
        // Only active groups are written, with value 0 in VALUE mode.
        while (index < groups.size() && !groups.get(index).group.isActive()) {
            index++;
        }

        if (index < groups.size()) {
            executeSubTask(new WriteGroupValueTask(groups.get(index).group.getIndex(), 0, WriteGroupValueTask.ValueMode.VALUE), 1);
        } else {
            index = 0;
            readNextPreset();
        }
    }

    private void readNextPreset() {
        // No skipping here; every group, even one without channels, has its built values written.
        if (index < groups.size()) {
            executeSubTask(new WriteGroupValueTask(groups.get(index).getGroupIndex(), groups.get(index).buildValues()), 2);
        } else {
            index = 0;
            readNextChannelValue();
        }
    }

    private void readNextChannelValue() {
        while (index < groups.size() && groups.get(index).channels.size() == 0) {
            index++;
        }

        if (index < groups.size()) {
            executeSubTask(new WriteGroupValueTask(groups.get(index).group.getIndex(), 0, WriteGroupValueTask.ValueMode.VALUE), 3);
        } else {
            index = 0;
            readNextPresetIndex();
        }
    }

    private void readNextPresetIndex() {
        while (index < groups.size() && groups.get(index).channels.size() == 0) {
            index++;
        }
        if (index < groups.size()) {
            // Writes each group's preset index in PRESET_INDEX mode after the value writes of
            // phase 3.
            executeSubTask(new WriteGroupValueTask(groups.get(index).group.getIndex(), groups.get(index).preset.getIndex(), WriteGroupValueTask.ValueMode.PRESET_INDEX), 4);
        } else {
            index = 0;
            shutdownModules();
        }
    }

    private void shutdownModules() {
        byte[] channelValues = ((AbstractDeviceController) host).getChannelValues();
        // Works on a copy, so the host's array itself is not modified.
        byte[] workChannelValues = Arrays.copyOf(channelValues, channelValues.length);

        boolean hasRelay = false;
        int valueLength = -1;

        for (AbstractGroup.GroupValueBuilder group : groups) {
            if (group.channel != null && group.channel.isActive()) {
                if (group.channel instanceof AbstractRelay) {
                    AbstractRelay channel = (AbstractRelay) group.channel;
                    // Clears one relay bit. With channel values {0xFF, 0x0F}, a relay at byte 1
                    // bit 2 leaves byte 1 as 0x0B.
                    workChannelValues[channel.getIndexValue()] &= ~(1 << channel.getBitIndex());
                    // Tracks the highest byte touched, so the write covers bytes 0 through that
                    // index.
                    if (channel.getIndexValue() > valueLength)
                        valueLength = channel.getIndexValue();

                    hasRelay = true;
                } else {
                    AppLog.logDebug(getTaskName(), "do not support shut down " + group.channel);
                }
            }
        }

        if (hasRelay) {
            SetChannelValueTask task = new SetChannelValueTask();
            // The write starts at channel 0, so untouched bytes below the highest relay byte are
            // sent back unchanged; in the example above it sends {0xFF, 0x0B}.
            task.setValue(0, Arrays.copyOf(workChannelValues, valueLength + 1));
            executeSubTask(task, 5);
        } else {
            // Without any active relay, the flow goes straight to the final read.
            saveAllChannelValues();
        }
    }

    private void saveAllChannelValues() {
        ChannelValueTask task = new ChannelValueTask();
        // Reads back the full range, for example 0..7 when channelCount is 8, and that reading
        // becomes the result.
        task.setRange(0, channelCount - 1);
        executeSubTask(task, 6);
    }

    @Override
    public void start() {
        saveNextPresetValue();
    }

    @Override
    protected String getTaskName() {
        return "SaveGroupValueTask";
    }

    @Override
    public void onDone() {
        // Each state number is the phase that started the sub-task that just finished.
        switch (state) {
            case 0:
                if (subTask instanceof SavePresetValueTask) {
                    SavePresetValueTask task = (SavePresetValueTask) subTask;
                    presetValues.put(task.getPresetIndex(), task.getResult().getValues());
                }

                index ++;
                saveNextPresetValue();
                break;
            case 1:
                index ++;
                readNextValue();
                break;
            case 2:
                if (subTask instanceof WriteGroupValueTask) {
                    WriteGroupValueTask task = (WriteGroupValueTask) subTask;
                    groupValues.put(task.getGroupIndex(), task.getResult().getValues());
                }
                index ++;
                readNextPreset();
                break;
            case 3:
                index ++;
                readNextChannelValue();
                break;
            case 4:
                index ++;
                readNextPresetIndex();
                break;
            case 5:
                saveAllChannelValues();
                break;
            case 6:
                result = ((ChannelValueTask) subTask).getResult();
                listener.onDone();
                break;
        }
    }

    @Override
    public void onProgress(int errorCode) {
        listener.onProgress(errorCode);
    }

    public void setGroups(List<AbstractGroup.GroupValueBuilder> groups, int channelCount) {
        this.groups = groups;
        this.channelCount = channelCount;
    }

    public SparseArray<byte[]> getGroupValues() {
        return groupValues;
    }

    public SparseArray<byte[]> getPresetValues() {
        return presetValues;
    }

    public ChannelValueCharacteristic getResult() {
        return result;
    }
}
