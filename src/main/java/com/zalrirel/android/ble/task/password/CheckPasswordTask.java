package com.zalrirel.android.ble.task.password;

import android.os.Message;

import com.zalrirel.android.ble.gatt.proprietary.ProprietaryCharacteristicA;
import com.zalrirel.android.ble.core.connection.task.MultiStepTask;
import com.zalrirel.android.ble.oad.task.OadTask;
import com.zalrirel.android.util.AppLog;

public class CheckPasswordTask extends MultiStepTask {

    @Override
    protected String getTaskName() {
        return "CheckPasswordTask";
    }

    private boolean hasAdminPassword;

    @Override
    public void start() {
        host.getHandler().sendEmptyMessageDelayed(10,
                2000);
        state = 0;
    }

    @Override
    public void onProgress(int result) {
        listener.onProgress(100117);
    }

    @Override
    public boolean processMessage(Message msg) {
        if (state == 0) {
            if (msg.what == 10) {
                onDone2();
                return true;
            }
            return false;
        } else if (state == 1 && msg.what == 11) {
            // reading the admin password timed out
            subTask.cancel2();
            listener.onProgress(100126);
            return true;
        } else {
            return super.processMessage(msg);
        }
    }

    @Override
    public void onDone2() {
        int stepState = state;
        if (stepState == 0) {
            host.getHandler().sendEmptyMessageDelayed(11, 6000);
            executeSubTask(new ReadAdminPasswordTask(), 1);
        } else if (stepState == 1) {
            host.getHandler().removeMessages(11);
            ReadAdminPasswordTask task = (ReadAdminPasswordTask) subTask;
            ProprietaryCharacteristicA flags = task.getAdminState();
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
            listener.onDone2();
        }
    }

    @Override
    public void cancel2() {
        super.cancel2();
        host.getHandler().removeMessages(10);
        host.getHandler().removeMessages(11);
    }

    @Override
    public OadTask getNextTask() {
        OadTask task = null;
        if (taskClass != null) {
            try {
                OadTask stepTask = (OadTask) taskClass.newInstance();
                if (stepTask instanceof VerifyPasswordTask) {
                    final VerifyPasswordTask verifyTask = (VerifyPasswordTask) stepTask;
                    verifyTask.setUseSuperPassword(hasAdminPassword);
                }
                task = stepTask;
            } catch (Exception e) {
                AppLog.logError(getTaskName(), "", e);
            }
        }

        return task;
    }
}
