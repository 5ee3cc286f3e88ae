/*
 * Runs a bound, sticky service that keeps a map of BLE device engines keyed by address, seeds it
 * from a persistent store, and grows it when the scanner reports untracked devices. Each engine
 * reports events back through onEvent, which may persist the device and then passes the event to
 * registered DeviceListeners; additions and removals reach listeners the same way. Scanning runs
 * only while Bluetooth is on and a client has asked for it. A broadcast receiver keeps the
 * Bluetooth flag and per-device bond state in step with the system. onCreate sets up devices,
 * scanner and receiver in that order, because later steps use the earlier fields.
 */
package com.zalrirel.android.app.base.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import com.zalrirel.android.ble.advertising.BluetoothUtils;
import com.zalrirel.android.ble.connection.DeviceEngine;
import com.zalrirel.android.ble.gatt.DefaultRequestHandler;
import com.zalrirel.android.ble.gatt.GattConnector;
import com.zalrirel.android.ble.gatt.RequestQueue;
import com.zalrirel.android.ble.gatt.SimpleBleConnector;
import com.zalrirel.android.ble.scan.BleScanner;
import com.zalrirel.android.ble.scan.RestartableBleScanner;
import com.zalrirel.android.app.base.device.DefaultDeviceData;
import com.zalrirel.android.app.base.device.DefaultDeviceDatabase;
import com.zalrirel.android.app.base.device.DeviceData;
import com.zalrirel.android.app.base.device.DeviceStore;
import com.zalrirel.android.util.AppLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Subclasses supply the engine factories, the log tag and the service UUIDs to scan for. They may
 * override storage, connector, looper and the background-scan and keep-scanning switches.
 */
public abstract class BaseBleService extends Service implements DeviceEngine.Listener, BleScanner.ScanListener {
    public class LocalBinder extends Binder {
        public BaseBleService getService() {
            return BaseBleService.this;
        }
    }

    /**
     * Returned by onBind, so in-process clients can call getService and reach this instance
     * directly.
     */
    private final IBinder               binder    = new LocalBinder();
    protected BleScanner                scanner;
    /** Keyed by the device's Bluetooth address. */
    protected HashMap<String, DeviceEngine> devices;
    protected DeviceStore               storage;

    /**
     * Created lazily by getRequestQueue and then shared by each connector the default
     * createConnector makes, so their requests go through one queue on the main looper.
     */
    private DefaultRequestHandler   requestHandler;

    /**
     * bluetoothEnabled mirrors the adapter state and scanRequested records the client's startScan
     * and stopScan calls; updateScanning starts the scanner only when both are true.
     */
    private boolean                 bluetoothEnabled;
    private boolean                 scanRequested;
    /**
     * Each add, remove and notify synchronizes on this list, so a registration from another thread
     * waits until a delivery loop finishes.
     */
    private final ArrayList<DeviceListener> listeners = new ArrayList<>();

    /**
     * Builds an engine for a stored device; unlike createDeviceFor, the connector is given no
     * BluetoothDevice here.
     */
    private DeviceEngine createDevice(DeviceData deviceData) {
        DeviceEngine device = newDevice(this, deviceData, getLooper(), allowBackgroundScan());
        device.setListener(this);
        device.setConnector(createConnector());
        return device;
    }

    private void notifyUpdate(DeviceEngine device, int update, Object arg) {
        synchronized (listeners) {
            for (DeviceListener listener : listeners) {
                listener.onUpdate(device, update, arg);
            }
        }
    }

    private void notifyRemoved(DeviceEngine device) {
        synchronized (listeners) {
            for (DeviceListener listener : listeners) {
                listener.onDeviceRemoved(device);
            }
        }
    }

    protected abstract DeviceEngine newDevice(Context context, DeviceData deviceData, Looper looper, boolean scan);
    protected abstract DeviceEngine newDeviceWithUuid(Context context, UUID uuid, BluetoothDevice device, int rssi, boolean isNearby, Looper looper, boolean scan);

    /**
     * Lazy, so a service that never builds a connector never creates the handler.
     */
    private RequestQueue getRequestQueue() {
        if (this.requestHandler == null) {
            this.requestHandler = new DefaultRequestHandler(getMainLooper());
        }

        return this.requestHandler;
    }

    /**
     * Builds an engine for a freshly scanned device, marked nearby, and binds its connector to the
     * scanned BluetoothDevice before attaching it.
     */
    protected DeviceEngine createDeviceFor(UUID uuid, BluetoothDevice device, int rssi) {
        DeviceEngine engine = newDeviceWithUuid(this, uuid, device, rssi, true, getLooper(), allowBackgroundScan());
        engine.setListener(this);
        GattConnector connector = createConnector();
        connector.setDevice(device);
        engine.setConnector(connector);
        return engine;
    }

    protected DeviceStore createStorage(Context ctx) {
        return new DefaultDeviceDatabase(ctx);
    }

    protected abstract String getTag();

    @Override
    public void onDeviceFound(BluetoothDevice device, UUID uuid, int rssi) {
        // A device already in the map, whether stored or seen earlier, only gets its scan result
        // forwarded, with no new engine and no onDeviceAdded.
        if (devices.containsKey(device.getAddress())) {
            devices.get(device.getAddress()).onScanned(device, rssi);
            return;
        }

        DeviceEngine engine = createDeviceFor(uuid, device, rssi);
        // Keyed by the engine's own address, so the containsKey check above matches next time only
        // if the engine reports the scanned device's address.
        devices.put(engine.getAddress(), engine);
        notifyAdded(engine);
    }

    /**
     * Does nothing when storage is null; otherwise it writes the toStorageInfo record and marks
     * the engine saved, so later value-3 events for 10000 stop re-saving it unless keep scanning
     * is on.
     */
    protected void saveDevice(DeviceEngine device) {
        if (storage != null) {
            DeviceData deviceData = toStorageInfo(device);
            storage.saveDeviceData(deviceData);
            device.setSaved(true);
        }
    }

    @Override
    public void onEvent(DeviceEngine device, int event, Object arg) {
        AppLog.logVerbose(getTag(), "onUpdate(" + device + ", " + event + ", " + arg + ")");

        // Event 10000 saves only when its value is 3; event 10003 always saves.
        switch (event) {
            case 10000:
                // The cast unboxes arg, so event 10000 with a null or non-Integer arg throws here.
                // With value 3 it saves only when scanning continues in the background or the
                // device is not saved yet.
                if (((int)arg == 3)) {
                    if (isKeepScanning() || !device.isSaved()) {
                        saveDevice(device);
                    }
                }
                break;

            case 10003:
                saveDevice(device);
                break;
        }

        // Listeners see every event, after any save, whether or not it matched a case above.
        notifyUpdate(device, event, arg);
    }

    public void addListener(DeviceListener listener) {
        AppLog.logDebug(getTag(), "registerListener(" + listener + ")");

        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Acts only on a real change, so repeated broadcasts of the same state do nothing. Turning off
     * stops the scanner and tells each engine BLE is down, but leaves scanRequested set, so the
     * scan restarts when Bluetooth comes back on.
     */
    protected void setBluetoothEnabled(boolean enabled) {
        AppLog.logDebug(getTag(), "setBluetoothState(" + enabled + ")");

        if (bluetoothEnabled != enabled) {
            bluetoothEnabled = enabled;

            if (bluetoothEnabled) {
                updateScanning();
            } else {
                scanner.stopScan();

                for (DeviceEngine device : devices.values()) {
                    device.onBleStateChanged(false);
                }
            }
        }
    }

    /**
     * Holds only name, address and the default type; removeFromStorage builds the same record to
     * delete.
     */
    protected DeviceData toStorageInfo(DeviceEngine device) {
        return new DefaultDeviceData(
                device.getDeviceName(),
                device.getAddress(),
                DefaultDeviceData.DeviceType.DEFAULT.toString()
        );
    }

    protected GattConnector createConnector() {
        return new SimpleBleConnector(this, getRequestQueue());
    }

    /**
     * Turns each stored record into an engine keyed by address; a later record with the same
     * address replaces the earlier engine in the map. No listener is notified here.
     */
    protected void initDevices() {
        this.devices = new HashMap<>();
        this.storage = createStorage(this);

        for (DeviceData deviceData : storage.getDeviceDataList()) {
            DeviceEngine device = createDevice(deviceData);
            devices.put(device.getAddress(), device);
        }
    }

    protected void notifyAdded(DeviceEngine device) {
        synchronized (listeners) {
            for (DeviceListener listener : listeners) {
                listener.onDeviceAdded(device);
            }
        }
    }

    /**
     * Each engine gets this looper, while the request queue always uses the main looper.
     */
    protected Looper getLooper() {
        return getMainLooper();
    }

    protected void onCleanup() {
    }

    /**
     * Ignores engines whose address is not tracked. Otherwise it destroys the engine and drops it
     * from the map and the store, then notifies listeners last, so the device is already gone from
     * getDeviceList.
     */
    public void deleteDevice(DeviceEngine device) {
        AppLog.logDebug(getTag(), "deleteDevice(" + device.getAddress() + ")");

        if (this.devices.containsKey(device.getAddress())) {
            device.destroyDevice();
            devices.remove(device.getAddress());
            removeFromStorage(device);
            notifyRemoved(device);
        }
    }

    protected void removeFromStorage(DeviceEngine device) {
        if (storage != null) {
            DeviceData deviceData = toStorageInfo(device);
            storage.deleteDeviceData(deviceData);
        }
    }

    /**
     * Passed to each engine at creation, so a change affects only engines built afterwards.
     */
    protected boolean allowBackgroundScan() {
        return false;
    }

    /**
     * Shared gate for startScan, resumeDevices and Bluetooth turning on. It never stops a scan, so
     * callers that need the scan stopped call scanner.stopScan themselves.
     */
    private void updateScanning() {
        if (bluetoothEnabled && scanRequested) {
            scanner.startScan();
        }
    }

    /**
     * The subclass's UUIDs are copied into a new list, so the scanner is not handed the subclass's
     * own list.
     */
    protected void initScanner() {
        this.scanner = new RestartableBleScanner(this);
        this.scanner.setListener(this);

        List<UUID> uuids = new ArrayList<>();
        uuids.addAll(getServiceUuids());
        this.scanner.setServiceUuids(uuids);
    }

    protected abstract List<UUID> getServiceUuids();

    /**
     * STATE_TURNING_OFF counts as off, so scanning stops early. STATE_TURNING_ON and unknown
     * states, including -1 when the extra is missing, are ignored until STATE_ON arrives.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.logDebug(getTag(), "onReceive(" + context + ", " + intent + ")");

            if (intent != null) {
                if (intent.getAction() != null) {
                    if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                        if (intent.getExtras() != null) {
                            int state = intent.getExtras().getInt(
                                    BluetoothAdapter.EXTRA_STATE,
                                    -1
                            );

                            switch (state) {
                                case BluetoothAdapter.STATE_OFF:
                                case BluetoothAdapter.STATE_TURNING_OFF:
                                    setBluetoothEnabled(false);
                                    break;

                                case BluetoothAdapter.STATE_ON:
                                    setBluetoothEnabled(true);
                                    break;

                                default:
                                    break;
                            }
                        } else {
                            AppLog.logError(getTag(), "bundle is null");
                        }
                    } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                        if (device != null) {
                            // Bond changes for unmapped devices are only logged; a missing
                            // bond-state extra is passed on as BOND_NONE.
                            DeviceEngine engine = devices.get(device.getAddress());

                            if (engine != null) {
                                engine.onBondStateChanged(
                                        intent.getIntExtra(
                                                BluetoothDevice.EXTRA_BOND_STATE,
                                                BluetoothDevice.BOND_NONE
                                        )
                                );
                            } else {
                                AppLog.logDebug(getTag(), "no mapped device found");
                            }
                        } else {
                            AppLog.logError(getTag(), "device is null");
                        }
                    }
                } else {
                    AppLog.logError(getTag(), "action is null");
                }
            } else {
                AppLog.logError(getTag(), "intent is null");
            }
        }
    };

    /**
     * Registered in onCreate and unregistered in onDestroy; the two must stay paired, since
     * unregisterReceiver throws for a receiver that is not registered.
     */
    protected void registerStateReceiver() {
        IntentFilter filter = new IntentFilter();

        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(stateReceiver, filter);
    }

    private void unregisterStateReceiver() {
        unregisterReceiver(stateReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        AppLog.logDebug(getTag(), "onCreate()");
        initDevices();
        initScanner();
        registerStateReceiver();
        // Seeds the flag from the adapter's current state, since the receiver reports only later
        // changes; with scanRequested still false, no scan starts yet.
        setBluetoothEnabled(BluetoothUtils.isEnabled(this));
    }

    @Override
    public void onDestroy() {
        // Broadcasts stop first so no event reaches engines being destroyed; then engines are
        // destroyed, the subclass hook runs and storage closes last.
        AppLog.logDebug(getTag(), "onDestroy()");
        unregisterStateReceiver();
        scanner.destroy();

        for (DeviceEngine device : devices.values()) {
            device.destroyDevice();
        }

        onCleanup();

        if (this.storage != null) {
            this.storage.close();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.logDebug(getTag(), "onStartCommand(" + intent + ", " + flags + ", " + startId + ")");
        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then rebuilds the devices from storage.
        return START_STICKY;
    }

    public void removeListener(DeviceListener listener) {
        AppLog.logDebug(getTag(), "unregisterListener(" + listener + ")");

        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void startScan() {
        AppLog.logDebug(getTag(), "startScan()");
        scanRequested = true;
        updateScanning();
    }

    public void stopScan() {
        AppLog.logDebug(getTag(), "stopScan()");
        // Clearing the request keeps a later Bluetooth-on broadcast or resumeDevices from
        // restarting the scan.
        scanRequested = false;
        scanner.stopScan();
    }

    public List<DeviceEngine> getDeviceList() {
        AppLog.logDebug(getTag(), "getDeviceList()");
        // Returns a copy, so callers can iterate it while devices are added to or removed from the
        // map.
        List<DeviceEngine> list = new ArrayList<>();
        list.addAll(devices.values());
        return list;
    }

    public void pauseDevices() {
        AppLog.logDebug(getTag(), "pause()");
        // Leaves scanRequested as it is, so resumeDevices restarts the scan if one was requested
        // and Bluetooth is on.
        scanner.stopScan();

        for (DeviceEngine device : devices.values()) {
            device.pauseDevice();
        }
    }

    public void resumeDevices() {
        AppLog.logDebug(getTag(), "resume()");
        updateScanning();

        for (DeviceEngine device: devices.values()) {
            device.resumeDevice();
        }
    }

    /**
     * When true, every value-3 update for event 10000 re-saves the device, not only the first.
     */
    protected boolean isKeepScanning() {
        return false;
    }
}
