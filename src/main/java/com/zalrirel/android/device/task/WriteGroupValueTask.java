package com.zalrirel.android.device.task;

import com.zalrirel.android.ble.characteristic.Characteristic;
import com.zalrirel.android.ble.characteristic2.CharacteristicService;
import com.zalrirel.android.ble.characteristic2.GroupValueCharacteristic;
import com.zalrirel.android.ble.oad.task.WriteCharacteristicTask;

/**
 * Writes new value(s) for a group.
 */
public class WriteGroupValueTask extends WriteCharacteristicTask {
    // data to be written
    private byte[] payload = null;
    /**
     * Recorded on every path so that getGroupIndex reports the target group whatever the mode.
     */
    private int groupIndex;

    // how the second constructor argument is encoded: as a preset index or as a value
    public enum ValueMode { PRESET_INDEX, VALUE }

    /**
     * Initializes this task but does not write anything until the command is created.
     * @param writeIndex    index of the group to write to
     * @param itemIndex     preset index or value, depending on the given mode
     * @param mode          how itemIndex is encoded
     */
    public WriteGroupValueTask(int writeIndex, int itemIndex, ValueMode mode){
        initialize(writeIndex, itemIndex, mode);
    }

    public WriteGroupValueTask(int writeIndex, byte[] values){
        setData(writeIndex, values);
    }

    /**
     * The payload is encoded here, at construction, into a fresh characteristic rather than the
     * shared one. A later setData replaces it.
     */
    private void initialize(int writeIndex, int itemIndex, ValueMode mode) {
        groupIndex = writeIndex;
        GroupValueCharacteristic chr;
        // Both modes narrow the group index and the item to a byte, so values above 255 are
        // truncated.
        switch (mode) {
            case PRESET_INDEX:
                chr = new GroupValueCharacteristic();
                chr.encodeSingleValue((byte)writeIndex, (byte)itemIndex);
                payload = chr.getValue();
                break;

            case VALUE:
                chr = new GroupValueCharacteristic();
                chr.encodeOperation((byte)writeIndex, (byte)itemIndex);
                payload = chr.getValue();
                break;
        }
    }

    /**
     * Sets new data to be written when the command is created.
     * @param writeIndex index of the group to write to
     * @param values data to be written
     */
    public void setData(int writeIndex, byte[] values){
        groupIndex = writeIndex;
        // The payload is built on a private characteristic, so nothing on the shared instance
        // changes until createCommand copies it in.
        GroupValueCharacteristic chr = new GroupValueCharacteristic();
        chr.encodeValues((byte)writeIndex, values);
        payload = chr.getValue();
    }
    @Override
    protected Characteristic createCommand() {
        // Copies the prepared payload into the shared characteristic at send time, overwriting any
        // earlier content.
        GroupValueCharacteristic chr = (GroupValueCharacteristic)host.getCompatibilityProfile().getService(CharacteristicService.SERVICE_UUID)
                .getCharacteristic(GroupValueCharacteristic.CHARACTERISTIC_UUID);
        chr.setValue(payload);
        return chr;
    }

    @Override
    protected String getTaskName() {
        return "WriteGroupValueTask";
    }

    @Override
    protected int getErrorCode() {
        return 100209;
    }

    public int getGroupIndex() {
        return groupIndex;
    }

    public GroupValueCharacteristic getResult() { return (GroupValueCharacteristic) result; }
}
