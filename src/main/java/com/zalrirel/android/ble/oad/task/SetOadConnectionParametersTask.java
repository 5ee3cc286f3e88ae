/*
 * Connection-parameter step of the OAD sequence. Without the vendor service it reports progress
 * code 100009; otherwise it finishes at once. Listener calls pass through, and cancel and messages
 * go to subTask.
 */
package com.zalrirel.android.ble.oad.task;

import android.os.Message;

import com.zalrirel.android.ble.gatt.vendor.VendorService;
import com.zalrirel.android.util.AppLog;

public class SetOadConnectionParametersTask extends TaskSequence {

    @Override
    protected String getTaskName() {
        return "SetOadConnectionParametersTask";
    }

    @Override
    public void onDone() {
        listener.onDone();
    }

    @Override
    public void onProgress(int progress) {
        listener.onProgress(progress);
    }

    @Override
    public void cancel() {
        subTask.cancel();
    }

    @Override
    public void start() {
        // This branch is the only path in start that does not call onDone.
        if (host.getConnector().getService(VendorService.uuid) == null) {
            listener.onProgress(100009);
        } else {
            AppLog.logDebug(getTaskName(), "this feature has not been tested, so just return true");
            listener.onDone();
        }
    }

    @Override
    public boolean processMessage(Message msg) {
        return subTask.processMessage(msg);
    }

}
