/*
 * Supplies the services a compatibility profile is built from. Each call to createServices returns
 * a new list holding one new instance of each of five services, in a fixed order. Tasks later
 * fetch these services from the profile by UUID.
 */
package com.zalrirel.android.ble.service;

import com.zalrirel.android.ble.service.characteristic.PasswordService;
import com.zalrirel.android.ble.service.update.UpdateService;
import com.zalrirel.android.ble.characteristic2.CharacteristicService;
import com.zalrirel.android.ble.characteristic.CompatibilityProfile;
import com.zalrirel.android.ble.characteristic.Service2;
import com.zalrirel.android.ble.gatt.standard.DeviceInfoService;

import java.util.ArrayList;
import java.util.List;

public abstract class ServiceCharacteristics extends CompatibilityProfile {
    @Override
    protected List<Service2> createServices() {
        List<Service2> services = new ArrayList<>();

        services.add(new PasswordService());
        services.add(new DeviceInfoService());
        services.add(new CharacteristicService());
        // SecurityService has a package-private constructor, so this class, which shares its
        // package, is where it is created.
        services.add(new SecurityService());
        services.add(new UpdateService());

        return services;
    }
}
