/*
 * Bootloader task that asks the device to verify one parsed file row. createCommand encodes the
 * row's id and address. getVerifyStatus checks the one-byte reply against a sum computed from that
 * same row and returns null on a mismatch or a nonzero status.
 */
package com.zalrirel.android.ble.task.bootloader;

import com.zalrirel.android.update.file.command.Encodable;
import com.zalrirel.android.update.file.command.VerifyRowRequest;
import com.zalrirel.android.update.file.command.VerifyRowResponse;

class VerifyRowTask extends BootloaderTask {

	private final UpdateFileData.FileRecord row;

	VerifyRowTask(UpdateFileData.FileRecord row, int sequenceId) {
		super(sequenceId, true);
		this.row = row;
	}

	@Override
	protected String getTaskName() {
		return "VerifyRowTask";
	}

	@Override
	protected int getErrorCode() {
		return 101208;
	}

	@Override
	Encodable createCommand() {
		return new VerifyRowRequest(row, sequence);
	}

	VerifyRowResponse getVerifyStatus() {
		return VerifyRowResponse.parse(getResponse(), sequence, row);
	}
}
