/*
 * Fetches one preset's value over BLE. start writes a PresetValueCharacteristic that encodes the
 * preset index, and processMessage collects notifications for that preset until assembleData can
 * build the result. Values of up to 17 bytes arrive in one notification; longer ones arrive in two
 * segments joined in order. onDone is reported once the write has succeeded and the data is
 * complete, in either order. setRange supplies the index and expected length before start, and
 * cancel stops all later message handling.
 */
package com.zalrirel.android.device.task;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Message;

import com.zalrirel.android.ble.characteristic.Characteristic;
import com.zalrirel.android.ble.characteristic.CharacteristicData;
import com.zalrirel.android.ble.characteristic2.CharacteristicService;
import com.zalrirel.android.ble.characteristic2.NotificationCharacteristic;
import com.zalrirel.android.ble.characteristic2.PresetValueCharacteristic;
import com.zalrirel.android.ble.oad.task.BleTask;
import com.zalrirel.android.util.AndroidUtils;
import com.zalrirel.android.util.AppLog;
import com.zalrirel.android.util.ValueStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Get the value of a preset.
 */
public class PresetValueTask extends BleTask {
    private volatile boolean cancelled;

    private List<byte[]> chunks = new ArrayList<byte[]>();
    private boolean writeDone;
    private boolean dataReady;
    private Characteristic request;
    private int requestCode;
    private PresetValueCharacteristic result;
    private int presetIndex;
    /**
     * Expected count of value bytes. It picks one or two segments and must equal the combined
     * payload of two segments.
     */
    private int length;

    public PresetValueTask() {

    }

    @Override
    protected String getTaskName() {
        return "GetPresetValueTask";
    }

    private boolean matchesNotification(CharacteristicData data) {
        // A notification counts only if its first byte is 0x05 and byte 2 is the requested preset
        // index. Byte 1 is the segment number that assembleData checks.
        return NotificationCharacteristic.CHARACTERISTIC_UUID
                .equals(data.characteristicUuid)
                && AndroidUtils.toUnsigned(data.value[0]) == 0x05
                && AndroidUtils.toUnsigned(data.value[2]) == presetIndex;
    }

    /**
     * Candidate data begins with the preset id, so parsing it and comparing the id ties it to this
     * preset.
     */
    private boolean isValidData(byte[] value) {
        PresetValueCharacteristic c = new PresetValueCharacteristic(value);
        return c.getPresetId() == presetIndex;
    }

    private Characteristic buildRequest() {
        PresetValueCharacteristic c = (PresetValueCharacteristic) host.getCompatibilityProfile().getService(CharacteristicService.SERVICE_UUID)
                .getCharacteristic(PresetValueCharacteristic.CHARACTERISTIC_UUID);
        c.encodePresetId(presetIndex);
        return c;
    }

    private int getRequestCode() {
        return 100205;
    }

    private void assembleData() {
        AppLog.logDebug("GetPresetValueTask", "checkData()");

        if (dataReady == true) {
            return;
        }

        // values longer than 17 bytes arrive in two notifications
        int expectedSegments = this.length > 17 ? 2 : 1;

        // Each chunk loses its two leading bytes, leaving preset id and values. With no break, the
        // earliest validating chunk ends up as the result.
        if (expectedSegments == 1) {
            for (int i = chunks.size() - 1; i >= 0; --i) {
                byte[] data = Arrays.copyOfRange(chunks.get(i), 2, chunks.get(i).length);
                if (isValidData(data) == true) {
                    AppLog.logDebug("GetPresetValueTask", "final data is "
                            + AndroidUtils.bytesToHex(data));
                    result = new PresetValueCharacteristic(data);
                    dataReady = true;
                }
            }
        } else if (expectedSegments == 2) {
            // For length 20, a 20-byte first chunk gives 17 values from byte 3 and a 6-byte second
            // chunk gives 3. Since 17 + 3 = 20, data becomes 21 bytes: the preset index, then the
            // 20 values. The segment bytes must read 0 then 1, in arrival order.
            if (chunks.size() == expectedSegments) {
                byte[] first = chunks.get(0);
                byte[] second = chunks.get(1);
                if (first[1] == 0x00 && second[1] == 0x01) {
                    // If the total differs from the expected length, no result is built and
                    // dataReady stays false.
                    if (this.length != first.length - 3 + second.length - 3) {
                        return;
                    }

                    byte[] data = new byte[this.length + 1];
                    data[0] = (byte) presetIndex;
                    System.arraycopy(first, 3, data, 1, first.length - 3);
                    System.arraycopy(second, 3, data, 1
                            + first.length - 3, second.length - 3);
                    AppLog.logDebug("GetPresetValueTask", "final data is "
                            + AndroidUtils.bytesToHex(data));
                    if (isValidData(data) == true) {
                        result = new PresetValueCharacteristic(data);
                        dataReady = true;
                    }
                }
            }
        }
    }

    @Override
    public void start() {
        request = buildRequest();
        requestCode = getRequestCode();
        // The request is kept so its UUID can identify the matching write result.
        BluetoothGattCharacteristic reqChar = host.getConnector().findCharacteristic(request);
        host.getConnector().writeCharacteristic(reqChar);
    }

    public void setRange(int presetIndex, int length) {
        this.presetIndex = presetIndex;
        this.length = length;
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean processMessage(Message message) {
        boolean ret = false;
        // once cancelled, later answers neither assemble data nor report done
        if (cancelled) {
            return ret;
        }
        switch (message.what) {
            case 1011:
                int status = (Integer) ((ValueStore) message.obj).get("attachment.gatt.status");
                CharacteristicData data = (CharacteristicData) ((ValueStore) message.obj)
                        .get("attachment.gatt.characteristic.data");
                // Only a write to the request's UUID is handled. Other write results fall through
                // to the default return.
                if (request.getUuid().equals(data.characteristicUuid)) {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        // A failed write is reported with this task's request code, and writeDone
                        // stays false.
                        listener.onProgress(requestCode);
                    } else {
                        writeDone = true;
                        // If the data was assembled before the write result arrived, this
                        // completes the task.
                        if (dataReady) {
                            listener.onDone();
                        }
                    }
                    return true;
                }
                break;
            case 1012:
                CharacteristicData c = (CharacteristicData) ((ValueStore) message.obj)
                        .get("attachment.gatt.characteristic.data");
                // Each matching notification is stored and assembly retried. onDone also needs
                // writeDone.
                if (matchesNotification(c) == true) {
                    chunks.add(c.value);
                    assembleData();
                    if (writeDone && dataReady) {
                        listener.onDone();
                    }
                }
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Null until assembleData has validated the data.
     */
    public PresetValueCharacteristic getResult() {
        return result;
    }
}
