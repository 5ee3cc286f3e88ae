/*
 * Parses a reply carrying two short bounds, which is returned only when the frame parses with
 * status 0.
 */
package com.zalrirel.android.update.file.command;

import com.zalrirel.android.util.AndroidUtils;

public class ReadRangeResponse extends BaseResponse {

	private short low;

	private short high;

	public static ReadRangeResponse parse(byte[] packet, int checksumType) {
		ReadRangeResponse response = new ReadRangeResponse();
		if (response.parseFrame(packet, checksumType)) {
			if (response.getStatus() != 0) {
				return null;
			}
		} else {
			return null;
		}
		return response;
	}

	public short getLow() {
		return low;
	}

	public short getHigh() {
		return high;
	}

	@Override
	boolean parseBody() {
		if (payload.length != 4) {
			return false;
		}
		// Each bound is built from two payload bytes passed to bytesToShort in reverse index
		// order. The pair is accepted only when high is greater than low, compared as signed
		// values.
		low = AndroidUtils.bytesToShort(payload[1], payload[0]);
		high = AndroidUtils.bytesToShort(payload[3], payload[2]);

		return high > low;
	}
}
