/*
 * Parses an info reply that exposes name and version text, returning null unless the frame parses
 * with status 0.
 */
package com.zalrirel.android.update.file.command;

public class ReadInfoResponse extends BaseResponse {

	private String name;

	private String version;

	public static ReadInfoResponse parse(byte[] packet, int checksumType) {
		ReadInfoResponse response = new ReadInfoResponse();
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
		// At least five payload bytes are needed. Name comes from readText(payload, 0, 4) and
		// version from readText(payload, 4, 5).
		if (payload.length < 5)
			return false;

		name = readText(payload, 0, 4);
		version = readText(payload, 4, 5);

		return true;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}
}
