/*
 * Programs one record in two steps, SendRowTask and then VerifyRowTask. It finishes only when both
 * replies parse to non-null values. rowIndex is carried for FirmwareUpdateTask, which reads it to
 * pick the next row and compute progress.
 */
package com.zalrirel.android.ble.task.bootloader;

import com.zalrirel.android.ble.oad.task.TaskSequence;

class ProgramRowTask extends TaskSequence {
    private final int sequence;
    private final int rowIndex;
    private final UpdateFileData.FileRecord record;

    ProgramRowTask(int rowIndex, UpdateFileData.FileRecord record, int sequence) {
        super();

        this.sequence = sequence;
        this.rowIndex = rowIndex;
        this.record = record;
    }

    @Override
    public void start() {
        executeSubTask(new SendRowTask(record, sequence), 0);
    }

    @Override
    public void onProgress(int error) {
        listener.onProgress(101206);
    }

    @Override
    protected String getTaskName() {
        return "ProgramRowTask";
    }

    @Override
    public void onDone() {
        switch (state) {
            case 0:
                if (((SendRowTask) subTask).getStatus() == null) {
                    onProgress(101206);
                } else {
                    executeSubTask(new VerifyRowTask(record, sequence), 1);
                }

                return;
            case 1:
                if (((VerifyRowTask) subTask).getVerifyStatus() == null) {
                    onProgress(101206);
                } else {
                    listener.onDone();
                }

                return;
        }
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
