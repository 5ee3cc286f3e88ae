/*
 * Task queue that PasswordDevice uses while disconnecting; its predefined table holds only
 * DisconnectTask, with no successor. Messages go only to the running task, and are unhandled when
 * none is running. Any progress report is logged and then treated as completion, so an error does
 * not leave the disconnect waiting.
 */
package com.zalrirel.android.ble.task.password;

import android.os.Message;

import com.zalrirel.android.ble.connection.DeviceEngine;
import com.zalrirel.android.ble.oad.task.DisconnectTask;
import com.zalrirel.android.ble.oad.task.TaskQueue;
import com.zalrirel.android.util.AppLog;

import java.util.LinkedHashMap;
import java.util.Map;

public class DisconnectTaskHandler extends TaskQueue {


    public DisconnectTaskHandler(DeviceEngine host) {
        super(host);
    }

    @Override
    protected Map<Class, Class> createPredefinedTasks() {
        final Map<Class, Class> map = new LinkedHashMap<Class, Class>();
        map.put(DisconnectTask.class, null);
        return map;
    }

    @Override
    protected String getTag() {
        return "DisconnectTaskHandler";
    }

    @Override
    public boolean processMessage(Message msg) {
        return currentTask != null && currentTask.processMessage(msg);
    }

    @Override
    public void onProgress(int event) {
        AppLog.logDebug("DisconnectTaskHandler", "onError(" + event + ")");
        onDone();
    }
}
