/*
 * start gets the request from the subclass, caches its error code and writes the request through
 * the host's connector. processMessage then watches write-completion messages (1011) and
 * notification messages (1012). Each message sets its own flag, and onDone fires only when the
 * second of the two arrives, whichever order they come in. A failed write instead reports the
 * cached code through onProgress. Subclasses can override matches to accept only a notification
 * payload that fits their request.
 */
package com.zalrirel.android.device.task;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Message;

import com.zalrirel.android.ble.characteristic.Characteristic;
import com.zalrirel.android.ble.characteristic.CharacteristicData;
import com.zalrirel.android.ble.oad.task.BleTask;
import com.zalrirel.android.ble.characteristic2.NotificationCharacteristic;
import com.zalrirel.android.util.ValueStore;

/**
 * Writes a request characteristic and finishes once both the write has been
 * acknowledged and the matching notification has arrived.
 */
public abstract class CharacteristicTask extends BleTask {

    /**
     * Payload of the accepted notification; subclasses cast it in their getResult.
     */
    protected Characteristic result;

    /**
     * Set in start and read by processMessage, so messages must not reach this task before start
     * has run.
     */
    private Characteristic expected;
    private boolean responseReceived;
    private boolean writeSucceeded;
    private int failCode;

    @Override
    public void cancel() {
    }

    protected boolean matches(Characteristic characteristic) {
        return characteristic.getUuid().equals(expected.getUuid());
    }

    @Override
    public void start() {
        expected = createRequest();
        failCode = getErrorCode();

        BluetoothGattCharacteristic gattCharacteristic = host.getConnector().findCharacteristic(expected);
        host.getConnector().writeCharacteristic(gattCharacteristic);
    }

    protected abstract Characteristic createRequest();

    protected abstract int getErrorCode();

    @Override
    public boolean processMessage(Message msg) {
        switch (msg.what) {
            // characteristic write finished
            case 1011: {
                // Both values come from the ValueStore attached to the message. A completion for
                // another characteristic UUID breaks out and returns false, leaving the message
                // unconsumed.
                int status = (Integer) ((ValueStore) msg.obj).get("attachment.gatt.status");
                CharacteristicData data = (CharacteristicData) ((ValueStore) msg.obj).get("attachment.gatt.characteristic.data");
                if (expected.getUuid().equals(data.characteristicUuid)) {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        listener.onProgress(failCode);
                    } else {
                        writeSucceeded = true;
                        // If the notification already arrived, this acknowledgement completes the
                        // task.
                        if (responseReceived)
                            listener.onDone();
                    }

                    return true;
                }
                break;
            }
            // characteristic changed (notification)
            case 1012: {
                CharacteristicData data = (CharacteristicData) ((ValueStore) msg.obj).get("attachment.gatt.characteristic.data");
                // Only notifications wrapped in a NotificationCharacteristic are examined, and the
                // wrapped payload is what gets matched and kept.
                Characteristic characteristic = host.getCompatibilityProfile().createCharacteristic(data);
                if (characteristic instanceof NotificationCharacteristic) {
                    Characteristic payload = ((NotificationCharacteristic) characteristic).getPayload();
                    if (matches(payload)) {
                        result = payload;
                        responseReceived = true;
                        if (writeSucceeded)
                            listener.onDone();

                        return true;
                    }
                }
                break;
            }
        }

        // false means this task did not consume the message.
        return false;
    }
}
