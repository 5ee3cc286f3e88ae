/*
 * Sends one encoded command to the update characteristic. The task finishes when the write
 * succeeds and, if waitForAck is set, when a change notification from that characteristic has also
 * arrived. The two events may come in either order, and isWritten and isAcknowledged record which
 * have come. Subclasses supply the command and the error code, and they parse the stored response.
 */
package com.zalrirel.android.ble.task.bootloader;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Message;

import com.zalrirel.android.ble.service.update.UpdateCharacteristic;
import com.zalrirel.android.ble.service.update.UpdateService;
import com.zalrirel.android.update.file.command.Encodable;
import com.zalrirel.android.ble.characteristic.Characteristic;
import com.zalrirel.android.ble.characteristic.CharacteristicData;
import com.zalrirel.android.ble.oad.task.BleTask;
import com.zalrirel.android.util.ValueStore;

abstract class BootloaderTask extends BleTask {
    /**
     * Passed to each subclass's request and to its response parser.
     */
    protected final int sequence;
    /**
     * When false, a successful write alone ends the task.
     */
    private final boolean waitForAck;
    private boolean isWritten;
    private boolean isAcknowledged;
    private byte[] response;

    BootloaderTask(int sequence, boolean waitForAck) {
        super();

        this.sequence = sequence;
        this.waitForAck = waitForAck;
    }

    @Override
    public void start() {
        Encodable command = createCommand();
        UpdateCharacteristic updateCharacteristic = (UpdateCharacteristic) host.getCompatibilityProfile()
                .getService(UpdateService.SERVICE_UUID)
                .getCharacteristic(UpdateCharacteristic.CHARACTERISTIC_UUID);

        updateCharacteristic.setValue(command.encode());

        BluetoothGattCharacteristic gattCharacteristic = host.getConnector().findCharacteristic(updateCharacteristic);
        host.getConnector().writeCharacteristic(gattCharacteristic);
    }

    abstract Encodable createCommand();

    @Override
    public void cancel() {
    }

    @Override
    public boolean processMessage(Message msg) {
        switch (msg.what) {
            case 1011: // write result
                // A write result for any other characteristic returns false, so other handlers can
                // take it. A failed status reports the subclass's error code and leaves isWritten
                // false, so a later notification cannot finish the task.
                int status = (Integer) ((ValueStore) msg.obj).get("attachment.gatt.status");
                CharacteristicData characteristicData =
                        (CharacteristicData) ((ValueStore) msg.obj).get("attachment.gatt.characteristic.data");

                if (UpdateCharacteristic.CHARACTERISTIC_UUID.equals(characteristicData.characteristicUuid)) {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        listener.onProgress(getErrorCode());
                    } else {
                        isWritten = true;
                        // Example with waitForAck true: if the notification came first,
                        // isAcknowledged is already true and this write result ends the task.
                        // Otherwise the task waits for the notification.
                        if (!waitForAck || isAcknowledged) {
                            listener.onDone();
                        }
                    }

                    return true;
                }

                return false;
            case 1012: // characteristic changed
                characteristicData =
                        (CharacteristicData) ((ValueStore) msg.obj).get("attachment.gatt.characteristic.data");

                Characteristic characteristic = host.getCompatibilityProfile().createCharacteristic(characteristicData);

                // Only a notification that the profile turns into an UpdateCharacteristic counts.
                // Its raw value becomes the response even if the write result has not arrived yet.
                if (characteristic instanceof UpdateCharacteristic) {
                    response = characteristic.getValue();
                    isAcknowledged = true;
                    if (isWritten) {
                        listener.onDone();
                    }

                    return true;
                }

                return false;
            default:
                return false;
        }
    }

    protected abstract int getErrorCode();

    public byte[] getResponse() {
        return response;
    }
}
