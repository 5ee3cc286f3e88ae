/*
 * Sends one update-file record as a WriteRowRequest and waits for the reply. getStatus parses the
 * reply with the sequence, and ProgramRowTask treats a null status as failure before it verifies
 * the row.
 */
package com.zalrirel.android.ble.task.bootloader;

import com.zalrirel.android.update.file.command.Encodable;
import com.zalrirel.android.update.file.command.StatusResponse;
import com.zalrirel.android.update.file.command.WriteRowRequest;

class SendRowTask extends BootloaderTask {
    private final UpdateFileData.FileRecord record;

    SendRowTask(UpdateFileData.FileRecord record, int sequence) {
        super(sequence, true);

        this.record = record;
    }

    @Override
    Encodable createCommand() {
        return new WriteRowRequest(record, sequence);
    }

    @Override
    protected String getTaskName() {
        return "SendRowTask";
    }

    @Override
    protected int getErrorCode() {
        return 101207;
    }

    StatusResponse getStatus() {
        return StatusResponse.parse(getResponse(), sequence);
    }
}
