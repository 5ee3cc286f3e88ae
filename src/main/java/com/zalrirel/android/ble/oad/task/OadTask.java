/*
 * One step in an OAD sequence: it is initialized with a host engine, a listener and a next-task
 * class, then started, then fed handler messages until it reports done.
 */
package com.zalrirel.android.ble.oad.task;

import android.os.Message;

import com.zalrirel.android.ble.connection.DeviceEngine;

public interface OadTask {

    void start();

    void init(DeviceEngine host, OadTaskListener listener, Class nextTaskClass);

    boolean processMessage(Message msg);

    OadTask getNextTask();

    void cancel();

    interface OadTaskListener {
        void onDone();

        void onProgress(int progress);
    }
}
