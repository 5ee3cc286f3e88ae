package com.zalrirel.android.update.file.command;

/**
 * Command 59 with an empty body.
 */
public class ReadSuperPasswordRequest extends BaseRequest {

	private final int sequenceId;

	public ReadSuperPasswordRequest(int sequenceId) {
		this.sequenceId = sequenceId;
	}

	@Override
	public byte[] encode() {
		return buildFrame((byte) 59, null, sequenceId);
	}
}
