/*
 * Reads the feature flags and writes a new security level only when hasFlag08 differs from the
 * requested secure value. Either way it ends with onDone, and a failure in either step is reported
 * as 100122 whatever code the step gave.
 */
package com.zalrirel.android.ble.task.password;

import com.zalrirel.android.ble.oad.task.TaskSequence;

public class SetSecurityLevelIfChangedTask extends TaskSequence {

    private static final int READ = 0;

    private static final int SET = 1;

    /**
     * Defaults to false until setSecure is called. It is read in onDone after the flag read, so it
     * must be set before that point.
     */
    private boolean secure;

    @Override
    public void start() {
        executeSubTask(new ReadFeatureStateTask(), READ);
    }

    @Override
    public void onDone() {
        switch (state) {
            case READ:
                boolean current = ((ReadFeatureStateTask) subTask).getFeatureState().hasFlag08();
                // When the level already matches, control falls through into SET, so the listener
                // is told done without any write.
                if (current != secure) {
                    executeSubTask(new SetSecurityLevelTask(secure), SET);
                    break;
                }
                // 未改变时直接完成
            case SET:
                listener.onDone();
                break;
        }
    }

    @Override
    public void onProgress(int errorCode) {
        listener.onProgress(100122);
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    @Override
    protected String getTaskName() {
        return "SetSecurityLevelIfNeedTask";
    }

}
