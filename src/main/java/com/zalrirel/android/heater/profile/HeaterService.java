/*
 * Describes the heater GATT service: its UUID and the characteristic classes it knows. The
 * constructor fills characteristicClasses so each of eleven characteristic UUIDs maps to the class
 * that represents it.
 */
package com.zalrirel.android.heater.profile;

import com.zalrirel.android.ble.characteristic.BaseService;

import java.util.UUID;

/**
 * 取暖器服务
 */
public class HeaterService extends BaseService {
    public static final UUID heaterServiceUuid = UUID.fromString("00008d00-a37d-e411-bedb-50ed7800a5a5");


    public HeaterService() {
        this.registerProfiles();
    }

    /**
     * Adding a characteristic class means adding its entry here; the feature state casts in
     * ResetTiltTask and SetIndicatorTask and the read tasks' getCharacteristic casts rely on these
     * entries.
     */
    private void registerProfiles() {
        this.characteristicClasses.put(FeatureStateCharacteristic.featureStateUuid, FeatureStateCharacteristic.class);
        this.characteristicClasses.put(PowerCharacteristic.powerUuid, PowerCharacteristic.class);
        this.characteristicClasses.put(HeaterTimerCharacteristic.heaterTimerUuid, HeaterTimerCharacteristic.class);
        this.characteristicClasses.put(PasswordCharacteristic.passwordUuid, PasswordCharacteristic.class);
        this.characteristicClasses.put(LockCharacteristic.lockUuid, LockCharacteristic.class);
        this.characteristicClasses.put(AdminPasswordCharacteristic.adminPasswordUuid, AdminPasswordCharacteristic.class);
        this.characteristicClasses.put(SuperPasswordCharacteristic.superPasswordUuid, SuperPasswordCharacteristic.class);
        this.characteristicClasses.put(MotionSensorCharacteristic.motionSensorUuid, MotionSensorCharacteristic.class);
        this.characteristicClasses.put(TiltSensitivityCharacteristic.tiltSensitivityUuid, TiltSensitivityCharacteristic.class);

        this.characteristicClasses.put(NameCharacteristic.nameUuid, NameCharacteristic.class);
        this.characteristicClasses.put(SwingCharacteristic.swingUuid, SwingCharacteristic.class);

    }

    @Override
    public UUID getUuid() {
        return heaterServiceUuid;
    }

}
