/*
 * Decides whether a connected device is supported. checkCompatibility picks the first version rule
 * matching model, hardware and firmware revision and parses its versions, then requires each
 * listed service on the GATT connection, and finally requires the swing characteristic on newer
 * firmware. The do-while(false) block lets each failed check break out with a reason that is
 * logged before false is returned.
 */
package com.zalrirel.android.heater.profile;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.zalrirel.android.ble.gatt.GattConnector;
import com.zalrirel.android.ble.characteristic.CompatibilityProfile;
import com.zalrirel.android.ble.characteristic.CompatibilityProfile.VersionRule;
import com.zalrirel.android.ble.characteristic.Service2;
import com.zalrirel.android.ble.gatt.custom.CustomService;
import com.zalrirel.android.ble.gatt.standard.DeviceInfoService;
import com.zalrirel.android.util.AppLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备兼容性协议
 */
public class HeaterProfile extends CompatibilityProfile {
    @Override
    protected List<VersionRule> createRules() {
        List<VersionRule> rules = new ArrayList<VersionRule>();
        // A single rule; two of its three patterns match any non-empty string.
        rules.add(
                new VersionRule(".+", "CHANGZHOU-SOUND-DRAGON-FW", ".+"));
        return rules;
    }

    @Override
    protected String getLogTag() {
        return "HeaterProfile";
    }

    @Override
    public boolean checkCompatibility(GattConnector gatt, String model, String hardwareRev, String firmwareRev) {
        boolean compatible = true;

        String failReason = "";
        do {
            boolean isRevisionCompatible = false;
            for (VersionRule rule : rules) {
                if (rule.matches(model, hardwareRev, firmwareRev)) {
                    isRevisionCompatible = true;
                    // Only the first matching rule counts, and it is kept so the later checks can
                    // read its parsed versions.
                    matchedRule = rule;
                    matchedRule.parseVersions(model, hardwareRev, firmwareRev);
                    break;
                }
            }
            if (!isRevisionCompatible) {
                compatible = false;
                failReason = "fail to find compatible device revision";
                break;
            }

            for (Service2 service : services) {
                BluetoothGattService gattService = gatt.getService(service.getUuid());
                if (gattService == null) {
                    // An absent CustomService is tolerated when the second parsed version is below
                    // 2.0, e.g. 1.5 passes and 2.0 fails.
                    if (service.getUuid().equals(CustomService.uuid) && matchedRule.getSecondVersion() < 2.0f) {
                        AppLog.logDebug("HeaterProfile", "find CSR device which does not have oad service, ignore");
                        continue;
                    }

                    compatible = false;
                    failReason = "fail to find " + service.getUuid()
                            + ", compatibility test fail";
                    break;
                }
            }
            if (!compatible) break;

            // Example: first version 3.0 skips this check, 3.1 needs swing. The heater service
            // lookup relies on the service loop having already required HeaterService, which
            // createServices lists first.
            if (getMatchedRule().getFirstVersion() > 3.0f) {
                BluetoothGattCharacteristic swing = gatt.getService(HeaterService.heaterServiceUuid).getCharacteristic(SwingCharacteristic.swingUuid);
                if (swing == null) {
                    compatible = false;
                    failReason = "fail to find Swing Characteristic";
                    break;
                }
            }
        } while (false);

        if (!compatible) {
            AppLog.logError("HeaterProfile", failReason);
        }
        return compatible;
    }

    /**
     * The order here is the order checkCompatibility checks the services in.
     */
    @Override
    protected List<Service2> createServices() {
        List<Service2> profiles = new ArrayList<Service2>();
        profiles.add(new HeaterService());
        profiles.add(new DeviceInfoService());


        profiles.add(new CustomService());

        return profiles;
    }
}
