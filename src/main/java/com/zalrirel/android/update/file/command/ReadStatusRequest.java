package com.zalrirel.android.update.file.command;

/**
 * Command 49 with an empty body.
 */
public class ReadStatusRequest extends BaseRequest {

	private final int sequenceId;

	public ReadStatusRequest(int sequenceId) {
		this.sequenceId = sequenceId;
	}

	@Override
	public byte[] encode() {
		return buildFrame((byte) 49, null, sequenceId);
	}
}
