/*
 * Decides whether a connected device fits this profile and builds typed characteristics for it.
 * Subclasses supply the required services, the version rules and a log tag, and the constructor
 * indexes the services by UUID. checkCompatibility first requires every service to be present on
 * the GATT connector. It then picks the first rule whose three tags appear in the hardware,
 * firmware and software revision strings, and parses their version numbers, which getMatchedRule
 * makes readable afterwards.
 */
package com.zalrirel.android.ble.characteristic;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.zalrirel.android.ble.gatt.GattConnector;
import com.zalrirel.android.util.AppLog;

public abstract class CompatibilityProfile {

    /**
     * Three tags are checked against three revision strings in the same order. The parsed versions
     * are stored in the rule itself, so a later parseVersions call overwrites them.
     */
    public static class VersionRule {

        private float firstVersion;
        private float secondVersion;
        private float thirdVersion;

        private final String firstTag;
        private final String secondTag;
        private final String thirdTag;

        public VersionRule(String firstTag, String secondTag, String thirdTag) {
            this.firstTag = firstTag;
            this.secondTag = secondTag;
            this.thirdTag = thirdTag;
        }

        private boolean containsTag(String str, String tag) {
            Matcher matcher = buildTagMatcher(str, tag);
            return matcher.find();
        }

        // matches "<tag>-<version number>"
        private Matcher buildTagMatcher(String str, String tag) {
            // The tag is inserted as regex text, so any metacharacters in it keep their regex
            // meaning. Example: tag "HW" in "board HW-2.1" captures 2.1, "HW-3" captures 3, and
            // "HW-1.2.3" captures 1.2.
            Pattern pattern = Pattern.compile(tag + "-(\\d+\\.?\\d*)");
            Matcher matcher = pattern.matcher(str);
            return matcher;
        }

        private float parseTagVersion(String str, String tag) {
            Matcher matcher = buildTagMatcher(str, tag);
            if (matcher.find()) {
                return Float.parseFloat(matcher.group(1));
            }
            // Returns -1 when the string carries no version for the tag.
            return -1f;
        }

        public float getFirstVersion() {
            return firstVersion;
        }

        public boolean matches(String first, String second, String third) {
            return containsTag(first, firstTag) && containsTag(second, secondTag) && containsTag(third, thirdTag);
        }

        public float getSecondVersion() {
            return secondVersion;
        }

        public void parseVersions(String first, String second, String third) {
            this.firstVersion = parseTagVersion(first, firstTag);
            this.secondVersion = parseTagVersion(second, secondTag);
            this.thirdVersion = parseTagVersion(third, thirdTag);
        }

        public float getThirdVersion() {
            return thirdVersion;
        }
    }

    protected Map<UUID, Service2> servicesByUuid = new HashMap<UUID, Service2>();

    protected List<Service2> services;
    protected List<VersionRule> rules;

    protected VersionRule matchedRule;

    /**
     * createServices and createRules run here, before the subclass's field initializers and
     * constructor body, so they cannot rely on the subclass's instance fields.
     */
    public CompatibilityProfile() {
        initialize(createServices(), createRules());
    }

    private void initialize(List<Service2> services, List<VersionRule> rules) {
        this.services = services;
        for (Service2 service : this.services) {
            // A repeated UUID keeps only the last service in the map, while the list keeps both.
            servicesByUuid.put(service.getUuid(), service);
        }
        this.rules = rules;
    }

    /**
     * Returns null for null data, an unknown service UUID or a null characteristic. Otherwise it
     * sets the value, which runs the characteristic's parsing.
     */
    public Characteristic createCharacteristic(CharacteristicData value) {
        if (value == null) {
            return null;
        }
        Service2 service = getService(value.serviceUuid);
        if (service == null) {
            return null;
        }
        Characteristic characteristic = service.getCharacteristic(value.characteristicUuid);
        if (characteristic == null) {
            return null;
        }
        characteristic.setValue(value.value);
        return characteristic;
    }

    public Service2 getService(UUID uuid) {
        return servicesByUuid.get(uuid);
    }

    protected abstract List<VersionRule> createRules();

    public boolean checkCompatibility(GattConnector database, String hardwareRevision, String firmwareRevision, String softwareRevision) {
        for (Service2 service : services) {
            if (database.getService(service.getUuid()) == null) {
                AppLog.logError(getLogTag(), "fail to find " + service.getUuid() + ", compatibility test fail");
                return false;
            }
        }
        // Rules are tried in list order and the first match wins. A false result leaves
        // matchedRule as whatever an earlier call set.
        for (VersionRule rule : rules) {
            if (rule.matches(hardwareRevision, firmwareRevision, softwareRevision)) {
                matchedRule = rule;
                matchedRule.parseVersions(hardwareRevision, firmwareRevision, softwareRevision);
                return true;
            }
        }
        return false;
    }

    protected abstract List<Service2> createServices();

    protected abstract String getLogTag();

    public VersionRule getMatchedRule() {
        return matchedRule;
    }

}
