package com.zalrirel.android.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for a Bluetooth LE heater (no such device exists on a build machine). It plays the
 * device side of GATT under Robolectric: it advertises through the app's LE scan callbacks,
 * offers its services on connect, answers reads from its own state, acknowledges writes and
 * changes its state by them, and notifies once the app has enabled notifications.
 * {@link ShadowHeaterGatt} and {@link ShadowHeaterDevice} route the app's calls here. Each
 * family's subclass holds that family's protocol.
 */
public abstract class FakeHeater {

    private static final Map<String, FakeHeater> IN_RANGE = new LinkedHashMap<>();
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final UUID DEVICE_INFO = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");

    public final String address;
    public String name;
    public int rssi = -55;
    public boolean advertising = true;
    /** Status the next writes are answered with; 0 = success. */
    public int writeStatus = BluetoothGatt.GATT_SUCCESS;
    /** Status the next reads are answered with; 0 = success. */
    public int readStatus = BluetoothGatt.GATT_SUCCESS;
    int bondState = BluetoothDevice.BOND_NONE;
    /** Whether the heater refuses to pair with this phone: bonding ends in BOND_NONE. */
    public boolean refusesBond;

    private final UUID advertisedService;
    protected final List<BluetoothGattService> services = new ArrayList<>();
    private final Set<UUID> notifying = new HashSet<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback callback;

    protected FakeHeater(String address, String name, UUID advertisedService) {
        this.address = address;
        this.name = name;
        this.advertisedService = advertisedService;
    }

    /** Puts the heater in range: it advertises and answers connections. */
    public static <T extends FakeHeater> T putInRange(T heater) {
        IN_RANGE.put(heater.address, heater);
        return heater;
    }

    public static void clear() {
        IN_RANGE.clear();
    }

    static FakeHeater at(String address) {
        return IN_RANGE.get(address);
    }

    /** One round of advertisements: every heater in range reaches every running LE scan. */
    public static void advertiseAll() {
        ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(adapter.getLeScanCallbacks())) {
            for (FakeHeater heater : new ArrayList<>(IN_RANGE.values())) {
                if (heater.advertising) {
                    scan.onLeScan(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(heater.address),
                            heater.rssi, heater.scanRecord());
                }
            }
        }
    }

    /** Flags, the complete list of 128-bit service UUIDs (little endian) and the complete name. */
    byte[] scanRecord() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {2, 0x01, 0x06}, 0, 3);
        out.write(17);
        out.write(0x07);
        out.write(reverse(Bytes.uuid(advertisedService)), 0, 16);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        out.write(nameBytes.length + 1);
        out.write(0x09);
        out.write(nameBytes, 0, nameBytes.length);
        return out.toByteArray();
    }

    private static byte[] reverse(byte[] b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++) {
            r[i] = b[b.length - 1 - i];
        }
        return r;
    }

    // == building the GATT table ==

    protected BluetoothGattService service(UUID uuid) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        services.add(service);
        return service;
    }

    protected BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, byte[] value) {
        int props = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE;
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, props,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        c.setValue(value);
        service.addCharacteristic(c);
        return c;
    }

    /** The device information service with the revision strings the app checks. */
    protected void deviceInformation(String hardware, String firmware, String software) {
        BluetoothGattService info = service(DEVICE_INFO);
        characteristic(info, Bytes.sig(0x2a27), Bytes.text(hardware));
        characteristic(info, Bytes.sig(0x2a26), Bytes.text(firmware));
        characteristic(info, Bytes.sig(0x2a28), Bytes.text(software));
    }

    protected BluetoothGattCharacteristic find(UUID uuid) {
        for (BluetoothGattService s : services) {
            BluetoothGattCharacteristic c = s.getCharacteristic(uuid);
            if (c != null) {
                return c;
            }
        }
        return null;
    }

    // == the device's protocol, per family ==

    /** Answers a read; by default the characteristic's stored value. */
    protected byte[] onRead(BluetoothGattCharacteristic c) {
        return c.getValue();
    }

    /** Takes a write and changes state by it; returns the GATT status to answer with. */
    protected int onWrite(BluetoothGattCharacteristic c, byte[] value) {
        c.setValue(value);
        return BluetoothGatt.GATT_SUCCESS;
    }

    /** Sends a notification or indication, if the app has enabled it. */
    protected void notify(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic c = find(uuid);
        if (c != null && notifying.contains(uuid) && gatt != null) {
            BluetoothGatt g = gatt;
            BluetoothGattCallback cb = callback;
            // Callbacks run on the main looper here; Android delivers BluetoothGattCallback calls
            // on a Binder thread unless a handler was given.
            main.post(() -> {
                c.setValue(value);
                cb.onCharacteristicChanged(g, c);
            });
        }
    }

    protected boolean isNotifying(UUID uuid) {
        return notifying.contains(uuid);
    }

    public boolean isBonded() {
        return bondState == BluetoothDevice.BOND_BONDED;
    }

    public boolean isConnected() {
        return gatt != null;
    }

    // == called by the shadows ==

    void onConnect(BluetoothGatt gatt, BluetoothGattCallback callback) {
        this.gatt = gatt;
        this.callback = callback;
        notifying.clear();
        main.post(() -> callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_CONNECTED));
    }

    void onDisconnect(BluetoothGatt gatt) {
        if (this.gatt == gatt) {
            BluetoothGattCallback cb = callback;
            this.gatt = null;
            main.post(() -> cb.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                    BluetoothProfile.STATE_DISCONNECTED));
        }
    }

    /** The heater drops the link by itself, as when it restarts. */
    protected void dropLink() {
        if (gatt != null) {
            onDisconnect(gatt);
        }
    }

    List<BluetoothGattService> services() {
        return services;
    }

    boolean discover(BluetoothGatt gatt) {
        main.post(() -> callback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    boolean read(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
        main.post(() -> {
            if (readStatus == BluetoothGatt.GATT_SUCCESS) {
                c.setValue(onRead(c));
            }
            callback.onCharacteristicRead(gatt, c, readStatus);
        });
        return true;
    }

    /**
     * Always accepted and queued, even with another request pending, where Android's BluetoothGatt
     * returns false while busy.
     */
    boolean write(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
        byte[] value = c.getValue() == null ? new byte[0] : c.getValue().clone();
        main.post(() -> {
            int status = writeStatus != BluetoothGatt.GATT_SUCCESS ? writeStatus : onWrite(c, value);
            callback.onCharacteristicWrite(gatt, c, status);
        });
        return true;
    }

    boolean writeDescriptor(BluetoothGatt gatt, BluetoothGattDescriptor d) {
        byte[] value = d.getValue();
        UUID uuid = d.getCharacteristic().getUuid();
        // Any non-zero first byte turns on both notifications and indications; the Bluetooth CCCD
        // sets notifications by bit 0 and indications by bit 1.
        if (value != null && value.length > 0 && value[0] != 0) {
            notifying.add(uuid);
        } else {
            notifying.remove(uuid);
        }
        main.post(() -> callback.onDescriptorWrite(gatt, d, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    boolean readRssi(BluetoothGatt gatt) {
        main.post(() -> callback.onReadRemoteRssi(gatt, rssi, BluetoothGatt.GATT_SUCCESS));
        return true;
    }
}
