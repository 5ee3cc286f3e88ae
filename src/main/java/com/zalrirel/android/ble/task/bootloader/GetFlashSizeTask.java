/*
 * Sends a VerifyPasswordRequest built from an address and the sequence, waits for the reply and
 * parses it into a ReadRangeResponse. FirmwareUpdateTask passes the first record's id as the
 * address and compares the range with the record addresses.
 */
package com.zalrirel.android.ble.task.bootloader;

import com.zalrirel.android.update.file.command.Encodable;
import com.zalrirel.android.update.file.command.VerifyPasswordRequest;
import com.zalrirel.android.update.file.command.ReadRangeResponse;

class GetFlashSizeTask extends BootloaderTask {
    private final int address;

    GetFlashSizeTask(int address, int sequence) {
        super(sequence, true);
        this.address = address;
    }

    @Override
    Encodable createCommand() {
        return new VerifyPasswordRequest(address, sequence);
    }

    @Override
    protected String getTaskName() {
        return "GetFlashSizeTask";
    }

    @Override
    protected int getErrorCode() {
        return 101205;
    }

    ReadRangeResponse getRange() {
        return ReadRangeResponse.parse(getResponse(), sequence);
    }
}
