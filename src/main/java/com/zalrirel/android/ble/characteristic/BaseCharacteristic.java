/*
 * Holds a characteristic's raw bytes and owning service. setValue stores the bytes and immediately
 * calls the subclass's parseValue, so typed fields always follow the latest value.
 */
package com.zalrirel.android.ble.characteristic;

public abstract class BaseCharacteristic implements Characteristic {

    protected byte[] value;

    protected Service2 service;

    @Override
    public Service2 getService() {
        return service;
    }

    @Override
    public void setService(Service2 service) {
        this.service = service;
    }

    @Override
    public void setValue(byte[] value) {
        this.value = value;
        parseValue();
    }

    /**
     * Runs after each setValue, and value may be null at that point.
     */
    protected abstract void parseValue();

    @Override
    public byte[] getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "Characteristic(" + "UUID:" + getUuid() + ")";
    }

}
