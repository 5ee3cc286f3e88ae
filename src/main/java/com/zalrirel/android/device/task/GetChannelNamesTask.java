package com.zalrirel.android.device.task;

import android.util.SparseArray;

import com.zalrirel.android.ble.oad.task.TaskSequence;

import java.util.ArrayList;
import java.util.List;

/**
 * Returns the channel and its names as an array. Refer to the passed in channels to look up corresponding names.
 */
public class GetChannelNamesTask extends TaskSequence {
    private List<Integer> channelIndices = new ArrayList<>();
    private SparseArray<String> channelNames = new SparseArray<>();
    private int position;

    public GetChannelNamesTask() {
    }

    @Override
    public void start() {
        // An empty list finishes at once without any subtask, leaving the name map empty.
        if(channelIndices.size() == 0) {
            listener.onDone();
        } else {
            // The position advances before the subtask runs, so onDone compares it against the
            // size to decide whether more remain.
            int firstPos = channelIndices.get(position++);
            executeSubTask(new GetChannelNameTask(firstPos), 0);
        }
    }

    @Override
    public void onProgress(int progress) {
        listener.onProgress(progress);
    }

    public void addChannelIndices(List<Integer> indices){
        channelIndices.addAll(indices);
    }

    @Override
    protected String getTaskName() {
        return "GetChannelNamesTask";
    }

    @Override
    public void onDone() {
        // store the value
        channelNames.put(((GetChannelNameTask) subTask).getResponse().getChannel(),
                ((GetChannelNameTask) subTask).getResponse().getName());

        // either query the next position or end this
        if(position < channelIndices.size()) {
            start();
        } else {
            listener.onDone();
        }
    }

    /**
     * @return the array of channel names corresponding to the channel indices passed into this class.
     */
    public SparseArray<String> getChannelNames(){
        return channelNames;
    }
}
