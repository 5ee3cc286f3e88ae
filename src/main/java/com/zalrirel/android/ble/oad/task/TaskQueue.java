/*
 * Runs device tasks one at a time in two phases: first a fixed chain of predefined tasks, then an
 * open queue of tasks added by callers. The chain comes from createPredefinedTasks, a map from a
 * task class to the class that follows it. start runs the first key, and each onDone asks the
 * finished task for its successor until none is left. Only then does finished become true and
 * executeNextTask start taking queued tasks in insertion order. Messages go to the running task
 * first, and the controller listener hears each completion and the end of the chain.
 */
package com.zalrirel.android.ble.oad.task;

import android.os.Message;

import com.zalrirel.android.ble.characteristic.CharacteristicData;
import com.zalrirel.android.ble.connection.DeviceEngine;
import com.zalrirel.android.util.AppLog;
import com.zalrirel.android.util.ValueStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class TaskQueue implements OadTask.OadTaskListener, OadTaskController {

    protected OadTaskController.OadTaskControllerListener listener;

    /**
     * The one running task. While it is non-null, executeNextTask starts nothing new.
     */
    protected OadTask currentTask;

    /**
     * False while the predefined chain runs. Queued tasks wait until it becomes true.
     */
    protected boolean finished;

    /**
     * Insertion order makes the first key the entry point of the chain. A class with no entry, or
     * with a null value, gets no successor, so the chain ends after it.
     */
    protected LinkedHashMap<Class, Class> predefinedTasks = new LinkedHashMap<>();

    protected ArrayList<OadTask> queue = new ArrayList<>();

    protected DeviceEngine host;

    /**
     * The class is instantiated reflectively. If that throws, the error is only logged and no task
     * is started.
     */
    private void executePredefinedClass(Class task) {
        AppLog.logVerbose(getTag(), "executePredefinedTask(" + task + ")");
        Class nextTask = predefinedTasks.get(task);
        try {
            executePredefinedTask((OadTask) task.newInstance(), nextTask);
        } catch (Exception e) {
            AppLog.logError(getTag(), "", e);
        }
    }

    protected void executePredefinedTask(OadTask task) {
        AppLog.logVerbose(getTag(), "executePredefinedTask(" + task + ")");
        // The successor is looked up by the task's runtime class, so a subclass that is not itself
        // a key gets no successor.
        executePredefinedTask(task, predefinedTasks.get(task.getClass()));
    }

    protected void executePredefinedTask(OadTask task, Class nextTask) {
        AppLog.logVerbose(getTag(), "executePredefinedTask(" + task + ", " + nextTask + ")");
        // This queue is passed as the task's listener, so the task's onDone and onProgress calls
        // come back here.
        task.init(host, this, nextTask);
        currentTask = task;
        currentTask.start();
    }

    public TaskQueue(DeviceEngine host) {
        this.host = host;
        // createPredefinedTasks is overridable and runs inside this constructor, so an override
        // must not rely on subclass instance fields, which are not yet assigned at this point.
        predefinedTasks.putAll(createPredefinedTasks());
    }

    @Override
    public void setListener(OadTaskControllerListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean processMessage(Message msg) {
        if (currentTask != null) {
            // If the running task claims the message, routing stops. Otherwise a type 1012 message
            // is handed to the controller listener with its characteristic data, and every other
            // type returns false.
            if (currentTask.processMessage(msg)) {
                return true;
            }
        }
        int what = msg.what;
        switch (what) {
            case 1012:
                ValueStore values = (ValueStore) msg.obj;
                CharacteristicData data = (CharacteristicData)
                        values.get("attachment.gatt.characteristic.data");
                listener.onCharacteristicData(this, data);
                return true;
        }
        return false;
    }

    @Override
    public void addTask(OadTask task) {
        // ReadRssiTask additions skip the debug log line. Every task is appended, and it starts at
        // once only if no task is running and the chain is over.
        if (!(task instanceof ReadRssiTask)) {
            AppLog.logDebug(getTag(), "addTask(" + task + ")");
        }
        queue.add(task);
        executeNextTask();
    }

    protected Map<Class, Class> createPredefinedTasks() {
        return new LinkedHashMap<>();
    }

    /**
     * Removes queued tasks whose runtime class equals the argument's, except the running one. The
     * argument itself is removed too if it is queued and not running.
     */
    protected void removeTasksOfSameType(OadTask task) {
        List<OadTask> tasksOfSameType = new ArrayList<>();
        for (OadTask oadTask : queue) {
            if (oadTask != currentTask && task.getClass().equals(oadTask.getClass())) {
                tasksOfSameType.add(oadTask);
            }
        }
        queue.removeAll(tasksOfSameType);
    }

    @Override
    public boolean isDone() {
        return finished;
    }

    // 用于监听当前的running任务完成状态以及predefined任务的完成状态，这里不知道当前任务的类别
    @Override
    public void onDone() {
        AppLog.logVerbose(getTag(), "onDone()");
        // The listener hears every completion first. Once the chain is over, the finished task was
        // a queued one: it is cleared and the next queued task starts. During the chain, the
        // task's successor runs instead. With no successor, the chain ends, onAllTasksDone and
        // onFinished run, and then any tasks queued meanwhile start.
        listener.onTaskDone(this, currentTask);
        if (finished) {
            currentTask = null;
        } else {
            OadTask nextTask = currentTask.getNextTask();
            if (nextTask == null) {
                currentTask = null;
                finished = true;
                onAllTasksDone();
                listener.onFinished(OadTaskControllerListener.Outcome.DONE);
            } else {
                executePredefinedTask(nextTask);
                return;
            }
        }
        executeNextTask();
    }

    @Override
    public void start() {
        AppLog.logVerbose(getTag(), "start()");
        // With no predefined tasks the queue is ready at once: it reports DONE and starts any task
        // added before start.
        if (predefinedTasks.isEmpty()) {
            finished = true;
            onAllTasksDone();
            listener.onFinished(OadTaskControllerListener.Outcome.DONE);
            executeNextTask();
        } else {
            finished = false;
            // The first key of the insertion-ordered map starts the chain, and its map value
            // becomes its successor.
            executePredefinedClass(predefinedTasks.keySet().iterator().next());
        }
    }

    protected abstract String getTag();

    @Override
    public void reset() {
        // Cancels and drops the running task and every queued one, but leaves finished unchanged,
        // so tasks added afterwards run without repeating the chain.
        AppLog.logVerbose(getTag(), "stop()");
        if (currentTask != null) {
            currentTask.cancel();
            currentTask = null;
        }
        queue.clear();
    }

    /**
     * Hook that runs each time the chain ends, before listener.onFinished is called.
     */
    protected void onAllTasksDone() {}

    // 用于执行后续的任务
    protected void executeNextTask() {
        AppLog.logVerbose(getTag(), "executeNormalTaskIfNeed()");
        // Does nothing during the chain. Afterwards it starts the head of the queue only when no
        // task is running, and queued tasks are initialised with no successor.
        if (finished) {
            AppLog.logVerbose(getTag(), "mPredefinedTasksOver=" + finished);
            if (currentTask == null && queue.size() > 0) {
                currentTask = queue.remove(0);
                currentTask.init(host, this, null);
                if (!(currentTask instanceof ReadRssiTask)) {
                    AppLog.logDebug(getTag(), "execute " + currentTask);
                }
                currentTask.start();
            } else if (currentTask != null) {
                AppLog.logVerbose(getTag(), "there is one running task.");
            } else if (queue.size() == 0) {
                AppLog.logVerbose(getTag(), "there is no tasks in the queue.");
            }
        }
    }

    @Override
    public void removeFirmwareUpdateTasks() {
        AppLog.logVerbose(getTag(), "removeFirmwareUpdateTask()");
        // The iterator's own remove is used so elements can be deleted during the loop without a
        // ConcurrentModificationException.
        Iterator<OadTask> iterator = queue.iterator();
        while (iterator.hasNext()) {
            if (iterator.next() instanceof FirmwareUpdateTask) {
                iterator.remove();
            }
        }
        if (currentTask != null) {
            // Only a running FirmwareUpdateTask is cancelled and cleared, which lets the next
            // queued task start. Any other running task is left alone.
            if (currentTask instanceof FirmwareUpdateTask) {
                currentTask.cancel();
                currentTask = null;
                executeNextTask();
            }
        }
    }
}
