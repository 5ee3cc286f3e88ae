/*
 * Saves one group as a chain of sub-tasks driven by state numbers. With channels and a preset, the
 * chain runs as follows: save the preset (0), write the group's built values (1), toggle an active
 * relay channel (2), apply the off change (3), apply the on change (4). States 2 and 4 are also
 * entered directly when their sub-task is not needed. A group without channels runs only the off
 * change (10) and the value write (11). Each sub-task's result is kept for the getters.
 */
package com.zalrirel.android.device.task;

import com.zalrirel.android.ble.oad.task.TaskSequence;
import com.zalrirel.android.device.control.AbstractDeviceController.AbstractRelay;
import com.zalrirel.android.device.control.AbstractDeviceController.Channel;
import com.zalrirel.android.device.control.AbstractDeviceController.AbstractGroup;
import com.zalrirel.android.device.control.AbstractDeviceController.Preset;
import com.zalrirel.android.ble.characteristic2.ChannelValueCharacteristic;
import com.zalrirel.android.ble.characteristic2.GroupValueCharacteristic;
import com.zalrirel.android.ble.characteristic2.PresetValueCharacteristic;

public class SaveGroupValueTask extends TaskSequence {

    private AbstractGroup.GroupValueBuilder group;
    /**
     * true when the builder has at least one channel; start uses it to choose between the two
     * paths.
     */
    private boolean hasValues;
    private Preset valueSource;
    private Channel channelSource;

    private GroupValueCharacteristic readValue;
    private ChannelValueCharacteristic writtenValue;
    private PresetValueCharacteristic presetValue;
    /**
     * Passed to the sub-tasks that build or read channel-length values.
     */
    private int channelCount;

    private void saveGroupValues(int groupState) {
        // The controller's channel count is the value length SavePresetValueTask expects.
        executeSubTask(new SavePresetValueTask(valueSource.getIndex(), channelCount), groupState);
    }

    private void saveUnpresetValues(int groupState) {
        ChangeGroupOnOffTask task = new ChangeGroupOnOffTask();
        task.setConfig(group.createChange(false), channelCount);
        executeSubTask(task, groupState);
    }

    private void readChannelValues(int groupState) {
        // Writes the group index and the builder's values. The group value returned is stored as
        // readValue.
        executeSubTask(new WriteGroupValueTask(group.getGroupIndex(), group.buildValues()), groupState);
    }

    private void setChannelValues(int groupState) {
        SetChannelValueTask task = new SetChannelValueTask();
        // Only relays can be toggled here; any other active channel fails the task with the code
        // of a failed channel write.
        if (!(channelSource instanceof AbstractRelay)) {
            listener.onProgress(100203);
            return;
        }

        AbstractRelay.RelayChange relayChangeAction = ((AbstractRelay) channelSource).toggleRelayChange();
        task.setValue(relayChangeAction.getIndexValue(), relayChangeAction.toBytes());
        executeSubTask(task, groupState);
    }

    private void savePresetValues(int groupState) {
        ChangeGroupOnOffTask task = new ChangeGroupOnOffTask();
        task.setConfig(group.createChange(true), channelCount);
        executeSubTask(task, groupState);
    }

    @Override
    public void start() {
        if (hasValues) {
            if (valueSource != null) {
                saveGroupValues(0);
            } else {
                // Setting the state and calling onDone directly skips the preset save but still
                // continues at case 0.
                state = 0;
                onDone();
            }
        } else {
            // No channels: only states 10 and 11 run.
            saveUnpresetValues(10);
        }
    }

    @Override
    protected String getTaskName() {
        return "SaveGroupValueTask";
    }

    @Override
    public void onDone() {
        switch (state) {

            case 10:
                writtenValue = ((ChangeGroupOnOffTask) subTask).getResult();
                readChannelValues(11);
                break;
            case 11:
                readValue = ((WriteGroupValueTask) subTask).getResult();
                listener.onDone();
                break;

            case 0:
                // Guarded because case 0 is also reached from start with no preset save run.
                if (subTask instanceof SavePresetValueTask) {
                    presetValue = ((SavePresetValueTask) subTask).getResult();
                }

                readChannelValues(1);
                break;

            case 1:
                readValue = ((WriteGroupValueTask) subTask).getResult();
                // An absent or inactive channel skips the relay toggle.
                if (channelSource != null && channelSource.isActive()) {
                    setChannelValues(2);
                } else {
                    state = 2;
                    onDone();
                }
                break;

            case 2:
                // Without a preset the off and on changes are skipped, and case 4 finishes the
                // task.
                if (valueSource != null) {
                    saveUnpresetValues(3);
                } else {
                    state = 4;
                    onDone();
                }
                break;

            case 3:
                savePresetValues(4);
                break;

            case 4:
                // Case 4 can be entered straight from case 2, in which case no change task ran and
                // writtenValue is left as it was.
                if (subTask instanceof ChangeGroupOnOffTask) {
                    writtenValue = ((ChangeGroupOnOffTask) subTask).getResult();
                }

                listener.onDone();
                break;
        }
    }

    @Override
    public void onProgress(int errorCode) {
        listener.onProgress(errorCode);
    }

    public void setGroup(AbstractGroup.GroupValueBuilder group, int channelCount) {
        this.group = group;
        this.valueSource = group.preset;
        this.channelSource = group.channel;
        this.channelCount = channelCount;
        // A snapshot taken here; later changes to group.channels do not change the path start
        // picks.
        this.hasValues = this.group.channels.size() > 0;
    }

    public GroupValueCharacteristic getReadValue() {
        return readValue;
    }

    public PresetValueCharacteristic getPresetValue() {
        return presetValue;
    }

    public ChannelValueCharacteristic getWrittenValue() {
        return writtenValue;
    }
}
