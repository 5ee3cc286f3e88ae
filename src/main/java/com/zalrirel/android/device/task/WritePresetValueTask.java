package com.zalrirel.android.device.task;

import com.zalrirel.android.ble.characteristic.Characteristic;
import com.zalrirel.android.ble.characteristic2.CharacteristicService;
import com.zalrirel.android.ble.characteristic2.PresetValueCharacteristic;
import com.zalrirel.android.ble.oad.task.WriteCharacteristicTask;

/**
 * Performs one of the following action at a particular index: SAVE, APPLY, SET
 */
public class WritePresetValueTask extends WriteCharacteristicTask {
    public enum PresetAction {
        SAVE,
        APPLY,
        SET
    }

    private PresetAction action;
    private int index;
    private byte[] value;

    /**
     * Constructs a WriteTask to write to a preset index
     * @param presetIndex zero-indexed location to write to
     * @param value to set to
     */
    public WritePresetValueTask(int presetIndex, byte[] value){
        setValue(presetIndex, value);
    }

    /**
     * Constructs a WriteTask to perform an action on a preset index
     * @param action action to perform
     * @param actionIndex what location to perform the action on
     */
    public WritePresetValueTask(PresetAction action, int actionIndex){
        setAction(action, actionIndex);
    }

    /**
     * Sets the index and value to write to. The action will be PresetAction.SET
     * @param presetIndex zero-indexed location to write to
     * @param value to set to
     */
    public void setValue(int presetIndex, byte[] value){
        this.action = PresetAction.SET;
        this.index = presetIndex;
        this.value = value;
    }

    /**
     * Sets the action and the index it is performed on.
     * @param action action to perform
     * @param actionIndex what location to perform the action on
     */
    public void setAction(PresetAction action, int actionIndex){
        // The stored value is kept unchanged, so an object switched to SET later still holds its
        // old array.
        this.action = action;
        this.index = actionIndex;
    }

    @Override
    protected Characteristic createCommand() {
        PresetValueCharacteristic chr = (PresetValueCharacteristic)host.getCompatibilityProfile().getService(CharacteristicService.SERVICE_UUID)
                .getCharacteristic(PresetValueCharacteristic.CHARACTERISTIC_UUID);

        // An action outside the three cases leaves the shared characteristic unmodified and sends
        // its previous content.
        switch(action){
            case SET:
                // Only SET uses the value array. APPLY and SAVE leave it as it was and narrow the
                // index to a byte.
                chr.encodeValues(index, value);
                break;

            case APPLY:
                // prepare the characteristic data
                chr.encodeOperation(index);
                break;

            case SAVE:
                chr.encodeAltValues((byte) index);
                break;

        }

        return chr;
    }

    @Override
    protected String getTaskName() {
        return "WritePresetValueTask";
    }

    @Override
    protected int getErrorCode() {
        return 100204;
    }

    public PresetValueCharacteristic getResult() { return (PresetValueCharacteristic) result; }

}
