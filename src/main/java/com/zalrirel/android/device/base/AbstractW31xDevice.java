/*
 * Keeps a cached copy of a device's configuration and tilt state, and turns user requests into
 * queued BLE tasks. The public setters and resetTilt post handler messages 1600, 1602, 1603 and
 * 1604, which MessageHandler turns into tasks. When tasks finish, handleTaskEvent passes the
 * results to applyConfig and the update methods. Those methods change a field and raise a notify
 * event unless silent, while handleTaskError maps failures to codes 20600 to 20603. While
 * connecting, ConfigHandler runs the transitions from getStateMap, which puts ReadConfigTask ahead
 * of the base transitions. Subclasses must override createProfile.
 */
package com.zalrirel.android.device.base;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;
import android.os.Message;

import com.zalrirel.android.ble.connection.DeviceEngine;
import com.zalrirel.android.ble.oad.task.OadTask;
import com.zalrirel.android.ble.oad.task.OadTaskController;
import com.zalrirel.android.ble.oad.task.ReadRssiTask;
import com.zalrirel.android.ble.characteristic.CompatibilityProfile;
import com.zalrirel.android.ble.characteristic2.GroupValueCharacteristic;
import com.zalrirel.android.ble.characteristic2.SensorCharacteristic;
import com.zalrirel.android.device.task.GetSensorDataTask;
import com.zalrirel.android.config.model.ConfigCharacteristic;
import com.zalrirel.android.config.task.ReadConfigTask;
import com.zalrirel.android.config.task.ResetTiltTask;
import com.zalrirel.android.config.task.SetBluetoothControlTask;
import com.zalrirel.android.config.task.SetIndicatorTask;
import com.zalrirel.android.config.task.SetTiltSensitivityTask;
import com.zalrirel.android.util.AppLog;
import com.zalrirel.android.util.ValueStore;

import java.util.LinkedHashMap;

public abstract class AbstractW31xDevice extends com.zalrirel.android.device.control.AbstractDeviceController
{

    /**
     * Cached device state, filled from ReadConfigTask results. In this class, lock, mode, alarm,
     * buzzer, light and vibration change only in applyConfig and raise no events; the other fields
     * go through update methods that can notify.
     */
    private boolean lock;
    private boolean indicator;
    protected boolean mode;
    private int tiltSensitivity;
    protected boolean alarm;
    protected boolean buzzer;
    protected boolean light;
    private boolean tilt;
    protected boolean vibration;
    protected boolean bluetoothControl;

    /**
     * initialize runs inside this constructor, so a subclass's createProfile override executes
     * before that subclass's own field initializers have run and sees its fields at default
     * values.
     */
    public AbstractW31xDevice(Context context, String addr, String name, Looper looper, boolean quitLooperOnDestroy)
    {
        super(context, addr, name, looper, quitLooperOnDestroy);
        initialize();
    }

    public AbstractW31xDevice(Context context, BluetoothDevice device, int connection, boolean enabled,
                              Looper looper, boolean quitLooperOnDestroy)
    {
        super(context, device, connection, enabled, looper, quitLooperOnDestroy);
        initialize();
    }

    /**
     * Copies flag bits 0, 1, 2, 3 and 6 and extra flag A straight into fields. Indicator (bit 7),
     * Bluetooth control (extra flag B) and tilt sensitivity go through the update methods so that
     * changes can raise events.
     */
    private void applyConfig(ConfigCharacteristic config, boolean silent)
    {
        AppLog.logDebug(getTag(), "updateConfigInternal(., " + silent + ")");
        mode = config.getFlagBit0();
        alarm = config.getFlagBit1();
        buzzer = config.getFlagBit2();
        light = config.getFlagBit3();
        vibration = config.getFlagBit6();
        lock = config.getExtraFlagA();
        updateIndicator(config.getFlagBit7(), silent);
        updateBluetoothControl(config.getExtraFlagB(), silent);
        // A negative percent is skipped: for example -1 leaves tiltSensitivity at its previous
        // value, while 0 is applied.
        if (config.getPercent() >= 0)
            updateTiltSensitivity(config.getPercent(), silent);
    }

    private void initialize()
    {
        // createProfile throws here, so a subclass must override it, or both constructors fail.
        protocol = createProfile();
        setControlFactory(new ControlDecoder());
    }

    @Override
    protected OadTaskController createConnectedTasks()
    {
        // Created on first use and then reused, so every later call returns the same controller
        // and its queued tasks.
        if (connectedHandler == null)
            connectedHandler = new MessageHandler(this);
        return connectedHandler;
    }

    @Override
    protected OadTaskController createConnectingTasks()
    {
        if (connectingHandler == null)
            connectingHandler = new ConfigHandler(this);
        return connectingHandler;
    }

    /**
     * Default for subclasses to replace; the returned profile becomes protocol, which
     * getHardwareVersion reads.
     */
    protected CompatibilityProfile createProfile()
    {
        throw new RuntimeException();
    }

    @Override
    protected void applyState(OadTask task, Class type)
    {
        // Sensor-data tasks get the fixed range (0, 0) instead of the state the superclass would
        // apply; every other task type is left to the superclass.
        if (task instanceof GetSensorDataTask)
            ((GetSensorDataTask)task).setRange(0, 0);
        else
            super.applyState(task, type);
    }

    @Override
    protected void handleTaskEvent(OadTaskController taskController, OadTask task)
    {
        // Passed as silent: while the controller reports not done, results update fields without
        // raising events; once it is done, changes notify listeners.
        boolean flag = !taskController.isDone();
        // The first matching type wins. A successful ResetTiltTask clears tilt to false without
        // reading it back, and any task type not listed falls through to the superclass.
        if (task instanceof ReadConfigTask)
            applyConfig(((ReadConfigTask)task).getConfig(), flag);
        else if (task instanceof SetIndicatorTask)
            updateIndicator(((SetIndicatorTask)task).getResultConfig().getFlagBit7(), flag);
        else if (task instanceof ResetTiltTask)
            updateTilt(false, flag);
        else if (task instanceof SetTiltSensitivityTask)
            updateTiltSensitivity(((SetTiltSensitivityTask)task).getResultConfig().getPercent(), flag);
        else if (task instanceof SetBluetoothControlTask)
            updateBluetoothControl(((SetBluetoothControlTask)task).getResultConfig().getExtraFlagB(), flag);
        else
            super.handleTaskEvent(taskController, task);
    }

    @Override
    protected void handleTaskError(OadTaskController taskController, OadTask task, int error)
    {
        boolean flag = !taskController.isDone();
        // These four task types replace the task's own error with a fixed code (20600 to 20603),
        // and the error argument is dropped; any other task passes its error to the superclass.
        if (task instanceof SetIndicatorTask) {
            notifyError(20600, flag);
        } else if (task instanceof ResetTiltTask) {
            notifyError(20601, flag);
        } else if (task instanceof SetTiltSensitivityTask) {
            notifyError(20602, flag);
        } else if (task instanceof SetBluetoothControlTask) {
            notifyError(20603, flag);
        } else {
            super.handleTaskError(taskController, task, error);
        }
    }

    @Override
    protected void updateRelay(GroupValueCharacteristic cmd, boolean silent)
    {
    }

    @Override
    protected void updateSensor(SensorCharacteristic command, boolean silent)
    {
        AppLog.logDebug(getTag(), "updateSensorValueInternal(., " + silent + ")");
        // getValue must hold at least three elements. Tilt becomes true when the third is above
        // zero and false for zero or a negative value.
        updateTilt(command.getValue()[2] > 0, silent);
    }

    protected void updateIndicator(boolean enabled, boolean silent)
    {
        AppLog.logDebug("AbstractW31xDevice", "updateIndicatorInternal(" + enabled + ", " + silent + ")");
        // Same pattern in every update method: the field changes and event 10600 fires only on a
        // real change, so repeating the current value, even when not silent, raises nothing.
        if (indicator != enabled)
        {
            indicator = enabled;
            if (!silent)
                notifyEvent(10600, Boolean.valueOf(enabled));
        }
    }

    @Override
    protected LinkedHashMap<Class, Class> getStateMap()
    {
        // Builds a new map rather than changing the base one. ReadConfigTask is mapped to the base
        // map's first key and inserted first, followed by every base entry in order. For example,
        // base {A→B, B→null} becomes {ReadConfigTask→A, A→B, B→null}, and an empty base gives
        // {ReadConfigTask→null}.
        LinkedHashMap<Class, Class> baseMap = super.getStateMap();
        Class first;
        if (baseMap.isEmpty()) {
            first = null;
        } else {
            first = baseMap.keySet().iterator().next();
        }
        LinkedHashMap<Class, Class> map = new LinkedHashMap<>();
        map.put(ReadConfigTask.class, first);
        // If the base map already has ReadConfigTask as a key, putAll replaces its value but keeps
        // it first, because a LinkedHashMap keeps the first insertion position.
        map.putAll(baseMap);
        return map;
    }

    /**
     * Getters return cached values, which match the device only after a ReadConfigTask or a
     * matching task result has been applied.
     */
    public boolean getMode()
    {
        return mode;
    }

    public boolean getAlarm()
    {
        return alarm;
    }

    public boolean getBuzzer()
    {
        return buzzer;
    }

    public boolean getLight()
    {
        return light;
    }

    public boolean getVibration()
    {
        return vibration;
    }

    public boolean getLock()
    {
        return lock;
    }

    public boolean getIndicator()
    {
        return indicator;
    }

    public boolean getBluetoothControl()
    {
        return bluetoothControl;
    }

    public boolean getTilt()
    {
        return tilt;
    }

    public int getTiltSensitivity()
    {
        return tiltSensitivity;
    }

    public void resetTilt()
    {
        AppLog.logDebug("AbstractW31xDevice", "resetTilt()");
        // Removing first collapses repeated calls into one pending reset; a message already
        // handled has already queued its task.
        handler.removeMessages(1602);
        handler.sendEmptyMessage(1602);
    }

    public int getHardwareVersion()
    {
        // protocol must already have a matched rule. Exact float comparison against the literals
        // 8.2F, 8.3F and 4.2F gives 2; any other value, such as 8.1F or 8.21F, gives 1.
        float version = protocol.getMatchedRule().getFirstVersion();
        if ((version == 8.2F) || (version == 8.3F) || (version == 4.2F)) {
            return 2;
        }
        return 1;
    }

    /**
     * Sets tilt sensitivity through message 1603; a newer call replaces a pending one.
     */
    public void setTiltSensitivity(int sensitivity)
    {
        AppLog.logDebug("AbstractW31xDevice", "setTiltSensitivity(" + sensitivity + ")");
        handler.removeMessages(1603);
        ValueStore valueStore = new ValueStore();
        // The key and Integer type must match what MessageHandler reads for message 1603, or the
        // cast there fails.
        valueStore.put("attachments.key.integer", Integer.valueOf(sensitivity));
        handler.sendMessage(handler.obtainMessage(1603, valueStore));
    }

    public void setIndicator(boolean enabled)
    {
        AppLog.logDebug("AbstractW31xDevice", "setIndicator(" + enabled + ")");
        // As with the other setters, a pending request is dropped so that only the latest value
        // becomes a task.
        handler.removeMessages(1600);
        ValueStore value = new ValueStore();
        // MessageHandler reads this Boolean back under the same key for message 1600.
        value.put("attachments.key.boolean", Boolean.valueOf(enabled));
        handler.sendMessage(handler.obtainMessage(1600, value));
    }

    protected void updateBluetoothControl(boolean enabled, boolean silent)
    {
        AppLog.logDebug("AbstractW31xDevice", "updateBluetoothControlInternal(" + enabled + ", " + silent + ")");
        if (bluetoothControl != enabled)
        {
            bluetoothControl = enabled;
            if (!silent)
                notifyEvent(10603, Boolean.valueOf(enabled));
        }
    }

    /**
     * Raises event 10601 with the new value only when it differs from the cached one.
     */
    protected void updateTiltSensitivity(int sensitivity, boolean silent)
    {
        AppLog.logDebug("AbstractW31xDevice", "updateTiltSensitivityInternal(" + sensitivity + ", " + silent + ")");
        if (tiltSensitivity != sensitivity)
        {
            tiltSensitivity = sensitivity;
            if (!silent)
                notifyEvent(10601, Integer.valueOf(sensitivity));
        }
    }

    /**
     * Event 10602 carries the updated tilt value, and only on a change.
     */
    protected void updateTilt(boolean value, boolean silent)
    {
        AppLog.logDebug("AbstractW31xDevice", "updateTiltInternal(" + value + ", " + silent + ")");
        if (tilt != value)
        {
            tilt = value;
            if (!silent)
                notifyEvent(10602, Boolean.valueOf(tilt));
        }
    }

    public void setBluetoothControl(boolean enabled)
    {
        AppLog.logDebug("AbstractW31xDevice", "setBluetoothControl(" + enabled + ")");
        // Message 1604 becomes a SetBluetoothControlTask; a successful result comes back through
        // handleTaskEvent and may raise event 10603.
        handler.removeMessages(1604);
        ValueStore value = new ValueStore();
        value.put("attachments.key.boolean", Boolean.valueOf(enabled));
        handler.sendMessage(handler.obtainMessage(1604, value));
    }

    /**
     * The superclass handler gets each message first; a code it consumes never reaches the cases
     * below, and unknown codes return false.
     */
    protected class MessageHandler extends com.zalrirel.android.device.control.AbstractDeviceController.ConnectedHandler
    {
        public MessageHandler(DeviceEngine engine)
        {
            super(engine);
        }

        @Override
        public boolean processMessage(Message msg)
        {
            if (super.processMessage(msg))
                return true;
            SetIndicatorTask indicatorTask;
            SetTiltSensitivityTask tiltSensitivityTask;
            SetBluetoothControlTask bluetoothControlTask;
            switch (msg.what)
            {
                default:
                    return false;
                case 1600:
                    indicatorTask = new SetIndicatorTask();
                    // msg.obj must be a ValueStore holding a Boolean under this key, as
                    // setIndicator stores it; any other type fails the cast.
                    indicatorTask.setEnabled(((Boolean)((ValueStore)msg.obj).get("attachments.key.boolean")).booleanValue());
                    addTask(indicatorTask);
                    return true;
                case 1601:
                    // 1601 carries no payload and queues an RSSI read; no method in this class
                    // posts it.
                    addTask(new ReadRssiTask());
                    return true;
                case 1602:
                    addTask(new ResetTiltTask());
                    return true;
                case 1603:
                    tiltSensitivityTask = new SetTiltSensitivityTask();
                    tiltSensitivityTask.setSensitivity(((Integer)((ValueStore)msg.obj).get("attachments.key.integer")).intValue());
                    addTask(tiltSensitivityTask);
                    return true;
                case 1604:
                    bluetoothControlTask = new SetBluetoothControlTask();
                    bluetoothControlTask.setEnabled(((Boolean)((ValueStore)msg.obj).get("attachments.key.boolean")).booleanValue());
                    addTask(bluetoothControlTask);
                    return true;
            }
        }
    }

    /**
     * Connecting transitions come from the outer getStateMap, so a subclass overriding getStateMap
     * changes the connect sequence, which by default starts with ReadConfigTask.
     */
    private class ConfigHandler extends com.zalrirel.android.device.control.AbstractDeviceController.ConnectingHandler
    {
        public ConfigHandler(DeviceEngine engine)
        {
            super(engine);
        }

        @Override
        protected LinkedHashMap<Class, Class> createBaseTransitions()
        {
            return AbstractW31xDevice.this.getStateMap();
        }
    }

    public class ChannelValueNode extends com.zalrirel.android.device.control.AbstractDeviceController.AbstractScreen
    {
        public ChannelValueNode(int index, int value, int channel)
        {
            super(index, value, -1, channel);
        }

        @Override
        public boolean refreshLinked()
        {
            // The superclass result is returned unchanged; the timer is only aligned as a side
            // effect. A non-null value holder must be a ChannelTimer, or the cast throws.
            boolean bool = super.refreshLinked();
            ChannelTimer timer = (ChannelTimer)getValueHolder();
            // Writes only when the trigger or threshold differ, setting the trigger to
            // CHANNEL_VALUE and the threshold to the current screen value.
            if ((timer != null) && ((timer.trigger != ChannelTimer.TimerTrigger.CHANNEL_VALUE) || (timer.threshold != getScreenValue())))
            {
                timer.trigger = ChannelTimer.TimerTrigger.CHANNEL_VALUE;
                timer.threshold = getScreenValue();
            }
            return bool;
        }
    }

    public class CounterNode extends com.zalrirel.android.device.control.AbstractDeviceController.AbstractColorLed
    {
        public CounterNode(int index, int value)
        {
            super(index, value, -1, -1);
        }

        @Override
        public boolean isActive()
        {
            // Any non-zero red value counts as active; only red equal to 0 defers to the
            // superclass.
            if (getRed() == 0)
                return super.isActive();
            return true;
        }

        @Override
        public boolean refreshLinked()
        {
            // Never reports a linked change, whatever the superclass would have returned.
            return false;
        }
    }

    public class FixedNode extends com.zalrirel.android.device.control.AbstractDeviceController.AbstractRelay
    {
        public FixedNode(int index, int value, int subIndex)
        {
            super(index, value, subIndex, -1, -1);
        }

        @Override
        public boolean refreshLinked()
        {
            // Always false: this node never reports a linked change.
            return false;
        }
    }

    public class GroupDescriptor extends com.zalrirel.android.device.control.AbstractDeviceController.AbstractPreset
    {
        public GroupDescriptor(int index, int indexValue, int groupIndex)
        {
            super(index, indexValue, groupIndex);
        }
    }

    public class ItemDescriptor extends com.zalrirel.android.device.control.AbstractDeviceController.AbstractIndexedGroup
    {
        public ItemDescriptor(int index)
        {
            super(index, -1);
        }
    }
}
