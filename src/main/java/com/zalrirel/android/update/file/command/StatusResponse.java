/*
 * Generic reply that adds no fields. parse returns it only when the frame parses and getStatus is
 * 0, and otherwise returns null.
 */
package com.zalrirel.android.update.file.command;

public class StatusResponse extends BaseResponse {

	public static StatusResponse parse(byte[] packet, int checksumType) {
		StatusResponse response = new StatusResponse();
		if (response.parseFrame(packet, checksumType)) {
			if (response.getStatus() != 0) {
				return null;
			}
		} else {
			return null;
		}
		return response;
	}
}
