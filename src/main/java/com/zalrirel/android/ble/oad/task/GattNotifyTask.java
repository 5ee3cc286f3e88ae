/*
 * Turns notification or indication on or off for one characteristic, chosen by service and
 * characteristic UUID. start changes local delivery through the connector, puts the matching value
 * on the descriptor named by Characteristic.descriptorUuid, and writes that descriptor.
 * processMessage then waits for a type 1014 message about that descriptor and reports done or the
 * configured failure code. Subclasses supply only the UUIDs, the two flags, the code and a name.
 */
package com.zalrirel.android.ble.oad.task;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Message;

import com.zalrirel.android.ble.characteristic.Characteristic;
import com.zalrirel.android.util.AppLog;
import com.zalrirel.android.util.ValueStore;

import java.util.UUID;

public abstract class GattNotifyTask extends BleTask {

    private UUID serviceUuid;

    private UUID characteristicUuid;

    /**
     * When true, the descriptor gets the indication value instead of a notification value.
     */
    private boolean indicate;

    private boolean enable;

    /**
     * Passed to listener.onProgress when the local setNotification call fails and when the
     * descriptor write reports a status other than GATT_SUCCESS.
     */
    private int failCode;

    public GattNotifyTask(UUID serviceUuid,
                          UUID characteristicUuid,
                          boolean indicate,
                          boolean enable,
                          int failCode) {
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
        this.indicate = indicate;
        this.enable = enable;
        this.failCode = failCode;
    }

    @Override
    public void start() {
        BluetoothGattCharacteristic characteristic = host.getConnector()
                .getService(serviceUuid)
                .getCharacteristic(characteristicUuid);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                Characteristic.descriptorUuid);
        // If the connector refuses the change, the descriptor is never written and no reply
        // message will come, so the failure is reported here and the method returns.
        if (!host.getConnector().setNotification(characteristic, enable)) {
            listener.onProgress(failCode);
            return;
        } else {
            AppLog.logDebug(getTaskName(), "setCharacteristicNotification(true)");
        }

        // Three of the four flag pairs map to a descriptor value. Indicate with enable false has
        // no value and throws a RuntimeException after setNotification has already been called,
        // before any descriptor write.
        if (indicate) {
            if (enable) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            } else {
                throw new RuntimeException();
            }
        } else {
            if (enable) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            }
        }
        // The result of this write arrives later as a message in processMessage, not from this
        // call.
        host.getConnector().writeDescriptor(descriptor);
    }

    @Override
    public boolean processMessage(Message msg) {
        if (msg.what == 1014) {
            ValueStore values = (ValueStore) msg.obj;
            int status = (int) values.get("attachment.gatt.status");
            AppLog.logDebug(getTaskName(), "status=" + status);
            BluetoothGattDescriptor descriptor = (BluetoothGattDescriptor)
                    values.get("attachment.gatt.descriptor");
            // The message is claimed only when both the characteristic UUID and the descriptor
            // UUID match. Anything else returns false so the owner can route it elsewhere, and a
            // match is consumed whether it succeeded or failed.
            if (descriptor.getCharacteristic().getUuid().equals(characteristicUuid)) {
                UUID uuid = descriptor.getUuid();
                if (uuid.equals(Characteristic.descriptorUuid)) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        listener.onDone();
                    } else {
                        listener.onProgress(failCode);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void cancel() {
    }
}
