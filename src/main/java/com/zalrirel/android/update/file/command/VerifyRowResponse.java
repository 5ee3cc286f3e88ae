/*
 * Checks a one-byte row verification reply against a value derived from the row the response was
 * built for.
 */
package com.zalrirel.android.update.file.command;

import com.zalrirel.android.ble.task.bootloader.UpdateFileData;

public class VerifyRowResponse extends BaseResponse {

	private final UpdateFileData.FileRecord row;

	private VerifyRowResponse(UpdateFileData.FileRecord row) {
		this.row = row;
	}

	private static int checksum(byte[] data) {
		int sum = 0;

		for (int i = data.length; i > 0; i--) {
			sum += data[i - 1] & 0xFF;
		}

		return sum;
	}

	public static VerifyRowResponse parse(byte[] packet, int checksumType,
			UpdateFileData.FileRecord row) {
		VerifyRowResponse response = new VerifyRowResponse(row);
		if (response.parseFrame(packet, checksumType)) {
			if (response.getStatus() != 0) {
				return null;
			}
		} else {
			return null;
		}
		return response;
	}

	@Override
	boolean parseBody() {
		if (payload.length != 1)
			return false;

		// The expected byte is the low eight bits of the unsigned sum of checksum, id, address low
		// and high bytes, and length low and high bytes. Example: checksum 0x5E, id 1, address
		// 0x1234 and length 4 give 94+1+52+18+4+0 = 169 = 0xA9, which must equal the reply byte.
		byte checksum = (byte)checksum(new byte[] { (byte)row.getChecksum(), (byte)row.getId(),
				(byte)row.getAddress(), (byte)(row.getAddress() >> 8), (byte)row.getLength(),
				(byte)(row.getLength() >> 8) });

		return checksum == payload[0];
	}
}
