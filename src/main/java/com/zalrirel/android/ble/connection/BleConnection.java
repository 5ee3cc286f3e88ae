/*
 * Manages the lifecycle of one BLE device as a state machine with unavailable, available,
 * connecting, connected, paused, disconnecting and destroyed states. Public calls, scan results
 * and GATT callbacks are each packed into a ValueStore and posted to the handler, and the current
 * state's processMessage decides what happens. Connecting, connected and disconnecting each run an
 * OadTaskController from the subclass; it sees every message first, and its outcome drives the
 * next transition. Disconnecting and paused hold a chained nextState that later messages can
 * retarget. setConnector and setListener must each be called exactly once, and the connector must
 * be set before any scan result is applied.
 */
package com.zalrirel.android.ble.connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalrirel.android.ble.characteristic.CharacteristicData;
import com.zalrirel.android.ble.task.password.ReadNameTask;
import com.zalrirel.android.ble.oad.task.DiscoverTask2;
import com.zalrirel.android.ble.oad.task.FirmwareUpdateTask;
import com.zalrirel.android.ble.oad.task.OadTask;
import com.zalrirel.android.ble.oad.task.OadTaskController;
import com.zalrirel.android.ble.oad.task.ReadFirmwareRevisionTask;
import com.zalrirel.android.ble.oad.task.ReadHardwareRevisionTask;
import com.zalrirel.android.ble.oad.task.ReadRssiTask;
import com.zalrirel.android.ble.oad.task.ReadSoftwareRevisionTask;
import com.zalrirel.android.ble.gatt.GattConnector;
import com.zalrirel.android.ble.gatt.GattListener;
import com.zalrirel.android.util.AndroidUtils;
import com.zalrirel.android.util.AppLog;
import com.zalrirel.android.util.ValueStore;
import com.zalrirel.android.state.State;
import com.zalrirel.android.state.StateMachine;

/**
 * The class to encapsulate the way to communicating with a Ble device.
 */
public abstract class BleConnection extends StateMachine implements DeviceEngine {

    /**
     * Static, so it is shared by every instance. When true, AvailableState.enter turns notifying
     * on for a saved device that the user has not disconnected, which makes entering
     * AvailableState go straight to connecting.
     */
    private static boolean sAutoResume = false;

    /*
     * switch for automatic notifying and connecting
     */
    private static boolean sEnabled = true;

    /** GATT client */
    private GattConnector connector;
    /**
     * Set once through setListener. notifyEvent skips delivery while it is null, so events raised
     * before the listener is set, including those from the constructors' first transition, are
     * dropped.
     */
    private DeviceEngine.Listener listener;

    // the BLE device connected to, which normally can only be valid after
    // onScanned() is called.
    protected BluetoothDevice device;

    /**
     * True for devices built from a known name and address. Together with sAutoResume and
     * userDisconnected, it decides whether AvailableState.enter turns notifying on.
     */
    private boolean saved;

    // set by disconnectDevice(), cleared by connectDevice()
    private boolean userDisconnected;

    /**
     * Returned by getContext for subclasses and tasks; the class itself does not otherwise use it.
     */
    protected Context context;


    // == states ==
    private UnavailableState unavailableState;
    /**
     * initStates creates every state object once and reuses it on each visit, so fields such as a
     * state's task controller and nextState survive between visits unless exit resets them.
     */
    private AvailableState availableState;
    private ConnectingState connectingState;
    private ConnectedState connectedState;
    private PausedState pausedState;
    private DisconnectingState disconnectingState;
    private DestroyedState destroyedState;

    /**
     * Becomes true only when the connected-state tasks finish with DONE. ConnectedState clears it
     * on both enter and exit.
     */
    private boolean tasksDone;
    /**
     * Doubles as the ready flag returned by isReady. While it is true, entering AvailableState
     * moves straight to ConnectingState. notifyError with disconnect=true and disconnectDevice
     * clear it; entering ConnectedState sets it.
     */
    private boolean notifying;

    /* rssi value */
    private int rssi = 10000;
    /**
     * While true, each completed ReadRssiTask, and each progress flag 100006, posts
     * EV_MSG_REFRESH_RSSI again 3000 ms later, which keeps a periodic RSSI read going.
     * ConnectedState.exit clears it.
     */
    private boolean refreshRssi;

    /**
     * Never holds null once updateName has run, because updateName stores "" in place of a null
     * name. The scanner constructor also maps a null name to "".
     */
    private String deviceName;

    /* MAC address */
    private String deviceAddress;

    /**
     * These three revisions stay null until the first update. The update methods always treat a
     * stored null as a change.
     */
    private String hardwareRevision;
    private String firmwareRevision;
    private String softwareRevision;

    /* handler messages */
    private final static int EV_MSG_CONNECT = 1000;
    /**
     * Handler message codes sit in the 1000 range, listener event codes in the 10000 range and
     * error codes in the 20000 range, so the three sets never overlap.
     */
    private final static int EV_MSG_DISCONNECT = 1001;
    private final static int EV_MSG_RESUME = 1002;
    private final static int EV_MSG_PAUSE = 1003;
    private final static int EV_MSG_DESTROY = 1004;
    private final static int EV_MSG_DEVICE_SCANNED = 1005;
    private final static int EV_MSG_BLUETOOTH_STATED_CHANGED = 1006;
    private final static int EV_MSG_BOND_STATE_CHANGED = 1007;
    private final static int EV_MSG_GATT_CONNECTION_STATE_CHANGED = 1008;
    private final static int EV_MSG_GATT_SERVICES_DISCOVERED = 1009;
    private final static int EV_MSG_GATT_CHARACTERISTIC_READ = 1010;
    private final static int EV_MSG_GATT_CHARACTERISTIC_WRITE = 1011;
    private final static int EV_MSG_GATT_CHARACTERISTIC_CHANGED = 1012;
    private final static int EV_MSG_GATT_DESCRIPTOR_READ = 1013;
    private final static int EV_MSG_GATT_DESCRIPTOR_WRITE = 1014;
    private final static int EV_MSG_GATT_READ_REMOTE_RSSI = 1015;
    private final static int EV_MSG_SCAN_TIMEOUT = 1016;
    private final static int EV_MSG_FIRMWARE_UPDATE = 1017;
    private final static int EV_MSG_TASK_CANCEL = 1018;
    private final static int EV_MSG_REFRESH_RSSI = 1019;

    /* events passed to the listener */
    private final static int EV_DEVICE_STATE_CHANGED = 10000;
    /**
     * Passed as the what argument of Listener.onEvent. EV_ERROR carries an Integer error code as
     * the event object, and EV_DEVICE_STATE_CHANGED carries one of the STATE_* ids.
     */
    private final static int EV_ERROR = 10001;
    private final static int EV_DEVICE_RSSI_CHANGED = 10002;
    private final static int EV_DEVICE_NAME_CHANGED = 10003;
    private final static int EV_SOFTWARE_REVISION_CHANGED = 10004;
    private final static int EV_HARDWARE_REVISION_CHANGED = 10006;
    private final static int EV_TASKS_DONE = 10007;
    private final static int EV_FIRMWARE_REVISION_CHANGED = 10008;
    private final static int EV_NOTIFICATION_STATUS_CHANGED = 10009;

    /* error codes */
    private final static int ERR_CONNECT_FAILED = 20000;
    /**
     * handleTaskError also passes numeric codes in the same 20000 range straight to notifyError.
     */
    private final static int ERR_CONNECTION_LOST = 20001;
    private final static int ERR_CONNECTED_TASKS_FAILED = 20005;

    /* message attachment keys */
    private final static String KEY_BLE_DEVICE = "attachment.ble_device";
    /**
     * These are keys into the ValueStore carried as message.obj. Each builder and its matching
     * handler must use the same key.
     */
    private final static String KEY_BLE_DEVICE_RSSI = "attachment.ble_device.rssi";
    private final static String KEY_BLE_STATE = "attachment.ble.state";
    private final static String KEY_GATT_STATUS = "attachment.gatt.status";
    private final static String KEY_GATT_STATE = "attachment.gatt.state";
    private final static String KEY_GATT_RSSI = "attachment.gatt.rssi";
    private final static String KEY_GATT_CHARACTERISTIC_DATA = "attachment.gatt.characteristic.data";
    private final static String KEY_GATT_DESCRIPTOR = "attachment.gatt.descriptor";
    /**
     * A firmware update request stores either a String path under BUNDLE_KEY_STRING or a Uri under
     * BUNDLE_KEY_OBJECT; ConnectedState checks for the string first.
     */
    private final static String BUNDLE_KEY_STRING = "attachments.key.string";
    private final static String BUNDLE_KEY_OBJECT = "attachments.key.object";

    /**
     * states for BleConnection
     */
    private final static int STATE_UNAVAILABLE = 0;
    /**
     * getState returns these ids through each state's getStateId, and EV_DEVICE_STATE_CHANGED
     * events carry them.
     */
    private final static int STATE_AVAILABLE = 1;
    private final static int STATE_CONNECTING = 2;
    private final static int STATE_CONNECTED = 3;
    private final static int STATE_PAUSED = 4;
    private final static int STATE_DISCONNECTING = 5;
    private final static int STATE_DESTROYED = 6;

    /**
     * Used as the log tag. Each stateful inner class also reads it once, when initStates
     * constructs it, to build its logTag.
     */
    @Override
    abstract protected String getTag();

    /**
     * Called lazily, the first time ConnectedState is entered. The controller is then reused on
     * every later entry and reset on each exit.
     */
    abstract protected OadTaskController createConnectedTasks();

    /**
     * Called lazily, the first time ConnectingState is entered. The same controller is reused on
     * later entries.
     */
    abstract protected OadTaskController createConnectingTasks();

    /**
     * Called lazily, the first time DisconnectingState is entered. The same controller is reused
     * on later entries.
     */
    abstract protected OadTaskController createDisconnectingTasks();

    /**
     * Does nothing by default. Connecting and connected states forward characteristic data from
     * their task controllers here, so a subclass can override it to receive that data.
     */
    protected void handleTaskGattEvent(OadTaskController tasks, CharacteristicData data) {
    }

    /**
     * Handle the status change event.
     */
    protected void handleTaskEvent(OadTaskController tasks, OadTask task) {
        // While the controller has not finished its run, results are stored without raising
        // events. Only after the run is done does a change reach the listener. For example, an
        // RSSI refresh read after the connected tasks are done does fire EV_DEVICE_RSSI_CHANGED.
        boolean silently = !tasks.isDone();
        if (task instanceof ReadHardwareRevisionTask) {  // hardware revision
            ReadHardwareRevisionTask readTask = (ReadHardwareRevisionTask) task;
            updateHardwareRevision(readTask.getResult().getHardwareRevision(), silently);
        } else if (task instanceof ReadFirmwareRevisionTask) {  // firmware revision
            ReadFirmwareRevisionTask readTask = (ReadFirmwareRevisionTask) task;
            updateFirmwareRevision(readTask.getResult().getFirmwareRevision(), silently);
        } else if (task instanceof ReadSoftwareRevisionTask) {   // software revision
            ReadSoftwareRevisionTask readTask = (ReadSoftwareRevisionTask) task;
            updateSoftwareRevision(readTask.getResult().getSoftwareRevision(), silently);
        } else if (task instanceof ReadNameTask) {
            ReadNameTask readTask = (ReadNameTask) task;
            updateName(readTask.getNameState().getName(), silently);
        } else if (task instanceof ReadRssiTask) {
            ReadRssiTask rssiTask = (ReadRssiTask) task;
            updateRssi(rssiTask.getRssi(), silently);
            // Keeps the RSSI refresh cycle going: the next read is requested 3000 ms after this
            // one completes.
            if (refreshRssi) {
                handler.sendEmptyMessageDelayed(EV_MSG_REFRESH_RSSI,
                        3000);
            }
        } else if (task instanceof DiscoverTask2) {
            // One discovery task delivers all three revisions, and each is compared and stored
            // separately.
            DiscoverTask2 discoverTask = (DiscoverTask2) task;
            updateHardwareRevision(discoverTask.getHardwareRevision(), silently);
            updateFirmwareRevision(discoverTask.getFirmwareRevision(), silently);
            updateSoftwareRevision(discoverTask.getSoftwareRevision(), silently);
        }
    }

    /**
     * Receives the progress value from onTaskProgress as flag and maps selected values to error
     * codes. For example, 100003 calls notifyError(20004, true), which clears notifying and emits
     * EV_ERROR 20004. 100019 emits 20002 but leaves notifying set. Unlisted flags are ignored. No
     * case here changes state itself.
     */
    protected void handleTaskError(OadTaskController tasks, OadTask task,
                                   int flag) {
        switch (flag) {
            case 100003:
                notifyError(20004, true);
                break;
            // This flag raises no error. It only reschedules the RSSI refresh, so the periodic
            // read continues after a failed read.
            case 100006:
                if (refreshRssi) {
                    handler.sendEmptyMessageDelayed(EV_MSG_REFRESH_RSSI,
                            3000);
                }
                break;
            case 100015:
                notifyError(20003, true);
                break;
            case 100019:
                notifyError(20002, false);
                break;
            case 100106:
                notifyError(20100, true);
                break;
            case 100107:
                notifyError(20101, true);
                break;
            case 100108:
                notifyError(20103, true);
                break;
            case 100109:
                notifyError(20104, false);
                break;
            default:
                break;
        }
    }

    /**
     * Readiness is the notifying flag, so anything that clears notifying also stops automatic
     * connection from AvailableState.
     */
    @Override
    public boolean isReady() {
        return notifying;
    }

    /**
     * Builds no state objects and sets no device fields.
     */
    protected BleConnection() {
    }

    /*
     * known device, given by name and address
     */
    public BleConnection(Context context, String name, String address,
                         Looper looper, boolean quitLoopOnDestroy) {
        super(looper);
        this.quitLooperOnDestroy = quitLoopOnDestroy;
        this.context = context;
        deviceName = name;
        deviceAddress = address;
        // A known device that has not been scanned yet starts with rssi -1.
        rssi = -1;
        // A device built from a stored name and address counts as saved, which lets auto-resume
        // apply to it.
        setSaved(true);
        initStates();
        // Stays unavailable until onScanned delivers the device, which sets device and moves to
        // AvailableState.
        transitionTo(unavailableState);
    }

    // device found by the BLE scanner
    public BleConnection(Context context, BluetoothDevice device, int rssi,
                         boolean connectable, Looper looper,
                         boolean quitLoopOnDestroy) {
        super(looper);
        this.quitLooperOnDestroy = quitLoopOnDestroy;
        this.context = context;
        this.device = device;
        deviceName = this.device.getName();
        // Keeps deviceName non-null, matching what updateName does.
        deviceName = deviceName == null ? "" : deviceName;
        deviceAddress = this.device.getAddress();
        // A non-connectable scan result keeps rssi -1 and starts unavailable rather than
        // available.
        if (connectable) {
            this.rssi = rssi;
        } else {
            this.rssi = -1;
        }
        initStates();
        transitionTo(connectable ? availableState : unavailableState);
    }

    /**
     * Order matters here. DisconnectingState and PausedState copy unavailableState into nextState
     * in their field initialisers, so unavailableState must be created before them; otherwise
     * their default target would be null.
     */
    private void initStates() {
        unavailableState = new UnavailableState();
        availableState = new AvailableState();
        connectingState = new ConnectingState();
        connectedState = new ConnectedState();
        pausedState = new PausedState();
        disconnectingState = new DisconnectingState();
        destroyedState = new DestroyedState();
    }

    /**
     * Null is stored as "". The stored name is replaced and EV_DEVICE_NAME_CHANGED is raised only
     * when the value differs and silently is false.
     */
    protected void updateName(String name, boolean silently) {
        AppLog.logVerbose(getTag(), "updateNameInternal(" + name + ", " + silently
                + ")");
        if (name == null) {
            name = "";
        }
        if (!AndroidUtils.isEqual(deviceName, name)) {
            deviceName = name;
            if (!silently) {
                notifyEvent(EV_DEVICE_NAME_CHANGED, name);
            }
        } else {
            AppLog.logVerbose(getTag(), "no change, do nothing");
        }
    }

    /**
     * Gatt callback
     */
    private GattListener gattCallback = new GattListener() {

        // Each callback below only packs its arguments into a ValueStore and posts it. The state
        // logic then runs on the handler's looper, in order with all other messages, instead of on
        // the calling thread.
        private ValueStore stateValues(int status, int state) {
            ValueStore values = new ValueStore();
            values.put(KEY_GATT_STATUS, status);
            values.put(KEY_GATT_STATE, state);
            return values;
        }

        private ValueStore rssiValues(int rssi, int status) {
            ValueStore values = new ValueStore();
            values.put(KEY_GATT_STATUS, status);
            values.put(KEY_GATT_RSSI, rssi);
            return values;
        }

        private ValueStore characteristicValues(CharacteristicData data,
                                                int status) {
            ValueStore values = new ValueStore();
            values.put(KEY_GATT_STATUS, status);
            values.put(KEY_GATT_CHARACTERISTIC_DATA, data);
            return values;
        }

        private ValueStore descriptorValues(BluetoothGattDescriptor descriptor,
                                            int status) {
            ValueStore values = new ValueStore();
            values.put(KEY_GATT_STATUS, status);
            values.put(KEY_GATT_DESCRIPTOR, descriptor);
            return values;
        }

        @Override
        public void onServicesDiscovered(int status) {
            // stateValues is reused here with state 0; the states read only what they need from
            // the bundle.
            handler.sendMessage(handler.obtainMessage(
                    BleConnection.EV_MSG_GATT_SERVICES_DISCOVERED,
                    stateValues(status, 0)));
        }

        @Override
        public void onConnectionStateChanged(int status, int newState) {
            handler.sendMessage(handler.obtainMessage(
                    BleConnection.EV_MSG_GATT_CONNECTION_STATE_CHANGED,
                    stateValues(status, newState)));
        }

        @Override
        public void onBondStateChanged(int status, int state) {
            handler.sendMessage(handler.obtainMessage(
                    BleConnection.EV_MSG_BOND_STATE_CHANGED,
                    stateValues(status, state)));
        }

        @Override
        public void onCharacteristicRead(CharacteristicData data, int status) {
            handler.sendMessage(handler.obtainMessage(
                    BleConnection.EV_MSG_GATT_CHARACTERISTIC_READ,
                    characteristicValues(data, status)));
        }

        @Override
        public void onCharacteristicWrite(CharacteristicData data, int status) {
            handler.sendMessage(handler.obtainMessage(
                    BleConnection.EV_MSG_GATT_CHARACTERISTIC_WRITE,
                    characteristicValues(data, status)));
        }

        @Override
        public void onCharacteristicChanged(CharacteristicData data) {
            // Change notifications have no status of their own, so 0, which equals
            // BluetoothGatt.GATT_SUCCESS, is stored.
            handler.sendMessage(handler.obtainMessage(
                    BleConnection.EV_MSG_GATT_CHARACTERISTIC_CHANGED,
                    characteristicValues(data, 0)));
        }

        @Override
        public void onDescriptorRead(BluetoothGattDescriptor descriptor,
                                     int status) {
            handler.sendMessage(handler.obtainMessage(
                    BleConnection.EV_MSG_GATT_DESCRIPTOR_READ,
                    descriptorValues(descriptor, status)));
        }

        @Override
        public void onDescriptorWrite(BluetoothGattDescriptor descriptor,
                                      int status) {
            handler.sendMessage(handler.obtainMessage(
                    BleConnection.EV_MSG_GATT_DESCRIPTOR_WRITE,
                    descriptorValues(descriptor, status)));
        }

        @Override
        public void onReadRemoteRssi(int rssi, int status) {
            handler.sendMessage(handler.obtainMessage(
                    BleConnection.EV_MSG_GATT_READ_REMOTE_RSSI,
                    rssiValues(rssi, status)));
        }


    };

    /**
     * getStateId lets getState turn whatever state is current into one of the STATE_* ints.
     */
    private abstract class BaseState implements State {
        public abstract int getStateId();
    }

    /**
     * Runs the subclass's connected tasks and reacts to link loss, pause, Bluetooth off, destroy
     * and firmware update requests. Every exit path goes through DisconnectingState, with its
     * target set before the transition.
     */
    private class ConnectedState extends BaseState implements
            OadTaskController.OadTaskControllerListener {

        private OadTaskController tasks;
        private final String logTag = getTag() + "." + "ConnectedState";

        @Override
        public int getStateId() {
            return STATE_CONNECTED;
        }

        @Override
        public void enter() {
            // notifying is set before the event and tasks.start is called last, so the listener
            // sees the connected state before any task result arrives.
            tasksDone = false;
            if (tasks == null) {
                tasks = createConnectedTasks();
                tasks.setListener(this);
            }
            // Marks the device ready. After a later link loss and rescan, AvailableState.enter
            // will then reconnect automatically unless something cleared notifying first.
            setNotifying(true);
            notifyEvent(EV_DEVICE_STATE_CHANGED, STATE_CONNECTED);
            tasks.start();
        }

        @Override
        public void processMessage(Message message) {
            // the tasks might consume certain messages in their processMessage(),
            // so they always get them first
            if (tasks.processMessage(message)) {
                return;
            }

            switch (message.what) {
                case EV_MSG_GATT_CONNECTION_STATE_CHANGED: {
                    ValueStore bundle = (ValueStore) message.obj;
                    int status = (Integer) bundle.get(BleConnection.KEY_GATT_STATUS);
                    int newState = (Integer) bundle.get(BleConnection.KEY_GATT_STATE);
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        switch (newState) {
                            case BluetoothProfile.STATE_CONNECTED:
                                AppLog.logWarn(getTag(),
                                        "why receive BluetoothGatt.STATE_CONNECTED when connected");
                                break;
                            // The error is raised with disconnect=false, so notifying stays true.
                            // Trace: disconnecting goes to its default target, unavailable; the
                            // next scan moves to available; enter sees isReady() and goes to
                            // connecting again.
                            case BluetoothProfile.STATE_DISCONNECTED:
                                notifyError(ERR_CONNECTION_LOST, false);
                                transitionTo(disconnectingState);
                                break;
                            default:
                                break;
                        }
                    } else {
                        // error occurred, quit immediately
                        notifyError(ERR_CONNECTION_LOST, false);
                        transitionTo(disconnectingState);
                    }
                    break;
                }
                case EV_MSG_DISCONNECT: {
                    transitionTo(disconnectingState);
                    break;
                }
                // Builds the chain disconnecting → paused → connecting: after the disconnect tasks
                // finish, the connection waits in paused, and resume goes back to connecting.
                case EV_MSG_PAUSE: {
                    transitionTo(disconnectingState.setNextState(pausedState
                            .setNextState(connectingState)));
                    break;
                }
                // Bluetooth switched off leads through disconnecting to unavailable. Turning it on
                // is not handled here.
                case EV_MSG_BLUETOOTH_STATED_CHANGED: {
                    ValueStore bundle = (ValueStore) message.obj;
                    boolean enabled = (Boolean) bundle
                            .get(BleConnection.KEY_BLE_STATE);
                    if (!enabled) {
                        transitionTo(disconnectingState
                                .setNextState(unavailableState));
                    }
                    break;
                }
                case EV_MSG_DESTROY: {
                    transitionTo(disconnectingState.setNextState(destroyedState));
                    break;
                }
                // A String path takes priority. The Uri is read only when no path was stored.
                case EV_MSG_FIRMWARE_UPDATE: {
                    ValueStore bundle = (ValueStore) message.obj;
                    String path = (String) bundle.get(BUNDLE_KEY_STRING);
                    if (path != null) {
                        tasks.addTask(new FirmwareUpdateTask(path));
                    } else {
                        tasks.addTask(new FirmwareUpdateTask((Uri) bundle.get(BUNDLE_KEY_OBJECT)));
                    }
                    break;
                }
                // Only firmware update tasks are removed; the other queued connected tasks stay.
                case EV_MSG_TASK_CANCEL: {
                    tasks.removeFirmwareUpdateTasks();
                    break;
                }
            }
        }

        @Override
        public void onTaskDone(OadTaskController tasks, OadTask task) {
            handleTaskEvent(tasks, task);
        }

        @Override
        public void onCharacteristicData(OadTaskController tasks,
                                         CharacteristicData data) {
            handleTaskGattEvent(tasks, data);
        }

        /**
         * DONE only records completion and tells the listener, and the state stays connected.
         * ERROR clears notifying through notifyError(…, true), so the device will not
         * auto-reconnect, and then it disconnects.
         */
        @Override
        public void onFinished(OadTaskController.OadTaskControllerListener.Outcome outcome) {
            AppLog.logDebug(logTag, "onPredefinedTasksOver(" + outcome + ")");
            switch (outcome) {
                case DONE:
                    tasksDone = true;
                    notifyEvent(EV_TASKS_DONE, null);
                    break;
                case ERROR:
                    notifyError(ERR_CONNECTED_TASKS_FAILED, true);
                    transitionTo(disconnectingState);
                    break;
                default:
                    break;
            }
        }

        /**
         * Progress values are routed to handleTaskError, which treats them as the flags it maps to
         * error codes.
         */
        @Override
        public void onTaskProgress(OadTaskController tasks, OadTask task,
                                   int progress) {
            handleTaskError(tasks, task, progress);
        }

        /**
         * The controller is reset so the next entry starts its tasks from the beginning.
         * refreshRssi is cleared, so a later setRefreshRssi(true) counts as a change and starts a
         * new refresh cycle.
         */
        @Override
        public void exit() {
            tasks.reset();
            tasksDone = false;
            refreshRssi = false;
        }

        @Override
        public String toString() {
            return "ConnectedState";
        }

    }

    /**
     * Runs the subclass's disconnect tasks and, whatever their outcome, moves to nextState.
     * nextState returns to unavailable on each exit, so callers must set it in the same expression
     * that starts the transition.
     */
    private class DisconnectingState extends BaseState implements
            OadTaskController.OadTaskControllerListener {

        private OadTaskController tasks;
        // where to go after the tasks are done
        private BaseState nextState = unavailableState;

        private final String logTag = getTag() + "." + "DisconnectingState";

        @Override
        public int getStateId() {
            return STATE_DISCONNECTING;
        }

        /**
         * Returns this, so a target can be chained inside a transitionTo call.
         */
        BaseState setNextState(BaseState nextState) {
            this.nextState = nextState;
            return this;
        }

        private void resetState() {
            nextState = unavailableState;
        }

        @Override
        public void enter() {
            if (tasks == null) {
                tasks = createDisconnectingTasks();
                tasks.setListener(this);
            }
            notifyEvent(EV_DEVICE_STATE_CHANGED, STATE_DISCONNECTING);
            tasks.start();
        }

        @Override
        public void processMessage(Message message) {
            // give the tasks a chance to update state
            if (tasks.processMessage(message)) {
                return;
            }

            switch (message.what) {
                // With Bluetooth off, a pending available target becomes unavailable. A pending
                // paused hop is retargeted to unavailable, so a later resume lands in unavailable
                // rather than connecting.
                case EV_MSG_BLUETOOTH_STATED_CHANGED: {
                    ValueStore bundle = (ValueStore) message.obj;
                    boolean enabled = (Boolean) bundle
                            .get(BleConnection.KEY_BLE_STATE);
                    if (!enabled) {
                        if (nextState == availableState) {
                            setNextState(unavailableState);
                        } else if (nextState == pausedState) {
                            setNextState(pausedState
                                    .setNextState(unavailableState));
                        }
                    }
                    break;
                }
                // A pause that arrives mid-disconnect inserts a paused hop. Example: target
                // unavailable becomes paused → unavailable. A paused target or destroyed target is
                // left as it is.
                case EV_MSG_PAUSE: {
                    if (nextState == availableState) {
                        setNextState(pausedState);
                    } else if (nextState == unavailableState) {
                        setNextState(pausedState.setNextState(unavailableState));
                    }
                    break;
                }
                // Destroy overrides any earlier target, including a chained pause.
                case EV_MSG_DESTROY: {
                    setNextState(destroyedState);
                    break;
                }
                // Resume before the disconnect finishes drops the paused hop and goes straight to
                // where paused would have led. Example: paused → connecting becomes connecting.
                case EV_MSG_RESUME: {
                    if (nextState == pausedState) {
                        setNextState(pausedState.nextState);
                    }
                    break;
                }
            }
        }

        @Override
        public void onTaskDone(OadTaskController tasks, OadTask task) {
        }

        @Override
        public void onCharacteristicData(OadTaskController tasks,
                                         CharacteristicData data) {
        }

        /**
         * Both DONE and ERROR, and any other outcome, end in the chosen target.
         */
        @Override
        public void onFinished(OadTaskController.OadTaskControllerListener.Outcome outcome) {
            AppLog.logDebug(logTag, "onPredefinedTasksOver(" + outcome + ")");
            transitionTo(nextState);
        }

        @Override
        public void onTaskProgress(OadTaskController tasks, OadTask task,
                                   int progress) {
        }

        /**
         * The controller and the target are both reset, so the next disconnect defaults to
         * unavailable.
         */
        @Override
        public void exit() {
            tasks.reset();
            resetState();
        }

        @Override
        public String toString() {
            return "DisconnectingState";
        }

    }

    /**
     * An idle state that runs no tasks and waits for resume or destroy. nextState is where resume
     * goes; it defaults to unavailable and is reset on every exit.
     */
    private class PausedState extends BaseState {

        // where to go after resuming
        private BaseState nextState = unavailableState;

        @Override
        public int getStateId() {
            return STATE_PAUSED;
        }

        BaseState setNextState(BaseState nextState) {
            this.nextState = nextState;
            return this;
        }

        private void resetState() {
            nextState = unavailableState;
        }

        @Override
        public void enter() {
            notifyEvent(EV_DEVICE_STATE_CHANGED, STATE_PAUSED);
        }

        @Override
        public void processMessage(Message message) {
            switch (message.what) {
                case EV_MSG_RESUME: {
                    // Any state-changing message is ignored here except resume and destroy. Scans
                    // and Bluetooth changes only adjust the target.
                    transitionTo(nextState);
                    break;
                }
                case EV_MSG_BLUETOOTH_STATED_CHANGED: {
                    ValueStore bundle = (ValueStore) message.obj;
                    boolean enabled = (Boolean) bundle
                            .get(BleConnection.KEY_BLE_STATE);
                    // Only an available target is downgraded. A connecting target is kept, because
                    // ConnectingState itself handles Bluetooth being off.
                    if (!enabled && nextState == availableState) {
                        setNextState(unavailableState);
                    }
                    break;
                }
                case EV_MSG_DEVICE_SCANNED: {
                    ValueStore bundle = (ValueStore) message.obj;
                    // A scan while paused always replaces the device. It also raises an
                    // unavailable target to available, because the device is now in range.
                    applyConnectedDevice(bundle, true);
                    if (nextState == unavailableState) {
                        setNextState(availableState);
                    }
                    break;
                }
                case EV_MSG_DESTROY: {
                    transitionTo(destroyedState);
                    break;
                }
            }

        }

        @Override
        public void exit() {
            resetState();
        }

        @Override
        public String toString() {
            return "PausedState";
        }

    }

    /**
     * Runs the subclass's connecting tasks. DONE moves to connected; errors, link drops and user
     * requests move to disconnecting with a suitable target.
     */
    protected class ConnectingState extends BaseState implements
            OadTaskController.OadTaskControllerListener {

        private OadTaskController tasks;
        private final String logTag = getTag() + "." + "ConnectingState";

        @Override
        public int getStateId() {
            return STATE_CONNECTING;
        }

        @Override
        public void enter() {
            if (tasks == null) {
                tasks = createConnectingTasks();
                tasks.setListener(this);
            }
            notifyEvent(EV_DEVICE_STATE_CHANGED, STATE_CONNECTING);
            // Tasks start after the event is sent, so the listener sees connecting before any task
            // result arrives.
            tasks.start();
        }

        @Override
        public void processMessage(Message message) {
            // give the tasks a chance to update state
            if (tasks.processMessage(message)) {
                return;
            }

            switch (message.what) {
                case EV_MSG_DISCONNECT: {
                    transitionTo(disconnectingState);
                    break;
                }
                case EV_MSG_PAUSE: {
                    transitionTo(disconnectingState.setNextState(pausedState.setNextState(connectingState)));
                    break;
                }
                case EV_MSG_DESTROY: {
                    transitionTo(disconnectingState.setNextState(destroyedState));
                    break;
                }
                case EV_MSG_BLUETOOTH_STATED_CHANGED: {
                    ValueStore bundle = (ValueStore) message.obj;
                    boolean enabled = (Boolean) bundle
                            .get(BleConnection.KEY_BLE_STATE);
                    if (!enabled) {
                        transitionTo(disconnectingState
                                .setNextState(unavailableState));
                    }
                    break;
                }
                case EV_MSG_DEVICE_SCANNED: {
                    ValueStore bundle = (ValueStore) message.obj;
                    // force is false, so a device already chosen is kept during connecting; only
                    // RSSI and name are refreshed from the scan.
                    applyConnectedDevice(bundle, false);
                    break;
                }
                // Unlike ConnectedState, a drop here is reported with disconnect=true, which
                // clears notifying, so the device does not retry automatically when it becomes
                // available again.
                case EV_MSG_GATT_CONNECTION_STATE_CHANGED: {
                    ValueStore bundle = (ValueStore) message.obj;
                    int status = (Integer) bundle.get(BleConnection.KEY_GATT_STATUS);
                    int newState = (Integer) bundle.get(BleConnection.KEY_GATT_STATE);
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        switch (newState) {
                            case BluetoothProfile.STATE_CONNECTED:
                                AppLog.logWarn(getTag(),
                                        "why receive BluetoothGatt.STATE_CONNECTED outside ConnectTask");
                                break;
                            case BluetoothProfile.STATE_DISCONNECTED:
                                notifyError(ERR_CONNECT_FAILED, true);
                                transitionTo(disconnectingState);
                                break;
                            default:
                                break;
                        }
                    } else {
                        // error occurred, quit immediately
                        notifyError(ERR_CONNECT_FAILED, true);
                        transitionTo(disconnectingState);
                    }
                    break;
                }
                default:
                    break;
            }
        }

        @Override
        public void onTaskDone(OadTaskController tasks, OadTask task) {
            handleTaskEvent(tasks, task);
        }

        @Override
        public void onCharacteristicData(OadTaskController controller,
                                         CharacteristicData data) {
            handleTaskGattEvent(controller, data);
        }

        /**
         * No error is raised on ERROR here. Task errors reach the listener through onTaskProgress
         * and handleTaskError, and the state only moves on to disconnecting.
         */
        @Override
        public void onFinished(OadTaskController.OadTaskControllerListener.Outcome outcome) {
            AppLog.logDebug(logTag, "onPredefinedTasksOver(" + outcome + ")");
            switch (outcome) {
                case DONE:
                    transitionTo(connectedState);
                    break;
                case ERROR:
                    transitionTo(disconnectingState);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onTaskProgress(OadTaskController tasks, OadTask task,
                                   int progress) {
            handleTaskError(tasks, task, progress);
        }

        @Override
        public void exit() {
            // Resetting on every exit means a later connection attempt starts its tasks from the
            // beginning.
            tasks.reset();
        }

        @Override
        public String toString() {
            return "ConnectingState";
        }

    }

    /**
     * The event is raised only when the value differs and silently is false. Equal values are
     * ignored even if they are not silent.
     */
    protected void updateRssi(int rssi, boolean silently) {
        AppLog.logVerbose(getTag(), "updateRssiInternal(" + rssi + ", " + silently + ")");
        if (this.rssi != rssi) {
            this.rssi = rssi;
            if (!silently) {
                notifyEvent(EV_DEVICE_RSSI_CHANGED, Integer.valueOf(rssi));
            }
        } else {
            AppLog.logVerbose(getTag(), "no change, do nothing");
        }
    }

    /**
     * force replaces the stored device and hands it to the connector, which must already be set.
     * Without force, a device is adopted only when none is stored. RSSI and the device's name are
     * then updated with events enabled.
     */
    private void applyConnectedDevice(ValueStore bundle, boolean force) {
        if (force || device == null) {
            device = (BluetoothDevice) bundle.get(BleConnection.KEY_BLE_DEVICE);
            connector.setDevice(device);
        }
        int rssi = (Integer) bundle.get(BleConnection.KEY_BLE_DEVICE_RSSI);
        updateRssi(rssi, false);
        updateName(device.getName(), false);
    }


    /**
     * Entered when the device has been seen by a scan. It connects immediately if ready, and falls
     * back to unavailable if no scan result arrives within 15 seconds.
     */
    private class AvailableState extends BaseState {

        private void scheduleTimeout() {
            // Cancelling first keeps at most one timeout pending, so each call moves the deadline
            // 15000 ms from now instead of adding a second timer.
            cancelTimeout();
            handler.sendEmptyMessageDelayed(EV_MSG_SCAN_TIMEOUT, 15 * 1000);
        }

        private void cancelTimeout() {
            handler.removeMessages(EV_MSG_SCAN_TIMEOUT);
        }

        @Override
        public int getStateId() {
            return STATE_AVAILABLE;
        }

        @Override
        public void enter() {
            scheduleTimeout();
            notifyEvent(EV_DEVICE_STATE_CHANGED, STATE_AVAILABLE);
            if (sEnabled) {
                // Auto-resume turns notifying on only for a saved device that the user has not
                // disconnected, and only while sAutoResume and sEnabled are true.
                if (sAutoResume && !userDisconnected &&
                        isSaved()
                        ) {
                    setNotifying(true);
                }
                // Without readiness the state waits here for EV_MSG_CONNECT, a new scan, or the
                // timeout.
                if (isReady()) {
                    transitionTo(connectingState);
                } // else wait event to resume
            }
        }

        @Override
        public void processMessage(Message message) {
            switch (message.what) {
                case EV_MSG_CONNECT: {
                    transitionTo(connectingState);
                    break;
                }
                case EV_MSG_SCAN_TIMEOUT: {
                    transitionTo(unavailableState);
                    break;
                }
                case EV_MSG_DEVICE_SCANNED: {
                    ValueStore bundle = (ValueStore) message.obj;
                    // Each scan result refreshes the device, RSSI and name, and restarts the
                    // 15-second timeout.
                    applyConnectedDevice(bundle, true);
                    scheduleTimeout();
                    break;
                }
                case EV_MSG_BLUETOOTH_STATED_CHANGED: {
                    ValueStore bundle = (ValueStore) message.obj;
                    boolean enabled = (Boolean) bundle
                            .get(BleConnection.KEY_BLE_STATE);
                    if (!enabled) {
                        transitionTo(unavailableState);
                    }
                    break;
                }
                case EV_MSG_DESTROY: {
                    transitionTo(destroyedState);
                    break;
                }
                case EV_MSG_PAUSE: {
                    // Uses the paused state's current target, which is unavailable after any
                    // previous exit, so resume from here goes to unavailable unless a later scan
                    // raises it to available.
                    transitionTo(pausedState);
                    break;
                }
            }
        }

        @Override
        public void exit() {
            // Removes the pending timeout so a stale EV_MSG_SCAN_TIMEOUT cannot fire after the
            // connection has left this state.
            cancelTimeout();
        }

        @Override
        public String toString() {
            return "AvailableState";
        }
    }

    /**
     * The device is out of reach. Only a scan result, pause or destroy move it on.
     */
    private class UnavailableState extends BaseState {

        @Override
        public int getStateId() {
            return STATE_UNAVAILABLE;
        }

        @Override
        public void enter() {
            // The device is cleared so the next scan result supplies a fresh one.
            device = null;
            notifyEvent(EV_DEVICE_STATE_CHANGED, STATE_UNAVAILABLE);
        }

        @Override
        public void processMessage(Message message) {
            switch (message.what) {
                case EV_MSG_DEVICE_SCANNED: {
                    ValueStore bundle = (ValueStore) message.obj;
                    // A scan result always replaces the device before moving to available, where
                    // the 15-second timeout begins.
                    applyConnectedDevice(bundle, true);
                    transitionTo(availableState);
                    break;
                }
                case EV_MSG_DESTROY: {
                    transitionTo(destroyedState);
                    break;
                }
                case EV_MSG_PAUSE: {
                    // The paused target is explicitly unavailable, so resume returns here.
                    transitionTo(pausedState.setNextState(unavailableState));
                    break;
                }
            }
        }

        @Override
        public void exit() {
        }

        @Override
        public String toString() {
            return "UnavailableState";
        }
    }

    /**
     * Set by both public constructors. DestroyedState reads it to decide whether to stop the
     * looper.
     */
    private boolean quitLooperOnDestroy = false;

    /**
     * A terminal state: it ignores every message, so the connection cannot leave it.
     */
    private class DestroyedState extends BaseState {

        @Override
        public int getStateId() {
            return STATE_DESTROYED;
        }

        @Override
        public void enter() {
            notifyEvent(EV_DEVICE_STATE_CHANGED, STATE_DESTROYED);
            if (quitLooperOnDestroy) {
                // Looper.quitSafely lets messages that are already due finish and drops delayed
                // ones, so pending timeouts or RSSI refreshes are not delivered.
                handler.getLooper().quitSafely();
            }
        }

        @Override
        public void processMessage(Message message) {
        }

        @Override
        public void exit() {
        }

        @Override
        public String toString() {
            return "DestroyedState";
        }
    }

    /**
     * Does nothing while sEnabled is false. EV_NOTIFICATION_STATUS_CHANGED is raised only when the
     * value actually flips.
     */
    @Override
    public void setNotifying(boolean active) {
        if (sEnabled) {
            if (notifying != active) {
                notifying = active;
                notifyEvent(EV_NOTIFICATION_STATUS_CHANGED, active);
            }
        }
    }

    @Override
    public void onBondStateChanged(int newState) {
        AppLog.logDebug(getTag(), "onBondStateChanged(" + newState + ")");
        // Unlike the other callbacks, this goes straight to the connector on the caller's thread,
        // without a handler message.
        connector.onBondStateChanged(newState);
    }

    @Override
    public void onBleStateChanged(boolean enabled) {
        AppLog.logDebug(getTag(), "onBleStateChanged(" + enabled + ")");
        ValueStore bundle = new ValueStore();
        bundle.put(BleConnection.KEY_BLE_STATE, enabled);
        // Posted rather than handled directly, so Bluetooth on/off is processed in order with the
        // state messages on the handler's looper.
        handler.sendMessage(handler.obtainMessage(
                BleConnection.EV_MSG_BLUETOOTH_STATED_CHANGED, bundle));
    }

    @Override
    public void onScanned(BluetoothDevice device, int rssi) {
        AppLog.logVerbose(getTag(), "onScanned(" + device.getAddress() + ", " + rssi + ")");
        ValueStore bundle = new ValueStore();
        bundle.put(BleConnection.KEY_BLE_DEVICE, device);
        bundle.put(BleConnection.KEY_BLE_DEVICE_RSSI, rssi);
        // The device and RSSI travel in a bundle that applyConnectedDevice unpacks in whichever
        // state handles EV_MSG_DEVICE_SCANNED.
        handler.sendMessage(handler.obtainMessage(
                EV_MSG_DEVICE_SCANNED, bundle));
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    public String getHardwareRevision() {
        return hardwareRevision;
    }

    @Override
    public DeviceEngine.Listener getListener() {
        return listener;
    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }

    public int getRssi() {
        return rssi;
    }

    @Override
    public String getSoftwareRevision() {
        return softwareRevision;
    }

    @Override
    public int getState() {
        // Relies on every state extending BaseState, so the cast gives the current STATE_* id.
        return ((BaseState) currentState).getStateId();
    }

    @Override
    public boolean isSaved() {
        return saved;
    }

    @Override
    public boolean isBusy() {
        int state = getState();
        // Busy covers available, connecting, connected and disconnecting. Unavailable, paused and
        // destroyed are not busy.
        return (state == STATE_DISCONNECTING) || (state == STATE_AVAILABLE)
                || (state == STATE_CONNECTING) || state == STATE_CONNECTED;
    }

    @Override
    public boolean isConnected() {
        int state = getState();
        return state == STATE_CONNECTED;
    }

    @Override
    public void notifyError(int error, boolean disconnect) {
        AppLog.logWarn(getTag(), "notifyError(" + error + ", " + disconnect + ")");
        // With disconnect set, notifying is cleared before the error is reported, so the listener
        // already sees the device as not ready.
        if (disconnect) {
            setNotifying(false);
        }
        notifyEvent(BleConnection.EV_ERROR, Integer.valueOf(error));
    }

    @Override
    public void notifyEvent(int what, Object event) {
        // The field is read once into a local, and the listener is called synchronously on
        // whatever thread raised the event.
        DeviceEngine.Listener listener = this.listener;
        if (listener != null) {
            listener.onEvent(this, what, event);
        }
    }

    @Override
    public void pauseDevice() {
        AppLog.logDebug(getTag(), "pause()");
        // Like every command below, this only posts a message; the effect happens later on the
        // handler's looper, depending on the state at that time.
        handler.sendMessage(handler
                .obtainMessage(BleConnection.EV_MSG_PAUSE));
    }

    @Override
    public void connectDevice() {
        AppLog.logDebug(getTag(), "connect()");
        // Clearing userDisconnected lets auto-resume apply again. The posted message is handled
        // only by AvailableState; other states ignore it.
        setUserDisconnected(false);
        handler.sendMessage(handler.obtainMessage(
                BleConnection.EV_MSG_CONNECT));
    }

    @Override
    public void disconnectDevice() {
        AppLog.logDebug(getTag(), "disconnect()");
        // notifying is cleared immediately on the caller's thread, so after the disconnect the
        // device will not auto-reconnect when it becomes available again.
        setUserDisconnected(true);
        setNotifying(false);
        handler.sendMessage(handler
                .obtainMessage(BleConnection.EV_MSG_DISCONNECT));
    }

    @Override
    public void resumeDevice() {
        AppLog.logDebug(getTag(), "resume()");
        // Acted on only by PausedState, and by DisconnectingState when a paused hop is pending.
        handler.sendMessage(handler
                .obtainMessage(BleConnection.EV_MSG_RESUME));
    }

    @Override
    public void destroyDevice() {
        AppLog.logDebug(getTag(), "destroy()");
        handler.sendMessage(handler
                .obtainMessage(BleConnection.EV_MSG_DESTROY));
    }

    @Override
    public void startFirmwareUpdate(String firmwareFile) {
        AppLog.logDebug(getTag(), "startFirmwareUpdate(" + firmwareFile + ")");
        ValueStore bundle = new ValueStore();
        bundle.put(BUNDLE_KEY_STRING, firmwareFile);
        // Among the states, only ConnectedState has a case for this message; it queues a
        // FirmwareUpdateTask built from the path.
        handler.sendMessage(handler.obtainMessage(
                BleConnection.EV_MSG_FIRMWARE_UPDATE, bundle));
    }

    @Override
    public void startFirmwareUpdate(Uri firmwareFile) {
        AppLog.logDebug(getTag(), "startFirmwareUpdate(" + firmwareFile + ")");
        ValueStore bundle = new ValueStore();
        bundle.put(BUNDLE_KEY_OBJECT, firmwareFile);
        handler.sendMessage(handler.obtainMessage(
                EV_MSG_FIRMWARE_UPDATE, bundle));
    }

    @Override
    public void cancelFirmwareUpdate() {
        AppLog.logDebug(getTag(), "cancelFirmwareUpdate()");
        // An empty message: ConnectedState removes the queued firmware update tasks when it
        // receives it.
        handler.sendEmptyMessage(EV_MSG_TASK_CANCEL);
    }

    @Override
    public void setConnector(GattConnector connector) {
        // A second call throws, so the connector and its registered gattCallback cannot be swapped
        // out.
        if (this.connector != null) {
            throw new RuntimeException("init connector twice");
        }
        this.connector = connector;
        this.connector.setListener(gattCallback);
    }

    @Override
    public void setListener(DeviceEngine.Listener listener) {
        // A second call throws even if the same listener is passed again.
        if (this.listener != null) {
            throw new RuntimeException("init listener twice");
        } else {
            this.listener = listener;
        }
    }

    @Override
    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    @Override
    public void setRefreshRssi(boolean active) {
        AppLog.logDebug(getTag(), "setRefreshRssi(" + active + ")");
        // Repeating the current value does nothing. A real change drops any pending refresh, and
        // enabling posts one immediately; later refreshes follow every 3000 ms from task results.
        if (refreshRssi != active) {
            refreshRssi = active;
            handler.removeMessages(EV_MSG_REFRESH_RSSI);
            if (refreshRssi) {
                handler.sendEmptyMessage(EV_MSG_REFRESH_RSSI);
            }
        }
    }

    private void setUserDisconnected(boolean userDisconnected) {
        this.userDisconnected = userDisconnected;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public String getFirmwareRevision() {
        return firmwareRevision;
    }

    @Override
    public GattConnector getConnector() {
        return connector;
    }

    @Override
    public String getAddress() {
        return deviceAddress;
    }

    /** update hardware revision */
    private void updateHardwareRevision(String version, boolean silently) {
        // A stored null always counts as a change. Example: stored null and version null still
        // takes the else branch and raises an event with null when not silent.
        AppLog.logDebug(getTag(), "updateHardwareRevisionInternal(" + version + ", "
                + silently + ")");
        if (hardwareRevision != null && hardwareRevision.equals(version)) {
            AppLog.logDebug(getTag(), "no change, do nothing");
        } else {
            hardwareRevision = version;
            if (!silently) {
                notifyEvent(EV_HARDWARE_REVISION_CHANGED, version);
            }
        }
    }

    /** update software revision */
    private void updateSoftwareRevision(String version, boolean silently) {
        // Same rule as the hardware revision: a change is assumed unless the stored value is
        // non-null and equal to version.
        AppLog.logDebug(getTag(), "updateSoftwareRevisionInternal(" + version + ", "
                + silently + ")");
        if (softwareRevision != null && softwareRevision.equals(version)) {
            AppLog.logDebug(getTag(), "no change, do nothing");
        } else {
            softwareRevision = version;
            if (!silently) {
                notifyEvent(EV_SOFTWARE_REVISION_CHANGED, version);
            }
        }
    }

    /**
     * Same rule as the other revisions: a change is assumed unless the stored value is non-null
     * and equal to version, and the event is raised only when not silent.
     */
    private void updateFirmwareRevision(String version, boolean silently) {
        AppLog.logDebug(getTag(), "updateFirmwareRevisionInternal(" + version + ", "
                + silently + ")");
        if (firmwareRevision != null && firmwareRevision.equals(version)) {
            AppLog.logDebug(getTag(), "no change, do nothing");
        } else {
            firmwareRevision = version;
            if (!silently) {
                notifyEvent(EV_FIRMWARE_REVISION_CHANGED, version);
            }
        }
    }

}
