/*
 * Fetches the values of a channel range over BLE. start writes a request characteristic that
 * encodes the range, and processMessage then watches write results and notifications. Matching
 * notifications collect in chunks, and assembleData rebuilds one ChannelValueCharacteristic from
 * them: from a single notification for up to 16 channels, or from two segments beyond that. The
 * listener's onDone fires only once the write has succeeded and the data is complete, in whichever
 * order the two arrive. setRange must be called before start.
 */
package com.zalrirel.android.device.task;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Message;

import com.zalrirel.android.ble.characteristic.Characteristic;
import com.zalrirel.android.ble.characteristic.CharacteristicData;
import com.zalrirel.android.ble.characteristic2.ChannelValueCharacteristic;
import com.zalrirel.android.ble.characteristic2.CharacteristicService;
import com.zalrirel.android.ble.characteristic2.NotificationCharacteristic;
import com.zalrirel.android.ble.oad.task.BleTask;
import com.zalrirel.android.util.AndroidUtils;
import com.zalrirel.android.util.AppLog;
import com.zalrirel.android.util.ValueStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Get the values of a range of channels.
 */
public class ChannelValueTask extends BleTask {
	private volatile boolean cancelled;

	private List<byte[]> chunks = new ArrayList<byte[]>();
	/**
	 * Set by a successful write; completion needs both this and dataReady.
	 */
	private boolean writeDone;
	private boolean dataReady;
	private Characteristic request;
	private int requestCode;
	private ChannelValueCharacteristic result;
	private int startIndex;
	private int endIndex;

	public ChannelValueTask() {

	}

	@Override
	protected String getTaskName() {
		return "GetChannelValueTask";
	}

	/**
	 * A notification counts only if its first byte is 0x02 and bytes 2 and 3 equal the requested
	 * start and end channels. A different range is logged and ignored.
	 */
	private boolean matchesNotification(CharacteristicData data) {
		if (NotificationCharacteristic.CHARACTERISTIC_UUID
				.equals(data.characteristicUuid)
				&& AndroidUtils.toUnsigned(data.value[0]) == 0x02) {
			int startIndex = AndroidUtils.toUnsigned(data.value[2]);
			int endIndex = AndroidUtils.toUnsigned(data.value[3]);

			if (startIndex == this.startIndex && endIndex == this.endIndex) {
				return true;
			} else {
				AppLog.logWarn("GetChannelValueTask", "wrong index, mStartIndex="
						+ this.startIndex + ", mEndIndex="
						+ this.endIndex);
				return false;
			}
		}

		return false;
	}

	/**
	 * Candidate bytes are laid out as start, end, then values; parsing them confirms they describe
	 * the requested range.
	 */
	private boolean isValidData(byte[] value) {
		ChannelValueCharacteristic c = new ChannelValueCharacteristic(value);
		return c.getStartChannel() == startIndex && c.getEndChannel() == endIndex;
	}

	private Characteristic buildRequest() {
		ChannelValueCharacteristic c = (ChannelValueCharacteristic) host.getCompatibilityProfile().getService(CharacteristicService.SERVICE_UUID)
				.getCharacteristic(ChannelValueCharacteristic.CHARACTERISTIC_UUID);
		c.encodeRange((short) startIndex, (short) endIndex);
		return c;
	}

	private int getRequestCode() {
		return 100202;
	}

	private void assembleData() {
		AppLog.logDebug("GetChannelValueTask", "checkData()");

		// Once a result is assembled, later chunks cannot replace it.
		if (dataReady == true) {
			return;
		}

		// more than 16 channels arrive in two notifications
		int expectedSegments = (this.endIndex - this.startIndex + 1) > 16 ? 2 : 1;

		// Each chunk drops its two leading bytes, leaving start, end and values. The loop has no
		// break, so when several chunks validate, the one added earliest becomes the result.
		if (expectedSegments == 1) {
			for (int i = chunks.size() - 1; i >= 0; --i) {
				byte[] data = Arrays.copyOfRange(chunks.get(i), 2, chunks.get(i).length);
				if (isValidData(data) == true) {
					AppLog.logDebug("GetChannelValueTask", "final data is "
							+ AndroidUtils.bytesToHex(data));
					result = new ChannelValueCharacteristic(data);
					dataReady = true;
				}
			}
		} else if (expectedSegments == 2) {
			if (chunks.size() == expectedSegments) {
				byte[] first = chunks.get(0);
				byte[] second = chunks.get(1);
				// Two segments are joined only when exactly two chunks are present, with byte 1
				// equal to 0 in the first and 1 in the second, and values starting at byte 4. For
				// range 0..19, a 20-byte first chunk gives 16 values and an 8-byte second chunk
				// gives 4. Since 16 + 4 = 20, data becomes 22 bytes: start, end, then the 20
				// values.
				if (first[1] == 0x00 && second[1] == 0x01) {
					int length = endIndex - startIndex + 1;
					// If the payload total differs from the range size, dataReady stays false.
					if (length != first.length - 4 + second.length - 4) {
						return;
					}

					byte[] data = new byte[length + 2];
					data[0] = (byte) startIndex;
					data[1] = (byte) endIndex;
					System.arraycopy(first, 4, data, 2, first.length - 4);
					System.arraycopy(second, 4, data, 2
							+ first.length - 4, second.length - 4);
					AppLog.logDebug("GetChannelValueTask", "final data is "
							+ AndroidUtils.bytesToHex(data));
					if (isValidData(data) == true) {
						result = new ChannelValueCharacteristic(data);
						dataReady = true;
					}
				}
			}
		}
	}

	@Override
	public void start() {
		// The request is kept so the write result can be matched by UUID; the request code is kept
		// to report a failed write.
		request = buildRequest();
		requestCode = getRequestCode();
		BluetoothGattCharacteristic reqChar = host.getConnector().findCharacteristic(request);
		host.getConnector().writeCharacteristic(reqChar);
	}

	public void setRange(int startIndex, int endIndex) {
		this.startIndex = startIndex;
		this.endIndex = endIndex;
	}

	@Override
	public void cancel() {
		cancelled = true;
	}

	@Override
	public boolean processMessage(Message message) {
		switch (message.what) {
			case 1011: {
				// These messages carry the GATT status and data of a write. Only a write to the
				// request's UUID is handled here.
				int status = (Integer) ((ValueStore) message.obj).get("attachment.gatt.status");
				CharacteristicData data = (CharacteristicData) ((ValueStore) message.obj)
						.get("attachment.gatt.characteristic.data");
				if (request.getUuid().equals(data.characteristicUuid)) {
					if (status != BluetoothGatt.GATT_SUCCESS) {
						// A failed write is reported with the request code, and writeDone stays
						// false.
						listener.onProgress(requestCode);
					} else {
						writeDone = true;
						// If the notifications came first, this successful write is what completes
						// the task.
						if (dataReady) {
							listener.onDone();
						}
					}
					return true;
				}
				return false;
			}
			case 1012: {
				CharacteristicData data = (CharacteristicData) ((ValueStore) message.obj)
						.get("attachment.gatt.characteristic.data");
				// Each matching notification is stored and triggers a new assembly attempt.
				// Completion also needs writeDone.
				if (matchesNotification(data) == true) {
					chunks.add(data.value);
					assembleData();
					if (writeDone && dataReady) {
						listener.onDone();
					}
					return true;
				}
				return false;
			}
			default:
				return false;
		}
	}

	/**
	 * Null until assembleData has validated the data.
	 */
	public ChannelValueCharacteristic getResult() {
		return result;
	}
}
