/*
 * Decides which password step follows. After a 2000 ms pause it reads the admin-password
 * characteristic under a 6000 ms timeout, then reads the super-password characteristic. It picks
 * VerifyPasswordTask when a super password is set and CreatePasswordTask otherwise. The admin
 * result is kept in hasAdminPassword and passed into the VerifyPasswordTask built by getNextTask.
 * Handler messages 10 (the pause) and 11 (the timeout) drive the timing, and cancel clears both.
 */
package com.zalrirel.android.ble.task.password;

import android.os.Message;

import com.zalrirel.android.ble.gatt.proprietary.Proprietary9f04Characteristic;
import com.zalrirel.android.ble.oad.task.TaskSequence;
import com.zalrirel.android.ble.oad.task.OadTask;
import com.zalrirel.android.util.AppLog;

public class CheckPasswordTask extends TaskSequence {

    @Override
    protected String getTaskName() {
        return "CheckPasswordTask";
    }

    /**
     * Captured when the admin read finishes, and used only when getNextTask builds a
     * VerifyPasswordTask.
     */
    private boolean hasAdminPassword;

    @Override
    public void start() {
        host.getHandler().sendEmptyMessageDelayed(10,
                2000);
        state = 0;
    }

    @Override
    public void onProgress(int result) {
        // Every progress report, from either read, reaches the listener as 100117.
        listener.onProgress(100117);
    }

    @Override
    public boolean processMessage(Message msg) {
        // In state 0 only message 10 counts; it calls onDone, which starts the admin read.
        if (state == 0) {
            if (msg.what == 10) {
                onDone();
                return true;
            }
            return false;
        } else if (state == 1 && msg.what == 11) {
            // reading the admin password timed out
            subTask.cancel();
            listener.onProgress(100126);
            return true;
        } else {
            return super.processMessage(msg);
        }
    }

    @Override
    public void onDone() {
        int stepState = state;
        if (stepState == 0) {
            host.getHandler().sendEmptyMessageDelayed(11, 6000);
            executeSubTask(new ReadAdminPasswordTask(), 1);
        } else if (stepState == 1) {
            // The timeout is removed as soon as the admin read finishes, so a late message 11
            // cannot cancel the super-password read that follows.
            host.getHandler().removeMessages(11);
            ReadAdminPasswordTask task = (ReadAdminPasswordTask) subTask;
            Proprietary9f04Characteristic flags = task.getAdminState();
            hasAdminPassword = flags.isSet();
            executeSubTask(new ReadSuperPasswordTask(), 2);
        } else if (stepState == 2) {
            ReadSuperPasswordTask task = (ReadSuperPasswordTask) subTask;
            boolean hasPassword = task.getSuperPassword().isSet();
            if (hasPassword) {
                taskClass = VerifyPasswordTask.class;
            } else {
                taskClass = CreatePasswordTask.class;
            }
            listener.onDone();
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        host.getHandler().removeMessages(10);
        host.getHandler().removeMessages(11);
    }

    @Override
    public OadTask getNextTask() {
        OadTask task = null;
        if (taskClass != null) {
            try {
                // newInstance needs an accessible no-argument constructor. Any failure is logged
                // and null is returned, which is also the result when taskClass was never set.
                OadTask stepTask = (OadTask) taskClass.newInstance();
                if (stepTask instanceof VerifyPasswordTask) {
                    final VerifyPasswordTask verifyTask = (VerifyPasswordTask) stepTask;
                    verifyTask.setUseAdminPassword(hasAdminPassword);
                }
                task = stepTask;
            } catch (Exception e) {
                AppLog.logError(getTaskName(), "", e);
            }
        }

        return task;
    }
}
