/*
 * Reads the feature flags and, only if hasFlag80() is set, runs CloseEngineerModeTask; otherwise
 * it finishes at once. Progress from either sub-task is reported as 100121, which PasswordDevice
 * maps to error 20115 with disconnect. When this task completes, PasswordDevice sets its
 * engineer-mode state to false.
 */
package com.zalrirel.android.ble.task.password;

import com.zalrirel.android.ble.gatt.proprietary.FlagsCharacteristic;
import com.zalrirel.android.ble.oad.task.TaskSequence;
import com.zalrirel.android.util.AppLog;

public class CloseEngineerModeIfNeedTask extends TaskSequence {

    private static final String TAG = "CloseEngineerModeIfNeedTask";
    @Override
    public void start() {
        executeSubTask(new ReadFeatureStateTask(), 0);
    }

    @Override
    public void onProgress(int result) {
        listener.onProgress(100121);
    }

    @Override
    protected String getTaskName() {
        return TAG;
    }

    @Override
    public void onDone() {
        int stepState = state;
        if (stepState == 0) {
            FlagsCharacteristic flags = ((ReadFeatureStateTask) subTask).getFeatureState();
            if (flags.hasFlag80()) {// has engineer mode, close it
                AppLog.logDebug(TAG, "close engineer mode");
                executeSubTask(new CloseEngineerModeTask(), 1);
            } else {
                AppLog.logDebug(TAG, "not engineer mode, do nothing");
                listener.onDone();
            }
        } else if (stepState == 1) {
            listener.onDone();
        }
    }
}
