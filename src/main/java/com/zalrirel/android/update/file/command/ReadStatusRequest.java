/*
 * Builds a request frame with command byte 49, no payload and the given checksum type.
 */
package com.zalrirel.android.update.file.command;

public class ReadStatusRequest extends BaseRequest {

	private final int checksumType;

	public ReadStatusRequest(int checksumType) {
		this.checksumType = checksumType;
	}

	@Override
	public byte[] encode() {
		return buildFrame((byte) 49, null, checksumType);
	}
}
