/*
 * Adapts a second heater model to the HeaterDevice API by forwarding lifecycle, password, firmware
 * and status calls to a connection object kept in delegate. Heater2Connection builds that
 * connection's channels, presets, groups and timers from its feature flags, and Heater2Profile
 * supplies its compatibility rule. After setListener makes this object the connection's listener,
 * onEvent turns connection events into heater events. When the state reaches 3 it binds the
 * index-0 power, countdown and swing channels into fields, and at state 5 it clears them. The
 * power, swing and timer getters and setters act on those fields and fall back to 0, off or doing
 * nothing while they are unbound.
 */
package com.zalrirel.android.app.heater.service;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalrirel.android.ble.connection.DeviceEngine;
import com.zalrirel.android.ble.oad.task.OadTask;
import com.zalrirel.android.ble.oad.task.OadTaskController;
import com.zalrirel.android.ble.gatt.GattConnector;
import com.zalrirel.android.ble.characteristic.CharacteristicData;
import com.zalrirel.android.ble.characteristic.CompatibilityProfile;
import com.zalrirel.android.device.base.AbstractW31xDevice;
import com.zalrirel.android.config.model.AbstractConfigProfile;
import com.zalrirel.android.device.control.AbstractDeviceController;
import com.zalrirel.android.heater.HeaterDevice;
import com.zalrirel.android.util.AppLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Heater2Device extends HeaterDevice implements DeviceEngine.Listener {
    /**
     * Each constructor sets this before initFromResources, because the tag is built from
     * getAddress, which reads through it. The no-argument constructor leaves it null for a
     * subclass such as Heater3Device to fill.
     */
    AbstractW31xDevice delegate;

    Heater2Device() {
    }

    Heater2Device(Context context, BluetoothDevice gattDevice, int rssi,
                          boolean autoConnect, Looper callbacksLooper, boolean close) {
        this.delegate = new Heater2Connection(context, gattDevice, rssi,
                autoConnect, callbacksLooper, close);
        // Must come after the delegate assignment above; with delegate still null, getAddress
        // inside initFromResources would fail.
        initFromResources(context);
    }

    Heater2Device(Context context, String name, String address, int lastPower,
                          boolean autoConnect, Looper callbacksLooper, boolean close) {
        this.delegate = new Heater2Connection(context, name, address, callbacksLooper, close);
        // On the stored-device path the autoConnect flag becomes the connection's notifying state
        // instead of a constructor argument.
        this.delegate.setNotifying(autoConnect);
        initFromResources(context);
    }

    public static class Heater2Profile extends AbstractConfigProfile {
        @Override
        protected List<CompatibilityProfile.VersionRule> createRules() {
            List<CompatibilityProfile.VersionRule> rules = new ArrayList<>();
            // The one rule accepted by this profile; its first and last arguments are the pattern
            // .+, which as a regular expression matches any non-empty text.
            rules.add(new CompatibilityProfile.VersionRule(".+",
                    "CHANGZHOU-SOUND-DRAGON-FW", ".+"));
            return rules;
        }

        @Override
        protected String getLogTag() {
            return "W31xProfile";
        }
    }

    public static class Heater2Connection extends AbstractW31xDevice {
        private String tag;

        public Heater2Connection(Context context, BluetoothDevice gattDevice, int rssi,
                           boolean autoConnect, Looper callbacksLooper, boolean close) {
            super(context, gattDevice, rssi, autoConnect, callbacksLooper, close);
            init();
        }

        public Heater2Connection(Context context, String name, String address,
                           Looper callbacksLooper, boolean close) {
            super(context, name, address, callbacksLooper, close);
            init();
        }

        @Override
        protected String getTag() {
            return tag;
        }

        @Override
        protected CompatibilityProfile createProfile() {
            return new Heater2Profile();
        }

        @Override
        protected List<Integer> getPresetValueIndexes() {
            List<Integer> indexes = new ArrayList<>();
            // Without the buzzer feature no preset value indexes are reported. With it there is
            // one per preset, so presetCount 3 gives [0, 1, 2].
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
                // Bounded by sensorCount, not presetCount, so this list and getPresetValueIndexes
                // can differ in length.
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
            // A single timer at index 0, whatever the feature flags; bindChannels expects the
            // index-0 power channel's value holder to be a ChannelTimer.
            indexes.add(0);
            return indexes;
        }

        @Override
        protected List<AbstractDeviceController.Channel> loadChannels() {
            List<AbstractDeviceController.Channel> channels = new ArrayList<>();
            // The FixedNode and ChannelValueNode at index 0 are the ones bindChannels looks for, so
            // their indexes must not change.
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
                // The second value node is added only for a light-capable device with more than
                // six channels. With light, buzzer and channelCount 7 the list is FixedNode 0, 1,
                // 2, ChannelValueNode 0, CounterNode, ChannelValueNode 1. With channelCount 6 it
                // stops after the CounterNode.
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
                // A single group, built with 17, and only when the buzzer feature is present;
                // otherwise no groups.
                groups.add(new ItemDescriptor(17));
            }
            return groups;
        }

        @Override
        protected List<AbstractDeviceController.Preset> loadPresets() {
            List<AbstractDeviceController.Preset> presetList = new ArrayList<>();
            if (getBuzzer()) {
                for (int index = 0; index < presetCount; index++) {
                    // Each preset uses its index for all three arguments, so presetCount 2 yields
                    // (0, 0, 0) and (1, 1, 1); without the buzzer the list is empty.
                    presetList.add(new GroupDescriptor(index, index, index));
                }
            }
            return presetList;
        }

        /**
         * Called after the super constructor, so getAddress already holds the stored or scanned
         * address.
         */
        private void init() {
            if (tag == null) {
                tag = "Heater2[" + getAddress() + "]";
            }
        }
    }

    /**
     * Returns the connection object itself; Heater3Device.isStandardMode and getHeaterStatus read
     * the work mode through it.
     */
    public AbstractW31xDevice getConnection() {
        return delegate;
    }

    @Override
    public void cancelFirmwareUpdate() {
        delegate.cancelFirmwareUpdate();
    }

    @Override
    public void connectDevice() {
        delegate.connectDevice();
    }

    @Override
    public void onBondStateChanged(int bondState) {
        delegate.onBondStateChanged(bondState);
    }

    @Override
    public void setTiltSensitivity(int value) {
        delegate.setTiltSensitivity(value);
    }

    @Override
    public void setConnector(GattConnector connector) {
        delegate.setConnector(connector);
    }

    @Override
    public void disconnectDevice() {
        delegate.disconnectDevice();
    }

    @Override
    public void resumeDevice() {
        delegate.resumeDevice();
    }

    @Override
    public void destroyDevice() {
        delegate.destroyDevice();
    }

    @Override
    public void pauseDevice() {
        delegate.pauseDevice();
    }

    @Override
    public void resetTilt() {
        delegate.resetTilt();
    }

    @Override
    public void onBleStateChanged(boolean enabled) {
        delegate.onBleStateChanged(enabled);
    }

    @Override
    public void setSaved(boolean saved) {
        delegate.setSaved(saved);
    }

    @Override
    public void setRefreshRssi(boolean refreshRssi) {
        delegate.setRefreshRssi(refreshRssi);
    }

    @Override
    public void setNotifying(boolean active) {
        delegate.setNotifying(active);
    }

    @Override
    public void changePassword(String currentPassword, String newPassword) {
        delegate.changePassword(currentPassword, newPassword);
    }

    @Override
    public void setName(String name) {
        delegate.setName(name);
    }

    @Override
    public void setUserDisconnected(boolean userDisconnected) {
        // Unlike the neighbouring setters, this keeps the flag in the HeaterDevice base and does
        // not pass it to the connection.
        super.setUserDisconnected(userDisconnected);
    }

    @Override
    public void startFirmwareUpdate(String firmwareFile) {
        delegate.startFirmwareUpdate(firmwareFile);
    }

    @Override
    public void startFirmwareUpdate(Uri firmwareFile) {
        delegate.startFirmwareUpdate(firmwareFile);
    }

    @Override
    public void createPassword(String password) {
        delegate.createPassword(password);
    }

    @Override
    public void verifyPassword(String password) {
        delegate.verifyPassword(password);
    }

    @Override
    public void onScanned(BluetoothDevice gattDevice, int rssi) {
        delegate.onScanned(gattDevice, rssi);
    }

    @Override
    public String getHardwareRevision() {
        return delegate.getHardwareRevision();
    }

    @Override
    public boolean isReady() {
        return delegate.isReady();
    }

    @Override
    public CompatibilityProfile getCompatibilityProfile() {
        return delegate.getCompatibilityProfile();
    }

    @Override
    public DeviceEngine.Listener getListener() {
        throw new RuntimeException();
    }

    @Override
    public String getDeviceName() {
        return delegate.getDeviceName();
    }

    @Override
    public String getAddress() {
        return delegate.getAddress();
    }

    @Override
    public GattConnector getConnector() {
        throw new RuntimeException();
    }

    @Override
    public String getTag() {
        // This wrapper's own tag, set in initFromResources; the connection keeps a separate tag of
        // its own.
        return tag;
    }

    @Override
    public Context getContext() {
        throw new RuntimeException();
    }

    @Override
    public int getRssi() {
        return delegate.getRssi();
    }

    @Override
    public String getSoftwareRevision() {
        return delegate.getSoftwareRevision();
    }

    @Override
    public int getState() {
        return delegate.getState();
    }

    @Override
    public OadTaskController createConnectedTasks() {
        throw new RuntimeException();
    }

    @Override
    public OadTaskController createConnectingTasks() {
        throw new RuntimeException();
    }

    @Override
    public OadTaskController createDisconnectingTasks() {
        throw new RuntimeException();
    }

    @Override
    public synchronized void dispatchMessage(Message msg) {
        throw new RuntimeException();
    }

    @Override
    public void handleTaskEvent(OadTaskController controller, OadTask oadTask) {
        throw new RuntimeException();
    }

    @Override
    public void handleTaskGattEvent(OadTaskController controller, CharacteristicData characteristicData) {
        throw new RuntimeException();
    }

    @Override
    public void handleTaskError(OadTaskController controller, OadTask oadTask, int errorEvent) {
        throw new RuntimeException();
    }

    @Override
    public Handler getHandler() {
        throw new RuntimeException();
    }

    @Override
    public void setListener(DeviceEngine.Listener listener) {
        // Stores the outside listener and puts this object between it and the connection, so
        // connection events pass through onEvent. onEvent uses deviceListener without a null
        // check, so this must run before the connection emits events.
        deviceListener = listener;
        delegate.setListener(this);
    }

    // Forwards the connection's events to the listener, translated to heater events
    @Override
    public void onEvent(DeviceEngine bleDevice, int event, Object data) {
        // Events from any engine other than the current delegate are dropped.
        if (bleDevice != delegate) {
            return;
        }
        switch (event) {
            case 10000:
                int state = (Integer) data;
                // State 3 is the same value isConnected treats as connected. Binding happens
                // before the event is forwarded, so a listener that reads getPower while handling
                // it already sees the bound channel.
                if (state == 3) {
                    bindChannels();
                } else if (state == 5) {
                    clearChannels();
                }
                deviceListener.onEvent(this, 10000, data);
                break;

            case 10200:
                // Compared by identity with the bound channel objects; any other data sends both
                // derived values and then the raw event. The values come from the getters, so an
                // event while no channels are bound sends 0 and off.
                if (data == powerItem) {
                    deviceListener.onEvent(this, 10701, getPower());
                } else if (data == swingItem) {
                    if (isSwingSupported()) {
                        deviceListener.onEvent(this, 10706, isSwingOn());
                    }
                } else {
                    deviceListener.onEvent(this, 10701, getPower());
                    if (isSwingSupported()) {
                        deviceListener.onEvent(this, 10706, isSwingOn());
                    }
                    deviceListener.onEvent(this, event, data);
                }
                break;

            case 10207:
                // The countdown is held in seconds and sent in milliseconds: 90 seconds goes out
                // as event 10702 with 90000.
                deviceListener.onEvent(this, 10702, getHeaterTimerSeconds() * 1000);
                break;

            case 10600:
                // Forwarded as 10704 only while isConnectable, the connection's getVibration flag,
                // is true; otherwise the event is dropped.
                if (isConnectable()) {
                    deviceListener.onEvent(this, 10704, data);
                }
                break;

            case 10601:
                // This case and the next change only the event code and pass data through
                // unchanged.
                deviceListener.onEvent(this, 10703, data);
                break;

            case 10602:
                deviceListener.onEvent(this, 10700, data);
                break;

            default:
                // Any other code, including state events other than 10000, reaches the listener as
                // is.
                deviceListener.onEvent(this, event, data);
                break;
        }
    }

    @Override
    public boolean isSaved() {
        return delegate.isSaved();
    }

    @Override
    public boolean isSupportedModel() {
        return delegate.getAlarm();
    }

    @Override
    public boolean isFirmwareNewer() {
        return delegate.isFirmwareNewer();
    }

    @Override
    public String getFirmwareRevision() {
        return delegate.getFirmwareRevision();
    }

    void initFromResources(Context context) {
        if (tag == null) {
            tag = "Heater2[" + getAddress() + "]";
        }

        // getIdentifier returns 0 for a missing name, and getInteger(0) then throws
        // Resources.NotFoundException, so both integer resources must exist in the app package.
        int res = context.getResources().getIdentifier("heater2_countdown_minutes_min_value",
                "integer", context.getPackageName());
        minCountdownMinutes = context.getResources().getInteger(res);

        res = context.getResources().getIdentifier("heater2_countdown_minutes_max_value",
                "integer", context.getPackageName());
        maxCountdownMinutes = context.getResources().getInteger(res);
    }

    @Override
    public int getLastPower() {
        // Fixed at 100; HeaterService also stores 100 as the power for these models.
        return 100;
    }

    @Override
    public boolean isIndicatorSupported() {
        return delegate.getLock();
    }

    @Override
    public boolean isLightSupported() {
        return delegate.getBluetoothControl();
    }

    @Override
    public boolean isConnected() {
        return delegate.getState() == 3;
    }

    @Override
    public boolean isIndicatorOn() {
        return delegate.getIndicator();
    }

    @Override
    public boolean isBusy() {
        // States 1, 2, 3 and 5 count as busy; any other state, for example 0 or 4, does not.
        switch (delegate.getState()) {
            case 1:
            case 2:
            case 3:
            case 5:
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean isConnectable() {
        return delegate.getVibration();
    }

    @Override
    public void setIndicator(boolean enabled) {
        delegate.setIndicator(enabled);
    }

    @Override
    public int getTiltSensitivity() {
        return delegate.getTiltSensitivity();
    }

    @Override
    public boolean isSwingSupported() {
        return delegate.getMode();
    }

    @Override
    public boolean isSwingOn() {
        // False while swing is unbound, before state 3 or after state 5.
        return swingItem != null && swingItem.isActive();
    }

    @Override
    public boolean isTiltOn() {
        return delegate.getTilt();
    }

    /**
     * In minutes, as read from resources; setHeaterTimerSeconds multiplies both bounds by 60
     * before comparing them with seconds.
     */
    private int minCountdownMinutes;

    private String tag;

    private int maxCountdownMinutes;

    /**
     * These three are set together in bindChannels and cleared together in clearChannels. The
     * getters and setters check them for null before use.
     */
    private AbstractW31xDevice.FixedNode swingItem;

    private AbstractW31xDevice.ChannelValueNode powerItem;

    private AbstractDeviceController.ChannelTimer countdownItem;

    /**
     * Receives every translated event; set only through setListener.
     */
    private DeviceEngine.Listener deviceListener;

    /**
     * Fills powerItem, countdownItem and swingItem from the delegate's channel list; if a
     * channel is absent, its field stays unset.
     */
    private void bindChannels() {
        Iterator iterator = delegate.getChannelList().iterator();
        while (iterator.hasNext()) {
            AbstractDeviceController.Channel channel = (AbstractDeviceController.Channel) iterator.next();
            // getIndex is compared per node type, so a FixedNode and a ChannelValueNode can both
            // have index 0. If two channels of the same kind matched, the later one in the list
            // would win.
            if (channel instanceof AbstractW31xDevice.ChannelValueNode && channel.getIndex() == 0) {
                powerItem = (AbstractW31xDevice.ChannelValueNode) channel;
                // The power channel's value holder is cast to ChannelTimer; this cast is where the
                // countdown field comes from.
                countdownItem = (AbstractDeviceController.ChannelTimer) powerItem.getValueHolder();
            } else if (channel instanceof AbstractW31xDevice.FixedNode && channel.getIndex() == 0) {
                swingItem = (AbstractW31xDevice.FixedNode) channel;
            }
        }
    }

    private void clearChannels() {
        powerItem = null;
        countdownItem = null;
        swingItem = null;
    }

    @Override
    public int getHeaterTimerSeconds() {
        if (countdownItem != null) {
            // Seconds, which onEvent turns into milliseconds for event 10702.
            return countdownItem.value;
        } else {
            return 0;
        }
    }

    @Override
    public int getPower() {
        if (powerItem != null) {
            return powerItem.getScreenValue();
        } else {
            return 0;
        }
    }

    @Override
    public int getCountdownMaxMinutes() {
        return maxCountdownMinutes;
    }

    @Override
    public void toggleSwing(boolean enabled) {
        if (swingItem != null) {
            // Does nothing while the swing channel is unbound.
            swingItem.setRelay(enabled);
        }
    }

    @Override
    public void setHeaterTimerSeconds(int seconds) {
        AppLog.logDebug(tag, "setHeaterTimerSeconds(" + seconds + ")");
        if (countdownItem != null) {
            // Bounds are inclusive and in seconds. If the resources held 1 and 60 minutes, values
            // from 60 to 3600 are sent, while 30 or 3601 raise error 20703 through the connection.
            // While no countdown is bound, nothing is sent and no error is raised.
            if (seconds < minCountdownMinutes * 60 || seconds > maxCountdownMinutes * 60) {
                delegate.notifyError(20703, false);
            } else {
                countdownItem.sendUpdate(seconds, 0);
            }
        }
    }

    @Override
    public void setPower(int value) {
        if (powerItem != null) {
            // Ignored while the power channel is unbound; the value goes through the channel's
            // screen-value setter.
            powerItem.setScreenValue(value);
        }
    }

    @Override
    public void notifyEvent(int event, Object data) {
        throw new RuntimeException();
    }

    @Override
    public void notifyError(int event, boolean enabled) {
        throw new RuntimeException();
    }
}
