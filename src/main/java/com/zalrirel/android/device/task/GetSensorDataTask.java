/*
 * Requests sensor data for a channel range. The start and end index are written into the sensor
 * characteristic, and only a sensor notification whose start and end channels both equal the
 * requested ones is accepted. Without a range, start finishes at once with no Bluetooth traffic
 * and getResult stays null.
 */
package com.zalrirel.android.device.task;

import com.zalrirel.android.ble.characteristic.Characteristic;
import com.zalrirel.android.ble.characteristic2.CharacteristicService;
import com.zalrirel.android.ble.characteristic2.SensorCharacteristic;
import com.zalrirel.android.util.AppLog;

public class GetSensorDataTask extends CharacteristicTask {

    /**
     * -1 means no range; hasRange and start look only at startIndex.
     */
    private int startIndex = -1, endIndex = -1;

    public GetSensorDataTask() {}

    public void setRange(int startIndex, int endIndex) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public boolean hasRange() {
        return startIndex != -1;
    }

    @Override
    public void start() {
        if (startIndex == -1) {
            listener.onDone();
        } else {
            super.start();
        }
    }

    @Override
    protected boolean matches(Characteristic characteristic) {
        if (characteristic instanceof SensorCharacteristic) {
            SensorCharacteristic result = (SensorCharacteristic) characteristic;
            int responseStartIndex = result.getStartChannel();
            int responseEndIndex = result.getEndChannel();
            // Both bounds must match, so a request for 0..7 ignores a response for 8..15 and keeps
            // waiting for the right one.
            if (responseStartIndex == startIndex && responseEndIndex == endIndex) {
                return true;
            } else {
                AppLog.logDebug("GetSensorDataTask", "expected start index is " + startIndex + ", end index is " + endIndex +
                        ", but received start index is " + responseStartIndex + ", end index is " + responseEndIndex);
            }
        }

        return false;
    }

    @Override
    protected Characteristic createRequest() {
        SensorCharacteristic characteristic = (SensorCharacteristic) host.getCompatibilityProfile()
                .getService(CharacteristicService.SERVICE_UUID)
                .getCharacteristic(SensorCharacteristic.CHARACTERISTIC_UUID);

        // Each index is cast to a byte, so only 0..255 is carried unchanged; 256 would be sent as
        // 0.
        characteristic.setValue(new byte[] { (byte) startIndex, (byte) endIndex });
        return characteristic;
    }

    @Override
    protected String getTaskName() {
        return "GetSensorDataTask";
    }

    @Override
    protected int getErrorCode() {
        return 100217;
    }

    /**
     * null until a matching response has arrived.
     */
    public SensorCharacteristic getResult() {
        return (SensorCharacteristic) result;
    }
}
