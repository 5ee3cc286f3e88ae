/*
 * Reads one characteristic, chosen by service and characteristic UUID, and turns the reply into a
 * typed Characteristic. start issues the read through the connector. processMessage picks out the
 * type 1010 message whose data carries the same characteristic UUID, keeps the parsed value in
 * result for subclass getters, then calls onDone, or reports failCode when the status is not
 * GATT_SUCCESS.
 */
package com.zalrirel.android.ble.oad.task;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Message;

import com.zalrirel.android.ble.characteristic.Characteristic;
import com.zalrirel.android.ble.characteristic.CharacteristicData;
import com.zalrirel.android.util.ValueStore;

import java.util.UUID;

public abstract class ReadCharacteristicTask extends BleTask {

    private UUID serviceUuid;

    private UUID characteristicUuid;

    private int failCode;

    /**
     * Null until a read succeeds. Subclasses cast it to their concrete characteristic type.
     */
    protected Characteristic result;

    public ReadCharacteristicTask(UUID serviceUuid,
                                  UUID characteristicUuid,
                                  int failCode) {
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
        this.failCode = failCode;
    }

    @Override
    public void start() {
        BluetoothGattCharacteristic characteristic = host.getConnector()
                .getService(serviceUuid)
                .getCharacteristic(characteristicUuid);
        host.getConnector().readCharacteristic(characteristic);
    }

    @Override
    public boolean processMessage(Message msg) {
        if (msg.what == 1010) {
            ValueStore values = (ValueStore) msg.obj;
            int status = (int) values.get("attachment.gatt.status");
            CharacteristicData data = (CharacteristicData)
                    values.get("attachment.gatt.characteristic.data");
            // Replies for other characteristics return false and stay available to other handlers.
            if (characteristicUuid.equals(data.characteristicUuid)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // result is assigned before onDone so the listener can read it from inside
                    // that callback.
                    result = host.getCompatibilityProfile().createCharacteristic(data);
                    listener.onDone();
                } else {
                    listener.onProgress(failCode);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void cancel() {
    }
}
