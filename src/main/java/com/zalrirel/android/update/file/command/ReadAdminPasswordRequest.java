/*
 * Builds a request frame with command byte 56, no payload and the given checksum type.
 */
package com.zalrirel.android.update.file.command;

public class ReadAdminPasswordRequest extends BaseRequest {

	private final int checksumType;

	public ReadAdminPasswordRequest(int checksumType) {
		this.checksumType = checksumType;
	}

	@Override
	public byte[] encode() {
		return buildFrame((byte) 56, null, checksumType);
	}
}
