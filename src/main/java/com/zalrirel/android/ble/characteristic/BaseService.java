/*
 * Builds characteristics from a UUID-to-class table that subclasses fill in, and makes this
 * service the owner of each new instance.
 */
package com.zalrirel.android.ble.characteristic;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public abstract class BaseService implements Service2 {

    protected Map<UUID, Class> characteristicClasses = new HashMap<>();

    @Override
    public Characteristic getCharacteristic(UUID uuid) {
        // A UUID missing from the table, or a class without a public no-argument constructor, ends
        // in a RuntimeException that wraps the cause.
        try {
            Class clazz = characteristicClasses.get(uuid);
            Characteristic characteristic= (Characteristic) clazz.newInstance();
            characteristic.setService(this);
            return characteristic;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
