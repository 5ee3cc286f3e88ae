/*
 * Reads the tilt sensitivity and, when csrChipset is set and the heater holds an invalid raw
 * value, writes the app's saved value back before finishing. onDone handles state 0 after the read
 * and state 1 after the write, then stores the sensitivity as a percent for getTiltSensitivity.
 * Both setters must be called before the read completes, since onDone uses their values there.
 */
package com.zalrirel.android.device.task2;

import com.zalrirel.android.ble.oad.task.TaskSequence;
import com.zalrirel.android.heater.profile.TiltSensitivityCharacteristic;
import com.zalrirel.android.util.AppLog;

public class ReadSavedTiltSensitivityTask extends TaskSequence {

    private int savedTiltSensitivity;

    private boolean csrChipset;

    private int tiltSensitivity;


    @Override
    public void start() {
        this.executeSubTask(new ReadTiltSensitivityTask(), 0);
    }


    @Override
    public void onProgress(int step) {
        this.listener.onProgress(100702);
    }

    public void setCsrChipset(boolean csrChipset) {
        this.csrChipset = csrChipset;
    }

    public void setSavedTiltSensitivity(int savedTiltSensitivity) {
        this.savedTiltSensitivity = savedTiltSensitivity;
    }

    @Override
    protected String getTaskName() {
        return "ReadTiltSensitivityTask2";
    }


    @Override
    public void onDone() {
        TiltSensitivityCharacteristic characteristic = null;

        switch (state) {
            case 0:
                AppLog.logDebug("ReadTiltSensitivityTask2", "STEP_READ_TILT_SENSITIVITY, mIsCsrChipset = " + this.csrChipset + ", mSavedTiltSensitivity=" + this.savedTiltSensitivity);

                if (this.csrChipset) {
                    characteristic = ((ReadTiltSensitivityTask) this.subTask).getCharacteristic();
                    if (!characteristic.isTiltValid()) {   // if the tilt_sensitivity is invalid, write to the sensitivity cached on app
                        // Negative saved values are clamped, e.g. -5 writes 0; the sequence
                        // returns here and finishes only when the write completes in state 1.
                        int value = Math.max(0, this.savedTiltSensitivity);
                        this.executeSubTask(new WriteTiltSensitivityTask(value), 1);
                        return;
                    } else {
                        AppLog.logDebug("ReadTiltSensitivityTask2", "valid sensitivity value used by the heater");
                    }
                }
                // Without csrChipset an invalid raw value is kept and clamped by the percent
                // conversion, e.g. raw 30 is treated as 60 and reported as 100.
                characteristic = ((ReadTiltSensitivityTask) this.subTask).getCharacteristic();
                break;

            case 1:
                characteristic = ((WriteTiltSensitivityTask) this.subTask).getResult();
                break;

            default:
                return;
        }

        this.tiltSensitivity = characteristic.getTiltSensitivity();

        this.listener.onDone();
    }

    public int getTiltSensitivity() {
        return tiltSensitivity;
    }
}
