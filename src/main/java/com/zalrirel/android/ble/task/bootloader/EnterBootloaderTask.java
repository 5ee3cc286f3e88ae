/*
 * Sends a ReadAdminPasswordRequest carrying the file's sequence and waits for the reply. getInfo
 * parses that reply, and FirmwareUpdateTask treats a null result, or a name or version that
 * differs from the file header's, as failure.
 */
package com.zalrirel.android.ble.task.bootloader;

import com.zalrirel.android.update.file.command.Encodable;
import com.zalrirel.android.update.file.command.ReadAdminPasswordRequest;
import com.zalrirel.android.update.file.command.ReadInfoResponse;

class EnterBootloaderTask extends BootloaderTask {
    EnterBootloaderTask(int sequence) {
        super(sequence, true);
    }

    @Override
    Encodable createCommand() {
        return new ReadAdminPasswordRequest(sequence);
    }

    @Override
    protected String getTaskName() {
        return "EnterBootloaderTask";
    }

    @Override
    protected int getErrorCode() {
        return 101202;
    }

    ReadInfoResponse getInfo() {
        return ReadInfoResponse.parse(getResponse(), sequence);
    }
}
