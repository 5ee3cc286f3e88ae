/*
 * Queue whose predefined tasks form a fixed transition table for connecting to and unlocking a
 * device. Subclasses append their own steps through createBaseTransitions. Each key maps a task
 * class to the class that follows it. Progress events fall into three groups: ignored, error-only,
 * and error with a device error and disconnect.
 */
package com.zalrirel.android.ble.task.password;

import com.zalrirel.android.ble.connection.DeviceEngine;
import com.zalrirel.android.ble.oad.task.ConnectTask;
import com.zalrirel.android.ble.oad.task.DiscoverTask2;
import com.zalrirel.android.ble.oad.task.OadTaskController;
import com.zalrirel.android.ble.oad.task.RemoveBondTask;
import com.zalrirel.android.ble.oad.task.TaskQueue;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class TaskSequence extends TaskQueue {

    public TaskSequence(DeviceEngine host) {
        super(host);
    }

    @Override
    protected Map createPredefinedTasks() {
        return buildTransitions();
    }

    /**
     * Example: if a subclass returns {A→B}, the table ends ReadNameTask→A, A→B; with an empty map,
     * ReadNameTask maps to null. LinkedHashMap keeps insertion order, so RemoveBondTask is the
     * first entry.
     */
    protected LinkedHashMap<Class, Class> buildTransitions() {
        LinkedHashMap<Class, Class> subTransitions = createBaseTransitions();
        Class subStartTaskClass = null;
        if (!subTransitions.isEmpty()) {
            subStartTaskClass = (Class) subTransitions.keySet().iterator().next();
        }

        LinkedHashMap<Class, Class> transitions = new LinkedHashMap<Class, Class>();
        transitions.put(RemoveBondTask.class, ConnectTask.class);
        transitions.put(ConnectTask.class, DiscoverTask2.class);
        transitions.put(DiscoverTask2.class, CheckFeatureStateTask.class);
        transitions.put(CheckFeatureStateTask.class, SetSecurityLevelIfNeedTask.class);
        // No entry has CreateBondTask2, CreatePasswordTask or VerifyPasswordTask as its successor;
        // those are the classes CheckFeatureStateTask and CheckPasswordTask put in taskClass.
        transitions.put(CreateBondTask2.class, CheckPasswordTask.class);
        transitions.put(CreatePasswordTask.class, SetSecurityLevelIfNeedTask.class);
        transitions.put(VerifyPasswordTask.class, SetSecurityLevelIfNeedTask.class);
        transitions.put(SetSecurityLevelIfNeedTask.class, ReadNameTask.class);
        transitions.put(ReadNameTask.class, subStartTaskClass);
        transitions.putAll(subTransitions);
        return transitions;
    }

    protected LinkedHashMap<Class, Class> createBaseTransitions() {
        return new LinkedHashMap<Class, Class>();
    }

    @Override
    public void onProgress(int event) {
        listener.onTaskProgress(this, currentTask, event);
        // 100106, 100108 and 100109 are only reported. 100003, 100015, 100123 and 100107 end the
        // run with ERROR. Any other code first raises device error 20000 with disconnect and then
        // ends with ERROR.
        switch (event) {
            case 100106:
            case 100108:
            case 100109:
                break;
            case 100003:
            case 100015:
            case 100123:
            case 100107:
                listener.onFinished(OadTaskController.OadTaskControllerListener.Outcome.ERROR);
                break;
            default:
                host.notifyError(20000, true);
                listener.onFinished(OadTaskController.OadTaskControllerListener.Outcome.ERROR);
                break;
        }
    }
}
