/*
 * Base for one device operation that can name a follow-up task. init stores the engine, the
 * listener to report to and the class to run next, and getNextTask builds that next task by
 * reflection so a queue can chain tasks one after another.
 */
package com.zalrirel.android.ble.oad.task;

import com.zalrirel.android.ble.connection.DeviceEngine;
import com.zalrirel.android.util.AppLog;

public abstract class BleTask implements OadTask {

    protected DeviceEngine host;

    protected OadTaskListener listener;

    protected Class taskClass;

    @Override
    public void init(DeviceEngine host, OadTaskListener listener, Class taskClass) {
        this.host = host;
        this.listener = listener;
        this.taskClass = taskClass;
    }

    protected abstract String getTaskName();

    @Override
    public OadTask getNextTask() {
        // A null class ends the chain. A class whose no-argument constructor cannot be called is
        // logged, and this method also returns null for it.
        if (taskClass != null) {
            try {
                return (OadTask) taskClass.newInstance();
            } catch (Exception e) {
                AppLog.logError(getTaskName(), "", e);
            }
        }
        return null;
    }

}
