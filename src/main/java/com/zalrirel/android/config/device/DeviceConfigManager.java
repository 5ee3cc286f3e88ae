/*
 * Manages a Bluetooth device whose configuration characteristic is mirrored into local fields, and
 * turns requests into queued tasks. While connecting, ConfigReadState runs tasks as a chain keyed
 * by class, in which each finished task type names the next one: connect, discover, password,
 * name, work mode, then the reads from getStateMap. Once connected, ConfigMessageState turns
 * incoming Message codes into new tasks. Finished and failed tasks come back through
 * handleTaskEvent and handleTaskError. These copy results into fields or update methods, or turn
 * failures into error events, and pass every other task type to the base class.
 */
package com.zalrirel.android.config.device;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;

import com.zalrirel.android.ble.connection.DeviceEngine;
import com.zalrirel.android.ble.task.password.CloseEngineerModeIfNeedTask;
import com.zalrirel.android.ble.task.password.ReadNameTask;
import com.zalrirel.android.ble.oad.task.ConnectTask;
import com.zalrirel.android.ble.oad.task.DiscoverTask2;
import com.zalrirel.android.ble.oad.task.OadTask;
import com.zalrirel.android.ble.oad.task.OadTaskController;
import com.zalrirel.android.ble.oad.task.ReadRssiTask;
import com.zalrirel.android.device.control.AbstractDeviceController;
import com.zalrirel.android.device.task.AllPresetValuesTask;
import com.zalrirel.android.device.task.ChannelValueTask;
import com.zalrirel.android.device.task.EnablePowerControlNotificationTask;
import com.zalrirel.android.device.task.GetChannelNamesTask;
import com.zalrirel.android.device.task.GetSensorDataTask;
import com.zalrirel.android.device.task.GetTimerValuesTask;
import com.zalrirel.android.device.task.GroupNamesTask;
import com.zalrirel.android.device.task.GroupValuesTask;
import com.zalrirel.android.device.task.PresetConfigurationTask;
import com.zalrirel.android.device.task.PresetNamesTask;
import com.zalrirel.android.device.task.ReadBasicInformationTask;
import com.zalrirel.android.device.task.ReadWorkModeTask;
import com.zalrirel.android.device.base.AbstractW31xDevice;
import com.zalrirel.android.ble.task.ReadConfigTask;
import com.zalrirel.android.ble.task.ResetTiltTask;
import com.zalrirel.android.ble.task.SetBluetoothControlTask;
import com.zalrirel.android.ble.task.SetIndicatorTask;
import com.zalrirel.android.ble.task.SetTiltSensitivityTask;
import com.zalrirel.android.ble.task.bootloader.FirmwareUpdateTask;
import com.zalrirel.android.password.task.ChangePasswordTask;
import com.zalrirel.android.password.task.CheckPasswordTask;
import com.zalrirel.android.password.task.CreateUserPasswordTask;
import com.zalrirel.android.password.task.VerifyUserPasswordTask;
import com.zalrirel.android.config.model.ConfigCharacteristic;
import com.zalrirel.android.util.AppLog;
import com.zalrirel.android.util.ValueStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class DeviceConfigManager extends AbstractW31xDevice {

    public DeviceConfigManager(Context context, String address, String name, Looper looper,
                               boolean quitLooperOnDestroy) {
        super(context, address, name, looper, quitLooperOnDestroy);
    }

    public DeviceConfigManager(Context context, BluetoothDevice device, int profileSelect,
                               boolean queueIfNotConnected, Looper looper, boolean quitLooperOnDestroy) {
        super(context, device, profileSelect, queueIfNotConnected, looper, quitLooperOnDestroy);
    }

    /**
     * Builds the connected-state handler once and caches it in the inherited field, so later calls
     * return the same instance and its queue; createConnectingTasks below does the same for the
     * connecting handler.
     */
    @Override
    protected OadTaskController createConnectedTasks() {
        if (connectedHandler == null) {
            connectedHandler = new ConfigMessageState(this);
        }
        return connectedHandler;
    }

    @Override
    protected OadTaskController createConnectingTasks() {
        if (connectingHandler == null) {
            connectingHandler = new ConfigReadState(this);
        }
        return connectingHandler;
    }

    /**
     * Chooses the update by the runtime type of the finished task and reads the new setting from
     * the config that task returned; task types not listed here go unchanged to the base class.
     */
    @Override
    protected void handleTaskEvent(OadTaskController controller, OadTask task) {
        // Change notifications are requested only while the controller says it is not done; the
        // same flag goes to every update call in this method.
        boolean fireChange = !controller.isDone();
        if (task instanceof ReadConfigTask) {
            ReadConfigTask cmd = (ReadConfigTask)task;
            ConfigCharacteristic config = cmd.getConfig();
            applyConfig(config, fireChange);
        } else if (task instanceof SetIndicatorTask) {
            SetIndicatorTask cmd = (SetIndicatorTask)task;
            ConfigCharacteristic config = cmd.getIndicatorResult();
            // The indicator state comes from bit 7 of byte 0 of the returned config.
            boolean indicator = config.getFlagBit7();
            updateIndicator(indicator, fireChange);
        } else if (task instanceof ResetTiltTask) {
            // A finished tilt reset always clears the tilt state; no value is read from the task.
            updateTilt(false, fireChange);
        } else if (task instanceof SetTiltSensitivityTask) {
            SetTiltSensitivityTask cmd = (SetTiltSensitivityTask)task;
            ConfigCharacteristic config = cmd.getSensitivityResult();
            updateTiltSensitivity(config.getPercent(), fireChange);
        } else if (task instanceof ChangePasswordTask) {
            ChangePasswordTask cmd = (ChangePasswordTask)task;
            String result = cmd.getChangedPassword();
            updatePassword(result, fireChange);
        } else if (task instanceof SetBluetoothControlTask) {
            SetBluetoothControlTask cmd = (SetBluetoothControlTask)task;
            ConfigCharacteristic config = cmd.getBluetoothControlResult();
            // Bluetooth control is taken from bit 5 of byte 0 of the returned config.
            boolean enabled = config.getFlagBit5();
            updateBluetoothControl(enabled, fireChange);
        } else {
            super.handleTaskEvent(controller, task);
        }
    }

    /**
     * Turns a failed config task into an error event chosen only by task type; for example, a
     * failed SetTiltSensitivityTask gives notifyError(20602, fireChange). errorCode is used only
     * for other task types, which go to the base class and return before notifyError.
     */
    @Override
    protected void handleTaskError(OadTaskController controller, OadTask task, int errorCode) {
        boolean fireChange = !controller.isDone();
        int errorEvent;
        if (task instanceof SetIndicatorTask) {
            errorEvent = 20600;
        } else if (task instanceof ResetTiltTask) {
            errorEvent = 20601;
        } else if (task instanceof SetTiltSensitivityTask) {
            errorEvent = 20602;
        } else if (task instanceof FirmwareUpdateTask) {
            errorEvent = 20002;
        } else if (task instanceof SetBluetoothControlTask) {
            errorEvent = 20603;
        } else {
            super.handleTaskError(controller, task, errorCode);
            return;
        }
        notifyError(errorEvent, fireChange);
    }

    /**
     * Copies six flag bits of a freshly read config straight into fields without any notification;
     * only the indicator and the tilt sensitivity go through update methods that receive
     * notifyChange.
     */
    private void applyConfig(ConfigCharacteristic config, boolean notifyChange) {
        String tag = getTag();
        String methodTag = "updateConfigInternal(., " + notifyChange + ")";
        AppLog.logDebug(tag, methodTag);
        boolean flagBit0 = config.getFlagBit0();
        mode = flagBit0;
        boolean flagBit1 = config.getFlagBit1();
        alarm = flagBit1;
        boolean flagBit2 = config.getFlagBit2();
        buzzer = flagBit2;
        boolean flagBit3 = config.getFlagBit3();
        light = flagBit3;
        boolean flagBit6 = config.getFlagBit6();
        vibration = flagBit6;
        boolean flagBit5 = config.getFlagBit5();
        bluetoothControl = flagBit5;
        boolean flagBit7 = config.getFlagBit7();
        updateIndicator(flagBit7, notifyChange);
        if (config.getPercent() >= 0) {
            updateTiltSensitivity(config.getPercent(), notifyChange);
        }
    }

    /**
     * Trims surrounding whitespace before the base update, so " Kitchen " is stored as "Kitchen";
     * a null name is passed on untouched.
     */
    @Override
    protected void updateName(String name, boolean notifyChange) {
        if (name != null) {
            String tag = getTag();
            AppLog.logDebug(tag, "trim name before update");
            name = name.trim();
        }
        super.updateName(name, notifyChange);
    }

    /**
     * Connected-state handler: it always queues firmware, Bluetooth control and password tasks
     * itself, but queues RSSI, tilt and indicator tasks only for messages the base handler does
     * not take.
     */
    protected class ConfigMessageState extends AbstractDeviceController.ConnectedHandler {
        ConfigMessageState(DeviceEngine owner) {
            super(owner);
        }

        @Override
        public void removeFirmwareUpdateTasks() {
            AppLog.logDebug(getTag(), "removeFirmwareUpdateTask()");
            // Iterates over a copy so that tasks can be removed from the live queue without a
            // ConcurrentModificationException.
            for (OadTask task : new ArrayList<>(queue)) {
                if (task instanceof FirmwareUpdateTask) {
                    queue.remove(task);
                }
            }
            // A running firmware update is cancelled and cleared, and the next queued task is
            // started, so the queue does not stall behind it.
            if (currentTask != null && currentTask instanceof FirmwareUpdateTask) {
                currentTask.cancel();
                currentTask = null;
                executeNextTask();
            }
        }

        @Override
        public boolean processMessage(Message message) {
            OadTask handler;
            switch (message.what) {
                case 1017: {
                    ValueStore extra = (ValueStore)message.obj;
                    String path = (String)extra.get("attachments.key.string");
                    // A stored string path takes priority; the Uri under the object key is used
                    // only when no path is stored.
                    handler = path != null ? new FirmwareUpdateTask(path)
                            : new FirmwareUpdateTask((Uri)extra.get("attachments.key.object"));
                    addTask(handler);
                    break;
                }
                case 1604: {
                    ValueStore extra = (ValueStore)message.obj;
                    boolean flag = (Boolean)extra.get("attachments.key.boolean");
                    SetBluetoothControlTask command = new SetBluetoothControlTask();
                    command.setEnabled(flag);
                    addTask(command);
                    break;
                }
                case 1102: {
                    ValueStore extra = (ValueStore)message.obj;
                    String prev = (String)extra.get("attachment.password");
                    String next = (String)extra.get("attachment.password.new");
                    ChangePasswordTask command = new ChangePasswordTask(prev, next);
                    addTask(command);
                    break;
                }
                default: {
                    // the base handler gets the first chance at all other messages
                    if (super.processMessage(message)) {
                        return true;
                    }
                    // These four codes are reached only when the base handler returned false, so
                    // any base handling of the same code wins.
                    switch (message.what) {
                        case 1601: {
                            addTask(new ReadRssiTask());
                            break;
                        }
                        case 1602: {
                            addTask(new ResetTiltTask());
                            break;
                        }
                        case 1603: {
                            ValueStore extra = (ValueStore)message.obj;
                            int sensitivity = (int)extra.get("attachments.key.integer");
                            SetTiltSensitivityTask command = new SetTiltSensitivityTask();
                            command.setSensitivity(sensitivity);
                            addTask(command);
                            break;
                        }
                        case 1600: {
                            ValueStore extra = (ValueStore)message.obj;
                            boolean flag = (boolean)extra.get("attachments.key.boolean");
                            SetIndicatorTask command = new SetIndicatorTask();
                            command.setEnabled(flag);
                            addTask(command);
                            break;
                        }
                        default: {
                            return false;
                        }
                    }
                }
            }
            return true;
        }
    }

    /**
     * Connecting-state handler: its task chain comes from buildTransitions, and it does not run
     * the base completion step when the device reports work mode 1.
     */
    private class ConfigReadState extends AbstractDeviceController.ConnectingHandler {

        ConfigReadState(DeviceEngine owner) {
            super(owner);
        }

        @Override
        protected LinkedHashMap createBaseTransitions() {
            return getStateMap();
        }

        @Override
        protected Map createPredefinedTasks() {
            return buildTransitions();
        }

        @Override
        protected void onAllTasksDone() {
            int mode = DeviceConfigManager.this.getWorkMode();
            // work mode 1 is OTA
            if (mode == 1) {
                return;
            } else {
                super.onAllTasksDone();
            }
        }

        @Override
        public void onDone() {
            // After the work-mode read, a mode of 1 re-initialises the finished task with a null
            // third argument before the base onDone runs, and the log records that the other reads
            // stop.
            if (currentTask instanceof ReadWorkModeTask) {
                ReadWorkModeTask task = (ReadWorkModeTask)currentTask;
                int mode = task.getResult().getWorkMode();
                // work mode 1 is OTA
                if (mode == 1) {
                    String tag = getTag();
                    String methodTag = "work mode is ota, stop reading other values";
                    AppLog.logDebug(tag, methodTag);
                    currentTask.init(DeviceConfigManager.this, this, null);
                }
            }
            super.onDone();
        }

        @Override
        protected LinkedHashMap buildTransitions() {
            LinkedHashMap base = createBaseTransitions();
            Class last = null;
            if (!base.isEmpty()) {
                // Relies on LinkedHashMap insertion order: the first key put into the base map is
                // the entry point of the read chain.
                last = (Class)base.keySet().iterator().next();
            }
            LinkedHashMap map = new LinkedHashMap();
            map.put(ConnectTask.class, DiscoverTask2.class);
            map.put(DiscoverTask2.class, CheckPasswordTask.class);
            map.put(CheckPasswordTask.class, ReadNameTask.class);
            // The password-creation and password-verification paths rejoin the chain at the name
            // read, just like the plain password check.
            map.put(CreateUserPasswordTask.class, ReadNameTask.class);
            map.put(VerifyUserPasswordTask.class, ReadNameTask.class);
            map.put(ReadNameTask.class, ReadWorkModeTask.class);
            // With an empty base map last stays null, so ReadWorkModeTask maps to null.
            map.put(ReadWorkModeTask.class, last);
            // Added last, so a base entry whose key is already used above replaces the prefix
            // entry.
            map.putAll(base);
            return map;
        }
    }

    @Override
    protected LinkedHashMap<Class, Class> getStateMap(){
        LinkedHashMap mapState = new LinkedHashMap();
        mapState.put(ReadConfigTask.class, CloseEngineerModeIfNeedTask.class);
        mapState.put(CloseEngineerModeIfNeedTask.class, EnablePowerControlNotificationTask.class);
        mapState.put(EnablePowerControlNotificationTask.class, ReadBasicInformationTask.class);
        mapState.put(ReadBasicInformationTask.class, ChannelValueTask.class);
        mapState.put(ChannelValueTask.class, GetChannelNamesTask.class);
        mapState.put(GetChannelNamesTask.class, PresetConfigurationTask.class);
        mapState.put(PresetConfigurationTask.class, AllPresetValuesTask.class);
        mapState.put(AllPresetValuesTask.class, PresetNamesTask.class);
        mapState.put(PresetNamesTask.class, GroupValuesTask.class);
        mapState.put(GroupValuesTask.class, GroupNamesTask.class);
        mapState.put(GroupNamesTask.class, GetTimerValuesTask.class);
        mapState.put(GetTimerValuesTask.class, GetSensorDataTask.class);

        return mapState;
    }

    @Override
    public boolean getLock() {
        return true;
    }

    @Override
    public boolean getBluetoothControl() {
        // Returns the flag last copied from bit 5 by applyConfig.
        return bluetoothControl;
    }
}
