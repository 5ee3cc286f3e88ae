/*
 * Reads the feature flags and, only when hasFlag08 is set, writes the level with secure false.
 * Otherwise it finishes at once. Any failure in either step is reported as 100122.
 */
package com.zalrirel.android.ble.task.password;

import com.zalrirel.android.ble.gatt.proprietary.FlagsCharacteristic;
import com.zalrirel.android.ble.oad.task.TaskSequence;

public class SetSecurityLevelIfNeedTask extends TaskSequence {

    private static final int READ = 0;

    private static final int SET = 1;

    @Override
    public void start() {
        executeSubTask(new ReadFeatureStateTask(), READ);
    }

    @Override
    public void onDone() {
        switch (state) {
            case READ:
                FlagsCharacteristic flag = ((ReadFeatureStateTask) subTask).getFeatureState();
                // The break sits inside the if, so when hasFlag08 is false control falls through
                // to SET and reports done with no write.
                if (flag.hasFlag08()) {
                    executeSubTask(new SetSecurityLevelTask(false), SET);
                    break;
                }
                // 无需修改时直接完成
            case SET:
                listener.onDone();
                break;
        }
    }

    @Override
    public void onProgress(int errorCode) {
        listener.onProgress(100122);
    }

    @Override
    protected String getTaskName() {
        return "SetSecurityLevelIfNeedTask";
    }

}
