/*
 * Reads an update file into one header and an ordered list of data records: the first line goes to
 * FileHeader.parse and every later line to FileRecord.parseRecord, each cutting fixed hex-digit
 * fields. Both parsers use reverseHexPairs to flip the order of two-digit pairs before reading.
 * The row request and response classes then encode or check each record's id, address, length,
 * checksum and data.
 */
package com.zalrirel.android.ble.task.bootloader;

import com.zalrirel.android.util.AndroidUtils;
import com.zalrirel.android.util.AppLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class UpdateFileData {

	private FileHeader header;

	private List<FileRecord> records;

	private UpdateFileData(FileHeader header, List<FileRecord> records) {
		this.header = header;
		this.records = records;
	}

	/**
	 * Malformed lines throw NumberFormatException or StringIndexOutOfBoundsException out of this
	 * method. An empty stream returns a null header and no records. The reader is closed in
	 * finally, and a failure to close is only logged.
	 */
	public static UpdateFileData parse(InputStream input) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(input));
		int lineNumber = 0;
		List<FileRecord> recordList = new ArrayList<FileRecord>();
		FileHeader fileHeader = null;
		try {
			while (true) {
				String line = reader.readLine();
				if (line == null) {
					break;
				}
				lineNumber++;
				if (lineNumber == 1) {
					fileHeader = FileHeader.parse(line);
				} else {
					FileRecord record = FileRecord.parseRecord(line);
					recordList.add(record);
				}
			}
			return new UpdateFileData(fileHeader, recordList);
		} finally {
			try {
				reader.close();
			} catch (Exception ex) {
				AppLog.logWarn("UpdateFileData", ex.getMessage(), ex);
			}
		}
	}

	/**
	 * Reverses the order of two-character pairs, so "112233" becomes "332211". The length must be
	 * even: an odd length reaches substring(-1, 1) and throws. An empty string gives an empty
	 * result.
	 */
	private static String reverseHexPairs(String hex) {
		StringBuilder sb = new StringBuilder();
		int position = hex.length();
		while (position > 0) {
			sb.append(hex.substring(position - 2, position));
			position -= 2;
		}
		return sb.toString();
	}

	FileHeader getHeader() {
		return header;
	}

	List<FileRecord> getRecords() {
		return records;
	}

	public static class FileHeader {

		private final String name;

		private final String type;

		private final int count;

		private FileHeader(String name, String type, int count) {
			this.name = name;
			this.type = type;
			this.count = count;
		}

		/**
		 * Only the first 12 characters after reversal are used, which are the last six pairs of
		 * the line. Example: "112233440705" reverses to "050744332211", giving count 0x05 = 5,
		 * type "07" and name "44332211".
		 */
		private static FileHeader parse(String line) {
			String rawHex = reverseHexPairs(line);

			String appName = extractName(rawHex);
			String fileType = extractType(rawHex);
			int dataRowCount = parseCount(rawHex);

			return new FileHeader(appName, fileType, dataRowCount);
		}

		private static String extractName(String rawHex) {
			return rawHex.substring(4, 12);
		}

		private static String extractType(String rawHex) {
			return rawHex.substring(2, 4);
		}

		private static int parseCount(String rawHex) {
			return Integer.parseInt(rawHex.substring(0, 2), 16);
		}

		String getName() {
			return name;
		}

		String getVersion() {
			return type;
		}

		public int getSequence() {
			return count;
		}
	}

	public static class FileRecord {

		private final int id;

		private final int address;

		private final int length;

		private final int checksum;

		private final byte[] data;

		private FileRecord(int id, int address, int length, int checksum, byte[] data) {
			this.id = id;
			this.address = address;
			this.length = length;
			this.checksum = checksum;
			this.data = data;
		}

		/**
		 * Example ":0134120004AABBCCDD5E": once the marker is dropped, id "01" = 1. The address
		 * digits "3412" are reversed to "1234" and split into lsb 0x34 and msb 0x12. Length "0004"
		 * = 4 is read without reversal, the checksum is the last two digits "5E" = 94, and the
		 * data is the four pairs AABBCCDD starting at index 10.
		 */
		private static FileRecord parseRecord(String line) {
			StringBuilder sb = new StringBuilder(line);
			sb.deleteCharAt(0); // skip the leading record marker

			// id
			int id = Integer.parseInt(sb.substring(0, 2), 16);

			// start address
			String rawAddress = reverseHexPairs(sb.substring(2, 6));
			byte lsb = (byte) Integer.parseInt(rawAddress.substring(2), 16);
			byte msb = (byte) Integer.parseInt(rawAddress.substring(0, 2), 16);
			short address = AndroidUtils.bytesToShort(lsb, msb);

			// data length
			int size = Integer.parseInt(sb.substring(6, 10), 16);

			// checksum
			int checksum = Integer.parseInt(sb.substring(line.length() - 3, line.length() - 1), 16);

			// raw data
			String rawData = sb.substring(10, line.length() - 2);
			// The array size comes from the length field, not from the digits present, so too few
			// digits throw from substring.
			byte[] data = new byte[size];
			int offset = 0;
			for (int i = 0; i < data.length; i++) {
				data[i] = (byte) Integer.parseInt(rawData.substring(offset, offset + 2), 16);
				offset += 2;
			}

			return new FileRecord(id, address, size, checksum, data);
		}

		public int getId() {
			return id;
		}

		public int getAddress() {
			return address;
		}

		public int getLength() {
			return length;
		}

		public int getChecksum() {
			return checksum;
		}

		public byte[] getData() {
			return data;
		}
	}
}
