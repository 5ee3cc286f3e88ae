package com.zalrirel.android.ble.task.bootloader;

import com.zalrirel.android.update.file.command.Encodable;
import com.zalrirel.android.ble.app.config.device.task.bootloader.command.ExitBootloaderRequest;

/**
 * Does not wait for a notification; the write confirmation alone finishes the task.
 */
class ExitBootloaderTask extends BootloaderTask {
    ExitBootloaderTask(int sequence) {
        super(sequence, false);
    }

    @Override
    Encodable createCommand() {
        return new ExitBootloaderRequest(sequence);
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
