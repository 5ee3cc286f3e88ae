/*
 * Builds a command-50 frame whose one-byte payload is the low eight bits of address, so 0x1234 is
 * sent as 0x34.
 */
package com.zalrirel.android.update.file.command;

public class VerifyPasswordRequest extends BaseRequest {

	private final int address;

	private final int checksumType;

	public VerifyPasswordRequest(int address, int checksumType) {
		this.address = address;
		this.checksumType = checksumType;
	}

	@Override
	public byte[] encode() {
		byte[] addressData = new byte[1];
		addressData[0] = (byte)address;
		return buildFrame((byte) 50, addressData, checksumType);
	}
}
