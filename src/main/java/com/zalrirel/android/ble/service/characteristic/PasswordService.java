package com.zalrirel.android.ble.service.characteristic;

import com.zalrirel.android.ble.characteristic.BaseService;
import com.zalrirel.android.ble.gatt.proprietary.FlagsCharacteristic;
import com.zalrirel.android.ble.core.gatt.profile.proprietary.ProprietaryCommandCharacteristic;
import com.zalrirel.android.ble.core.gatt.profile.proprietary.ProprietaryControlCharacteristic;
import com.zalrirel.android.ble.core.gatt.profile.proprietary.ProprietaryInfoCharacteristic;
import com.zalrirel.android.ble.core.gatt.profile.proprietary.ProprietaryModeCharacteristic;
import com.zalrirel.android.ble.gatt.proprietary.ProprietaryNameCharacteristic;
import com.zalrirel.android.ble.core.gatt.profile.proprietary.ProprietaryStateCharacteristic;

import java.util.UUID;

public class PasswordService extends BaseService {
    public static final UUID SERVICE_UUID = UUID.fromString("00009f00-a37d-e411-bedb-50ed7800a5a5");

    public PasswordService() {
        super();
        registerCharacteristics();
    }

    /**
     * Each put maps a characteristic UUID to the class created for it under this service. A UUID
     * that is not registered here cannot be resolved to a typed characteristic, and registering
     * the same UUID again replaces its earlier class.
     */
    private void registerCharacteristics() {
        characteristicClasses.put(FlagsCharacteristic.uuid, FlagsCharacteristic.class);
        characteristicClasses.put(ProprietaryStateCharacteristic.uuid, ProprietaryStateCharacteristic.class);
        characteristicClasses.put(ProprietaryControlCharacteristic.uuid, ProprietaryControlCharacteristic.class);
        characteristicClasses.put(AdminPasswordCharacteristic.CHARACTERISTIC_UUID, AdminPasswordCharacteristic.class);
        characteristicClasses.put(SuperPasswordCharacteristic.CHARACTERISTIC_UUID, SuperPasswordCharacteristic.class);
        characteristicClasses.put(ProprietaryNameCharacteristic.uuid, ProprietaryNameCharacteristic.class);
        characteristicClasses.put(ProprietaryModeCharacteristic.uuid, ProprietaryModeCharacteristic.class);
        characteristicClasses.put(ProprietaryCommandCharacteristic.uuid, ProprietaryCommandCharacteristic.class);
        characteristicClasses.put(ProprietaryInfoCharacteristic.uuid, ProprietaryInfoCharacteristic.class);
    }

    @Override
    public UUID getUuid() {
        return SERVICE_UUID;
    }
}
