/*
 * Runs the heater password change as a chain of sub tasks: bond, pause, verify the current
 * password under a timeout, read the feature state, then write the new password. Each sub task's
 * completion re-enters onDone, which switches on state to start the next step, while
 * processMessage handles the delayed handler messages 20 and 21 that drive the pause and the
 * verify deadline. onProgress turns sub task progress into this task's own codes according to
 * state. cancel clears both pending messages so neither acts after the sequence stops.
 */
package com.zalrirel.android.device.task2;

import android.os.Message;

import com.zalrirel.android.ble.oad.task.CreateBondTask;
import com.zalrirel.android.ble.oad.task.TaskSequence;
import com.zalrirel.android.ble.task.password.PasswordAction;
import com.zalrirel.android.heater.profile.FeatureStateCharacteristic;

/**
 * Task to change the heater password
 */
public class ChangePasswordTask extends TaskSequence {
    private String currentPassword = null;
    private String newPassword = null;
    private String appliedPassword; // new password applied to the heater

    public ChangePasswordTask(String currentPassword, String newPassword) {
        this.currentPassword = currentPassword;
        this.newPassword = newPassword;
    }

    @Override
    public void start() {
        executeSubTask(new CreateBondTask(), 0);
    }


    @Override
    public void onProgress(int step) {
        // State 1 is the timed pause with no sub task running, so progress there is dropped; in
        // other steps codes collapse to 100110 except the few passed on specially below, such as
        // 100115 becoming 100112 during the write.
        switch (state) {
            case 0:
            case 2:
                listener.onProgress(100110);
                break;

            case 3:
                if (step == 100113) { // Super password not enabled
                    listener.onProgress(step);
                } else {
                    listener.onProgress(100110);
                }
                break;

            case 4:
                if (step == 100115) {
                    listener.onProgress(100112);
                } else {
                    listener.onProgress(100110);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean processMessage(Message msg) {
        switch (state) {
            case 1:
                boolean handled = false;
                switch (msg.what) {
                    case 20:
                        handled = true;
                        onDone();
                        break;

                    default:
                        break;
                }
                return handled;

            case 2: // timeout! password not ok
                // Message 21 is the 6000 ms deadline posted when verification starts; arriving
                // while still in state 2, it abandons the verify sub task.
                if (msg.what == 21) {
                    subTask.cancel();

                    listener.onProgress(100126);
                    return true;
                }
                break;

            default:
                break;
        }

        return super.processMessage(msg);
    }

    @Override
    protected String getTaskName() {
        return "ChangePasswordTask";
    }

    @Override
    public void onDone() {
        switch (state) {
            case 0:
                // wait before verifying the current password
                this.host.getHandler().sendEmptyMessageDelayed(20, 2000);
                state = 1;
                break;

            case 1:
                this.host.getHandler().sendEmptyMessageDelayed(21, 6000);
                executeSubTask(new WriteSuperPasswordTask(PasswordAction.Mode.VERIFY, currentPassword), 2);
                break;

            case 2:
                // Verification finished in time, so the pending deadline message is dropped; it is
                // only acted on in state 2.
                this.host.getHandler().removeMessages(21);

                executeSubTask(new ReadFeatureStateTask(), 3);
                break;

            case 3:
                FeatureStateCharacteristic fsc = ((ReadFeatureStateTask) subTask).getCharacteristic();

                // The new password is written only when feature bit 0x10 is clear and bit 0x80 is
                // set; otherwise 100113 goes through onProgress, which forwards it unchanged in
                // state 3, and listener.onDone is never called.
                if (fsc.isFeatureA() || !fsc.isFeatureC()) {
                    onProgress(100113);
                } else {
                    executeSubTask(new SetPasswordTask(this.newPassword), 4);
                }
                break;

            case 4:
                appliedPassword = this.newPassword;
                listener.onDone();
                break;

            default:
                break;
        }
    }

    @Override
    public void cancel() {
        super.cancel();

        this.host.getHandler().removeMessages(20);
        this.host.getHandler().removeMessages(21);
    }

    public String getAppliedPassword() {
        return appliedPassword;
    }
}
