/*
 * Bootloader task that sends a ReadStatusRequest built from its sequence value and reads the reply
 * as a ConfirmResponse. getVerifyStatus returns null unless the reply parses with status 0 and
 * body 0x01.
 */
package com.zalrirel.android.ble.task.bootloader;

import com.zalrirel.android.update.file.command.ConfirmResponse;
import com.zalrirel.android.update.file.command.Encodable;
import com.zalrirel.android.update.file.command.ReadStatusRequest;

class VerifyFlashTask extends BootloaderTask {

	VerifyFlashTask(int sequenceId) {
		super(sequenceId, true);
	}

	@Override
	protected String getTaskName() {
		return "VerifyFlashTask";
	}

	@Override
	protected int getErrorCode() {
		return 101209;
	}

	@Override
	Encodable createCommand() {
		return new ReadStatusRequest(sequence);
	}

	ConfirmResponse getVerifyStatus() {
		return ConfirmResponse.parse(getResponse(), sequence);
	}
}
