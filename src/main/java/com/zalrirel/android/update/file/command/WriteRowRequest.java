/*
 * Builds a command-57 frame that carries one file row: id, address low byte, address high byte,
 * then the row's data bytes.
 */
package com.zalrirel.android.update.file.command;

import com.zalrirel.android.ble.task.bootloader.UpdateFileData;

public class WriteRowRequest extends BaseRequest {

	private final int checksumType;

	private final UpdateFileData.FileRecord row;

	public WriteRowRequest(UpdateFileData.FileRecord row, int checksumType) {
		this.row = row;
		this.checksumType = checksumType;
	}

	@Override
	public byte[] encode() {
		// The payload is length plus three bytes, so a four-byte row gives seven. getData must
		// hold at least getLength bytes, or arraycopy throws.
		byte[] addressData = new byte[row.getLength() + 3];

		addressData[0] = (byte)row.getId();
		addressData[1] = (byte)row.getAddress();
		addressData[2] = (byte)(row.getAddress() >> 8);
		System.arraycopy(row.getData(), 0, addressData, 3, row.getLength());

		return buildFrame((byte) 57, addressData, checksumType);
	}
}
