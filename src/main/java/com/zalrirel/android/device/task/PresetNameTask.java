/*
 * Reads the name of one preset through CharacteristicTask. createRequest encodes the preset index
 * into the preset-name characteristic, matches accepts only the reply for that index, and
 * getResult returns it. PresetNamesTask runs one of these per index.
 */
package com.zalrirel.android.device.task;

import com.zalrirel.android.ble.characteristic.Characteristic;
import com.zalrirel.android.ble.characteristic2.CharacteristicService;
import com.zalrirel.android.ble.characteristic2.PresetNameCharacteristic;
import com.zalrirel.android.util.AppLog;

/**
 * Get the name of a preset.
 */
public class PresetNameTask extends CharacteristicTask {
    private int presetIndex;

    public PresetNameTask(int index) {
        setPresetIndex(index);
    }

    @Override
    protected String getTaskName() {
        return "GetPresetNameTask";
    }

    public void setPresetIndex(int presetIndex) {
        this.presetIndex = presetIndex;
    }

    @Override
    protected int getErrorCode() {
        return 100213;
    }

    @Override
    protected boolean matches(Characteristic characteristic) {
        // Other characteristic types are dropped without a log. A preset-name reply for another
        // index is logged and dropped, so a stray reply cannot complete the task.
        if (characteristic instanceof PresetNameCharacteristic) {
            int index = ((PresetNameCharacteristic) characteristic).getPresetId();
            if (index == presetIndex) {
                return true;
            } else {
                AppLog.logWarn("GetPresetNameTask", "expected index is "
                        + presetIndex + ", but received index is "
                        + index);
            }
        }
        return false;
    }

    @Override
    protected Characteristic createRequest() {
        // Fetches the preset-name characteristic from the compatibility profile's service and
        // writes the preset index into it as the request.
        PresetNameCharacteristic c = (PresetNameCharacteristic) host.getCompatibilityProfile().getService(CharacteristicService.SERVICE_UUID)
                .getCharacteristic(PresetNameCharacteristic.CHARACTERISTIC_UUID);
        c.encodePresetId(presetIndex);
        return c;
    }

    /**
     * Casts the reply accepted by matches.
     */
    public PresetNameCharacteristic getResult() {
        return (PresetNameCharacteristic) result;
    }
}
