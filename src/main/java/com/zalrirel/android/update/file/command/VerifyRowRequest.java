/*
 * Builds a command-58 frame that names one file row with a three-byte payload: row id, then
 * address low byte and high byte. For example, id 1 at address 0x1234 is sent as 01 34 12.
 */
package com.zalrirel.android.update.file.command;

import com.zalrirel.android.ble.task.bootloader.UpdateFileData;

public class VerifyRowRequest extends BaseRequest {

	private final int checksumType;

	private final UpdateFileData.FileRecord row;

	public VerifyRowRequest(UpdateFileData.FileRecord row, int checksumType) {
		this.row = row;
		this.checksumType = checksumType;
	}

	@Override
	public byte[] encode() {
		byte[] addressData = new byte[3];

		addressData[0] = (byte)row.getId();
		addressData[1] = (byte)row.getAddress();
		addressData[2] = (byte)(row.getAddress() >> 8);

		return buildFrame((byte) 58, addressData, checksumType);
	}
}
