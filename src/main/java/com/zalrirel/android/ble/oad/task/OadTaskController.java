/*
 * Runs added OadTasks and routes handler messages to them. It reports characteristic data,
 * per-task progress and completion, and a final DONE or ERROR outcome to a single listener.
 */
package com.zalrirel.android.ble.oad.task;

import android.os.Message;

import com.zalrirel.android.ble.characteristic.CharacteristicData;

public interface OadTaskController {

    interface OadTaskControllerListener {
        enum Outcome {
            DONE,
            ERROR
        }

        void onFinished(Outcome outcome);

        void onCharacteristicData(OadTaskController controller, CharacteristicData data);

        void onTaskDone(OadTaskController controller, OadTask task);

        void onTaskProgress(OadTaskController controller, OadTask task, int progress);
    }

    void setListener(OadTaskControllerListener listener);

    boolean processMessage(Message msg);

    void addTask(OadTask task);

    boolean isDone();

    void start();

    void reset();

    /**
     * Drops queued firmware updates and cancels a running one.
     */
    void removeFirmwareUpdateTasks();
}
