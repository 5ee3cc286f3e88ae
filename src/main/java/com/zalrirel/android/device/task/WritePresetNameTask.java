/*
 * Writes a preset's name by encoding the stored index and name into the preset name characteristic
 * taken from the host's compatibility profile. The constructor and setPreset both store the pair,
 * and nothing is encoded until createCommand runs, so a setPreset call made before that replaces
 * what the constructor gave.
 */
package com.zalrirel.android.device.task;

import com.zalrirel.android.ble.characteristic.Characteristic;
import com.zalrirel.android.ble.characteristic2.CharacteristicService;
import com.zalrirel.android.ble.characteristic2.PresetNameCharacteristic;
import com.zalrirel.android.ble.oad.task.WriteCharacteristicTask;

/**
 * Writes the name of a preset to the device.
 */
public class WritePresetNameTask extends WriteCharacteristicTask {

    private int presetIndex;
    private String presetName;

    public WritePresetNameTask(int presetIndex, String presetName){
        setPreset(presetIndex, presetName);
    }

    public void setPreset(int presetIndex, String presetName){
        this.presetIndex = presetIndex;
        this.presetName = presetName;
    }

    @Override
    protected Characteristic createCommand() {
        PresetNameCharacteristic chr = (PresetNameCharacteristic)host.getCompatibilityProfile().getService(CharacteristicService.SERVICE_UUID)
                .getCharacteristic(PresetNameCharacteristic.CHARACTERISTIC_UUID);
        // presetIndex is narrowed to short here, so only indices from -32768 to 32767 pass through
        // unchanged.
        chr.encodePresetName((short)presetIndex, presetName);
        return chr;
    }

    @Override
    protected String getTaskName() {
        return "WritePresetNameTask";
    }

    @Override
    protected int getErrorCode() {
        return 100215;
    }

    public PresetNameCharacteristic getResult() {
        return (PresetNameCharacteristic) result;
    }
}
