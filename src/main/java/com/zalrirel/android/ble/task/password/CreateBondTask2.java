/*
 * Either bonds with the device or switches its security level, depending on firmware and a stored
 * preference. Bonding runs as state 0 when isFirmwareNewer() is false or the reduce-security
 * preference is off. Otherwise a SetSecurityLevelIfChangedTask set to secure runs as state 10.
 * Only completions in state 0 or 10 finish this task.
 */
package com.zalrirel.android.ble.task.password;

import com.zalrirel.android.device.core.password.PasswordDevice;
import com.zalrirel.android.device.core.password.PasswordPreferences;
import com.zalrirel.android.ble.oad.task.CreateBondTask;
import com.zalrirel.android.ble.oad.task.TaskSequence;

public class CreateBondTask2 extends TaskSequence {

    @Override
    protected String getTaskName() {
        return "CreateBondTask2";
    }

    @Override
    public void start() {
        if (needsBondCreation()) {
            executeSubTask(new CreateBondTask(), 0);
        } else {
            requestEngineerMode();
        }
    }

    @Override
    public void onProgress(int result) {
        // While bonding, only 100003 is passed on, and on newer firmware it is replaced by 100123;
        // ChangePasswordTask then turns that into 100124. In any other state, progress passes
        // through unchanged.
        if (state == 0) {
            if (result != 100003) {
                // ignore the result
                return;
            }
            if (((PasswordDevice) host).isFirmwareNewer()) {
                listener.onProgress(100123);
                return;
            }
        }
        listener.onProgress(result);
    }

    @Override
    public void onDone() {
        if (state == 0 || state == 10) {
            listener.onDone();
        }
    }

    private boolean needsBondCreation() {
        // Example: a matched rule whose second version is 1.5 always bonds; version 2.5 bonds only
        // if the reduce-security preference is false.
        if (!((PasswordDevice) host).isFirmwareNewer()) {
            return true;
        }
        if (!PasswordPreferences.getReduceSecurityLevel(host.getContext())) {
            return true;
        }
        return false;
    }

    private void requestEngineerMode() {
        final SetSecurityLevelIfChangedTask subTask = new SetSecurityLevelIfChangedTask();
        subTask.setSecure(true);
        executeSubTask(subTask, 10);
    }
}
