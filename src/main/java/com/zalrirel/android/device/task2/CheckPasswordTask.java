/*
 * Decides whether the user must verify an existing password or create one. After a 2000 ms pause
 * (message 10) it reads the admin password flag under a 6000 ms deadline (message 11), then reads
 * the super password flag. onDone advances through states 0 to 2 as each step completes, and the
 * last state stores the follow-up class in taskClass, which getNextTask instantiates and
 * configures with the admin flag recorded earlier.
 */
package com.zalrirel.android.device.task2;

import android.os.Message;

import com.zalrirel.android.ble.oad.task.OadTask;
import com.zalrirel.android.ble.oad.task.TaskSequence;
import com.zalrirel.android.heater.profile.SuperPasswordCharacteristic;
import com.zalrirel.android.util.AppLog;

/**
 * Task to Check Admin Password and Standard Password state
 */
public class CheckPasswordTask extends TaskSequence {
    /**
     * Set from the admin read in state 1 and handed to VerifyPasswordTask by getNextTask; stays
     * false if that read never completes.
     */
    private boolean adminPasswordEnabled = false;


    public CheckPasswordTask() {
        super();
    }


    @Override
    public void start() {
        this.host.getHandler().sendEmptyMessageDelayed(10, 2000);

        state = 0;
    }


    @Override
    public void onProgress(int step) {
        this.listener.onProgress(100117);
    }


    @Override
    public boolean processMessage(Message msg) {
        boolean handled = false;

        switch (state) {
            case 0:
                switch (msg.what) {
                    case 10:
                        handled = true;
                        onDone();
                        break;

                    default:
                        break;
                }
                // In state 0 only message 10 is consumed; other messages are not offered to the
                // superclass.
                return handled;

            case 1:
                switch (msg.what) {
                    // The admin read did not finish within 6000 ms.
                    case 11:
                        handled = true;

                        // cancel sub task
                        subTask.cancel();

                        listener.onProgress(100126); // reset timeout
                        break;

                    default:
                        break;
                }
                break;
        }

        if (!handled) {
            handled = super.processMessage(msg);
        }

        return handled;
    }


    @Override
    protected String getTaskName() {
        return "CheckPasswordTask";
    }


    @Override
    public OadTask getNextTask() {
        if (this.taskClass != null) {
            try {
                // newInstance needs an accessible no-argument constructor; any reflection failure
                // is logged and null is returned, the same as when no class was chosen. Only
                // VerifyPasswordTask receives adminPasswordEnabled.
                OadTask next = (OadTask) this.taskClass.newInstance();
                if (next instanceof VerifyPasswordTask) {
                    ((VerifyPasswordTask) next).setAdmin(this.adminPasswordEnabled);
                }

                return next;
            } catch (Exception e) {
                AppLog.logError(getTaskName(), "", e);
            }
        }

        return null;
    }


    @Override
    public void onDone() {
        switch (state) {
            case 0:
                this.host.getHandler().sendEmptyMessageDelayed(11, 6000);
                executeSubTask(new ReadAdminPasswordTask(), 1);
                break;

            case 1:
                // The admin read completed, so the deadline message must not fire later and cancel
                // the next read.
                this.host.getHandler().removeMessages(11);

                this.adminPasswordEnabled = ((ReadAdminPasswordTask) subTask).getCharacteristic().isEnabled();

                executeSubTask(new ReadSuperPasswordTask(), 2);
                break;

            case 2:
                SuperPasswordCharacteristic sc = ((ReadSuperPasswordTask) subTask).getCharacteristic();
                this.taskClass = sc.isEnabled() ? VerifyPasswordTask.class : CreatePasswordTask.class;

                this.listener.onDone();
                break;
        }
    }

    @Override
    public void cancel() {
        super.cancel();

        this.host.getHandler().removeMessages(10);
        this.host.getHandler().removeMessages(11);
    }
}
