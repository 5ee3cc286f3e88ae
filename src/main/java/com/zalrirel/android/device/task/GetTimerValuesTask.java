/*
 * Reads several timers one after another, starting one GetTimerValueTask per listed index. Each
 * result is stored under the timer number that the device reports. The sequence ends after the
 * last index, or immediately if none were added.
 */
package com.zalrirel.android.device.task;

import android.util.SparseArray;

import com.zalrirel.android.ble.oad.task.TaskSequence;
import com.zalrirel.android.ble.characteristic2.TimerCharacteristic;

import java.util.ArrayList;
import java.util.List;

public class GetTimerValuesTask extends TaskSequence {

    private SparseArray<byte[]> values = new SparseArray<>();
    private List<Integer> timers = new ArrayList<>();
    /**
     * Advanced when each sub-task is started, so in onDone it already points past the timer just
     * read.
     */
    private int index;

    @Override
    public void start() {
        if (timers.size() == 0) {
            listener.onDone();
        } else {
            executeSubTask(new GetTimerValueTask(timers.get(index++)), 0);
        }
    }

    @Override
    protected String getTaskName() {
        return "GetTimerValuesTask";
    }

    @Override
    public void onDone() {
        GetTimerValueTask task = (GetTimerValueTask) subTask;
        TimerCharacteristic characteristic = task.getResult();
        // Keyed by the parsed timer number, not by the requested index; a repeated number
        // overwrites the earlier data.
        values.put(characteristic.getTimerValue(), characteristic.getData());
        if (index < (timers.size())) {
            start();
        } else {
            listener.onDone();
        }
    }

    public SparseArray<byte[]> getValues() {
        return values;
    }

    @Override
    public void onProgress(int errorCode) {
        listener.onProgress(errorCode);
    }

    public void addTimers(List<Integer> timerIndices) {
        timers.addAll(timerIndices);
    }
}
