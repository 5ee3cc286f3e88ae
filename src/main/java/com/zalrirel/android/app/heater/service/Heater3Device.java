/*
 * Adds a third heater model that reuses Heater2Device's wrapper logic (event translation, channel
 * binding and the power, swing and timer controls) with a Heater3Connection, a
 * DeviceConfigManager, as the delegate. Heater3Connection builds the same channels, presets,
 * groups and timer as Heater2Connection, and Heater3Profile supplies the same compatibility rule
 * under its own log tag. isStandardMode and getHeaterStatus expose the connection's work mode to
 * callers.
 */
package com.zalrirel.android.app.heater.service;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;

import com.zalrirel.android.ble.characteristic.CompatibilityProfile;
import com.zalrirel.android.config.device.DeviceConfigManager;
import com.zalrirel.android.ble.service.ServiceCharacteristics;
import com.zalrirel.android.device.control.AbstractDeviceController;
import com.zalrirel.android.heater.HeaterDevice;

import java.util.ArrayList;
import java.util.List;

public class Heater3Device extends Heater2Device {

    Heater3Device(Context context, BluetoothDevice gattDevice, int rssi,
                          boolean autoConnect, Looper callbacksLooper, boolean close) {
        // Heater2Device's no-argument constructor runs first and leaves delegate null. It is
        // assigned here before initFromResources, which builds the tag from the address read
        // through it.
        delegate = new Heater3Connection(context, gattDevice, rssi,
                autoConnect, callbacksLooper, close);
        initFromResources(context);
    }

    Heater3Device(Context context, String name, String address, int lastPower,
                          boolean autoConnect, Looper callbacksLooper, boolean close) {
        delegate = new Heater3Connection(context, name, address, callbacksLooper, close);
        // As in Heater2Device, the stored autoConnect flag becomes the connection's notifying
        // state.
        delegate.setNotifying(autoConnect);
        initFromResources(context);
    }

    public static boolean isStandardMode(HeaterDevice heaterDevice) {
        // Any other HeaterDevice, including a plain Heater2Device, yields false. A Heater3Device
        // yields true only when its work mode is exactly 1.
        if (heaterDevice instanceof Heater3Device) {
            return ((Heater3Device) heaterDevice).getConnection().getWorkMode() == 1;
        } else {
            return false;
        }
    }

    /**
     * The status holds the connection's work mode, as isStandardMode reads it: 1 is OTA.
     */
    public HeaterStatus getHeaterStatus() {
        // Reads the work mode once, at the moment of the call.
        return new HeaterStatus(getConnection().getWorkMode());
    }

    public static class HeaterStatus {
        /**
         * Fixed at construction, so a status object does not follow later work-mode changes.
         */
        private final int workMode;

        HeaterStatus(int workMode) {
            this.workMode = workMode;
        }

        public int getWorkMode() {
            return workMode;
        }
    }

    /**
     * Repeats Heater2Connection's channel and preset layout, so Heater2Device's bindChannels finds the
     * same index-0 channels.
     */
    public static class Heater3Connection extends DeviceConfigManager {
        /**
         * Null until init runs after the super constructor; afterwards it has the form
         * Heater3[address].
         */
        private String tag;

        Heater3Connection(Context context, BluetoothDevice gattDevice, int rssi, boolean autoConnect, Looper callbacksLooper, boolean close) {
            super(context, gattDevice, rssi, autoConnect, callbacksLooper, close);
            init();
        }

        Heater3Connection(Context context, String name, String address, Looper callbacksLooper, boolean close) {
            super(context, name, address, callbacksLooper, close);
            init();
        }

        @Override
        protected CompatibilityProfile createProfile() {
            return new Heater3Profile();
        }

        @Override
        protected List<Integer> getPresetValueIndexes() {
            List<Integer> indexes = new ArrayList<>();
            // As in Heater2Connection, no preset indexes without the buzzer feature; with it, one
            // per preset, e.g. presetCount 4 gives [0, 1, 2, 3].
            if (getBuzzer()) {
                for (int i = 0; i < presetCount; i++) {
                    indexes.add(i);
                }
            }
            return indexes;
        }

        @Override
        protected List<Integer> getPresetIndexes() {
            List<Integer> indexes = new ArrayList<>();
            if (getBuzzer()) {
                for (int i = 0; i < sensorCount; i++) {
                    indexes.add(i);
                }
            }
            return indexes;
        }

        @Override
        protected List<Integer> getGroupIndexes() {
            List<Integer> indexes = new ArrayList<>();
            return indexes;
        }

        @Override
        protected List<Integer> getTimerIndexes() {
            List<Integer> indexes = new ArrayList<>();
            // A single timer at index 0, which Heater2Device.bindChannels reaches through the
            // index-0 power channel's value holder.
            indexes.add(0);
            return indexes;
        }

        @Override
        protected List<AbstractDeviceController.Channel> loadChannels() {
            List<AbstractDeviceController.Channel> channels = new ArrayList<>();
            channels.add(new FixedNode(0, 0, 0));
            if (getLight()) {
                channels.add(new FixedNode(1, 0, 1));
                channels.add(new FixedNode(2, 0, 2));
            }
            channels.add(new ChannelValueNode(0, 1, 0));
            if (getBuzzer()) {
                channels.add(new CounterNode(0, 2));
            }
            if (getLight()) {
                // Only a light-capable device with more than six channels gets this node.
                // channelCount 7 adds it, and channelCount 6 does not.
                if (channelCount > 6) {
                    channels.add(new ChannelValueNode(1, 6, -1));
                }
            }
            return channels;
        }

        @Override
        protected List<AbstractDeviceController.Group> loadGroups() {
            List<AbstractDeviceController.Group> groups = new ArrayList<>();
            if (getBuzzer()) {
                groups.add(new ItemDescriptor(17));
            }
            return groups;
        }

        @Override
        protected List<AbstractDeviceController.Preset> loadPresets() {
            List<AbstractDeviceController.Preset> presetList = new ArrayList<>();
            if (getBuzzer()) {
                for (int index = 0; index < presetCount; index++) {
                    // Each preset uses its index for all three arguments.
                    presetList.add(new GroupDescriptor(index, index, index));
                }
            }
            return presetList;
        }

        @Override
        protected String getTag() {
            return tag;
        }

        /**
         * Sets the tag only once, after the super constructor has set the address.
         */
        private void init() {
            if (tag == null) {
                tag = "Heater3[" + getAddress() + "]";
            }
        }
    }

    public static class Heater3Profile extends ServiceCharacteristics {
        @Override
        protected List<CompatibilityProfile.VersionRule> createRules() {
            List<CompatibilityProfile.VersionRule> rules = new ArrayList<>();
            rules.add(new CompatibilityProfile.VersionRule(".+",
                    "CHANGZHOU-SOUND-DRAGON-FW", ".+"));
            return rules;
        }

        @Override
        protected String getLogTag() {
            // The log tag is the only difference from Heater2Profile; the version rule is
            // identical.
            return "W318Profile";
        }
    }
}
