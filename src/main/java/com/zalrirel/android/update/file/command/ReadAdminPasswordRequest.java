package com.zalrirel.android.update.file.command;

/**
 * Command 56 with an empty body.
 */
public class ReadAdminPasswordRequest extends BaseRequest {

	private final int sequenceId;

	public ReadAdminPasswordRequest(int sequenceId) {
		this.sequenceId = sequenceId;
	}

	@Override
	public byte[] encode() {
		return buildFrame((byte) 56, null, sequenceId);
	}
}
