/*
 * Base for a task that runs child tasks one after another. executeSubTask initialises each child
 * with this sequence as its listener, so the child's onDone and onProgress reach the subclass,
 * which branches on state to choose the next step. Messages go to the current child, and cancel
 * stops it and resets state to -1, the value meaning no step has started.
 */
package com.zalrirel.android.ble.oad.task;

import android.os.Message;

import com.zalrirel.android.util.AppLog;

public abstract class TaskSequence extends BleTask implements OadTask.OadTaskListener {

    protected OadTask subTask;

    protected int state = -1;

    protected void executeSubTask(OadTask task, int state) {
        AppLog.logDebug(getTaskName(), "executeTask(" + task + ", " + state + ")");
        task.init(host, this, null);
        subTask = task;
        this.state = state;
        subTask.start();
    }

    @Override
    public boolean processMessage(Message msg) {
        return subTask == null ? false : subTask.processMessage(msg);
    }

    @Override
    public void cancel() {
        AppLog.logDebug(getTaskName(), "cancel()");
        if (subTask != null) {
            subTask.cancel();
            subTask = null;
        }
        state = -1;
    }

}
