/*
 * Sends a ReadSuperPasswordRequest as the last update step. It does not wait for a reply, so the
 * task ends as soon as the write succeeds and no response is parsed.
 */
package com.zalrirel.android.ble.task.bootloader;

import com.zalrirel.android.update.file.command.Encodable;
import com.zalrirel.android.update.file.command.ReadSuperPasswordRequest;

class ExitBootloaderTask extends BootloaderTask {
    ExitBootloaderTask(int sequence) {
        super(sequence, false);
    }

    @Override
    Encodable createCommand() {
        return new ReadSuperPasswordRequest(sequence);
    }

    @Override
    protected String getTaskName() {
        return "ExitBootloaderTask";
    }

    @Override
    protected int getErrorCode() {
        return 101210;
    }
}
