/*
 * Parses a confirmation reply and returns null unless parseFrame succeeds and getStatus is 0.
 */
package com.zalrirel.android.update.file.command;

public class ConfirmResponse extends BaseResponse {

	public static ConfirmResponse parse(byte[] packet, int checksumType) {
		ConfirmResponse response = new ConfirmResponse();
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
		// The body must be exactly one byte equal to 0x01.
		if (payload.length != 1)
			return false;

		return payload[0] == 0x01;
	}
}
