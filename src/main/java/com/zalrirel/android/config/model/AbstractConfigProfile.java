/*
 * Builds, on each call, a new list of five services for a compatibility profile in a fixed order:
 * proprietary, device information, characteristic, configuration and custom. ConfigService is the
 * entry that carries the configuration service UUID that WriteConfigTask looks up.
 */
package com.zalrirel.android.config.model;

import com.zalrirel.android.ble.characteristic.CompatibilityProfile;
import com.zalrirel.android.ble.characteristic.Service2;
import com.zalrirel.android.ble.gatt.custom.CustomService;
import com.zalrirel.android.ble.gatt.proprietary.ProprietaryService;
import com.zalrirel.android.ble.gatt.standard.DeviceInfoService;
import com.zalrirel.android.ble.characteristic2.CharacteristicService;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractConfigProfile extends CompatibilityProfile {

    @Override
    protected List<Service2> createServices() {
        List<Service2> list = new ArrayList<>();
        Service2 service = null;
        service = new ProprietaryService();
        list.add(service);

        service = new DeviceInfoService();
        list.add(service);

        service = new CharacteristicService();
        list.add(service);

        service = new ConfigService();
        list.add(service);

        service = new CustomService();
        list.add(service);

        return list;
    }
}
