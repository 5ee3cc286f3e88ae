/*
 * Builds a request frame with command byte 59, no payload and the given checksum type.
 */
package com.zalrirel.android.update.file.command;

public class ReadSuperPasswordRequest extends BaseRequest {

	private final int checksumType;

	public ReadSuperPasswordRequest(int checksumType) {
		this.checksumType = checksumType;
	}

	@Override
	public byte[] encode() {
		return buildFrame((byte) 59, null, checksumType);
	}
}
