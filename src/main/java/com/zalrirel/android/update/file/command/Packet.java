package com.zalrirel.android.update.file.command;

/**
 * One frame of the bootloader host protocol: SOP 0x01, command (request) or status (response),
 * data length (2 bytes, little-endian), data, checksum (2 bytes, little-endian), EOP 0x17. The
 * checksum covers every byte from SOP through the data. Checksum type 0 is the two's complement of
 * their 16-bit sum, type 1 is CRC-16 (CCITT, as X.25: reflected 0x1021, init 0xFFFF, inverted).
 */
class Packet {

	private static final byte START_OF_PACKET = 0x01;

	private static final byte END_OF_PACKET = 0x17;

	private int status;

	protected byte[] payload;

	/**
	 * Covers the first length bytes of frame. Any type other than 1 falls through to the 16-bit
	 * sum.
	 */
	private static int checksum(byte[] frame, int length, int checksumType) {
		if (checksumType == 1) {
			int crc = 0xFFFF;
			for (int i = 0; i < length; i++) {
				crc ^= frame[i] & 0xFF;
				for (int bit = 0; bit < 8; bit++) {
					// 0x8408 is 0x1021 with its bits reversed, so shifting right handles each byte
					// least-significant bit first.
					crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
				}
			}
			return ~crc & 0xFFFF;
		}
		int sum = 0;
		for (int i = 0; i < length; i++) {
			sum += frame[i] & 0xFF;
		}
		// 1 + ~sum equals -sum. Example: bytes 01 38 00 00 sum to 0x39, giving 0xFFC7, which is
		// sent as C7 FF.
		return (1 + ~sum) & 0xFFFF;
	}

	/**
	 * Frames a command; data may be null for a command without a body.
	 */
	byte[] buildFrame(byte command, byte[] data, int checksumType) {
		int length = data == null ? 0 : data.length;
		// The 7 extra bytes are SOP, command, two length bytes, two checksum bytes and EOP.
		byte[] frame = new byte[length + 7];
		frame[0] = START_OF_PACKET;
		frame[1] = command;
		// Only the low 16 bits of the length are written, low byte first.
		frame[2] = (byte)length;
		frame[3] = (byte)(length >> 8);
		if (data != null) {
			System.arraycopy(data, 0, frame, 4, length);
		}
		// The checksum runs from SOP through the data, so it leaves out its own two bytes and EOP.
		int checksum = checksum(frame, length + 4, checksumType);
		frame[length + 4] = (byte)checksum;
		frame[length + 5] = (byte)(checksum >> 8);
		frame[length + 6] = END_OF_PACKET;
		return frame;
	}

	/**
	 * Checks the framing and the checksum, keeps the status and the data as payload, then lets the
	 * subclass read the payload.
	 */
	boolean parseFrame(byte[] frame, int checksumType) {
		if (frame == null || frame.length < 7 || frame[0] != START_OF_PACKET
				|| frame[frame.length - 1] != END_OF_PACKET) {
			return false;
		}
		// The bytes are masked to read unsigned, so a length byte of 0x80 or more does not
		// sign-extend.
		int length = (frame[2] & 0xFF) | ((frame[3] & 0xFF) << 8);
		// Checking the size against the declared length first keeps the checksum and payload reads
		// inside frame.
		if (frame.length != length + 7) {
			return false;
		}
		int checksum = (frame[length + 4] & 0xFF) | ((frame[length + 5] & 0xFF) << 8);
		if (checksum != checksum(frame, length + 4, checksumType)) {
			return false;
		}
		// In a response, the command position carries the status.
		status = frame[1] & 0xFF;
		payload = new byte[length];
		System.arraycopy(frame, 4, payload, 0, length);
		// The subclass decides the final result. A frame that fails here has still set status and
		// payload.
		return parseBody();
	}

	/**
	 * The default accepts any body. Subclasses override this to read fields from payload.
	 */
	boolean parseBody() {
		return true;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * Upper-case hex of bytes from (inclusive) to to (exclusive), in the order received.
	 */
	static String readText(byte[] data, int from, int to) {
		StringBuilder sb = new StringBuilder();
		// from and to must lie within data. from >= to gives "". Example: {0x0A, 0xFF} gives
		// "0AFF".
		for (int i = from; i < to; i++) {
			sb.append(String.format("%02X", data[i] & 0xFF));
		}
		return sb.toString();
	}
}
