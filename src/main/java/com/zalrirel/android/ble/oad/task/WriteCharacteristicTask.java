/*
 * Writes one characteristic that a subclass builds, then waits for the reply. start asks
 * createCommand for the characteristic object holding the new value, records the failure code, and
 * has the connector find and write the matching platform characteristic. processMessage matches
 * type 1011 messages by the request's UUID, stores the profile's parsed copy in result and reports
 * done, or reports the code from getErrorCode.
 */
package com.zalrirel.android.ble.oad.task;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Message;

import com.zalrirel.android.ble.characteristic.Characteristic;
import com.zalrirel.android.ble.characteristic.CharacteristicData;
import com.zalrirel.android.util.ValueStore;

public abstract class WriteCharacteristicTask extends BleTask {

    private Characteristic request;

    protected Characteristic result;

    private int failCode;

    @Override
    public void start() {
        // The command is built at start rather than at construction because it needs host, which
        // init assigns. Setters called after start do not change a write already sent.
        request = createCommand();
        failCode = getErrorCode();
        BluetoothGattCharacteristic characteristic = host.getConnector()
                .findCharacteristic(request);
        host.getConnector().writeCharacteristic(characteristic);
    }

    protected abstract Characteristic createCommand();

    protected abstract int getErrorCode();

    @Override
    public boolean processMessage(Message msg) {
        if (msg.what == 1011) {
            ValueStore values = (ValueStore) msg.obj;
            int status = (int) values.get("attachment.gatt.status");
            CharacteristicData data = (CharacteristicData)
                    values.get("attachment.gatt.characteristic.data");
            if (request.getUuid().equals(data.characteristicUuid)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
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
