package com.zalrirel.android.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for a heater of the 8d30 family (W318, the app's Heater3Device). It plays the device
 * side of: device information; the 9f00 password service (9f01 flags, 9f04 admin and 9f05 super
 * password read as [set flag, 17-byte key], written as ShadowSecurity encodes them, 9f06 name);
 * the 8d30 security service with the 8d11 config bytes; the 8e00 channel service, whose answers
 * come as notifications on 8e0a framed [type, segment, payload]; the 8e0c work mode (1 =
 * bootloader); and the Cypress bootloader on 00060001 (frames as the app's update/file/command
 * Packet: 01 cmd lenLE data sumLE 17). It keeps whatever the app sets.
 */
public class FakeHeater3 extends FakeHeater {

    public static final UUID SERVICE = Bytes.own(0x8d30);
    static final UUID PASSWORD_SERVICE = Bytes.own(0x9f00);
    static final UUID FLAGS = Bytes.own(0x9f01);
    static final UUID ADMIN = Bytes.own(0x9f04);
    static final UUID SUPER = Bytes.own(0x9f05);
    static final UUID NAME = Bytes.own(0x9f06);
    static final UUID CONFIG = Bytes.own(0x8d11);
    static final UUID CHANNEL_SERVICE = Bytes.own(0x8e00);
    static final UUID NOTIFICATION = Bytes.own(0x8e0a);
    static final UUID WORK_MODE = Bytes.own(0x8e0c);
    static final UUID BOOT_SERVICE = UUID.fromString("00060000-f8ce-11e4-abf4-0002a5d5c51b");
    static final UUID BOOT = UUID.fromString("00060001-f8ce-11e4-abf4-0002a5d5c51b");

    /** Revision strings of the device information service. */
    public String hardware = "HW-8.2";
    public String firmware = "CHANGZHOU-SOUND-DRAGON-FW-3.7";
    public String software = "AP-3.8";

    /** The passwords set on the device; null = none. */
    public String adminPassword;
    public String superPassword;
    /** 9f01 bits of this connection: 0x10 error, 0x20 admin verified, 0x40 super verified, 0x80 engineer mode. */
    public int flags;

    /** 8d11: byte0 bits 0 swing supported, 1 tilt alarm model, 2 buzzer, 3 light, 5 BT control, 6 vibration, 7 indicator; byte1 raw tilt sensitivity. */
    public byte[] config = {0x43, 110, 0, 0, 0};
    /** Channel values: byte0 bit0 = swing relay, byte1 = power. */
    public byte[] channels = new byte[2];
    public final String[] channelNames = new String[16];
    public final byte[][] presets = new byte[8][];
    public final String[] presetNames = new String[8];
    public int presetInUse = 0x1f;
    public final byte[][] groups = new byte[2][];
    public final String[] groupNames = new String[2];
    /** Sensor values; sensor 0 is the tilt alarm. */
    public final byte[] sensors = new byte[1];
    public int workMode;

    private final int[] timerSeconds = new int[4];
    private final long[] timerSetAt = new long[4];
    private final byte[][] timerRest = new byte[4][3];
    private final Handler clock = new Handler(Looper.getMainLooper());
    private final Runnable timerEnd = this::timerEnded;

    /** Bootloader: silicon id and revision, flash rows of array 0, rows programmed. */
    public byte[] siliconId = {0x11, 0x22, 0x33, 0x44, 0x01};
    public int firstRow = 0x10;
    public int lastRow = 0x12;
    public final Map<Integer, byte[]> flash = new HashMap<>();
    public boolean bootloaderActive;
    public boolean bootloaderExited;

    private final byte[] key = new byte[17];

    public FakeHeater3(String address, String name) {
        super(address, name, SERVICE);
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) (address.hashCode() >> (i % 4 * 8) ^ i * 37);
        }
        deviceInformation(hardware, firmware, software);
        BluetoothGattService pw = service(PASSWORD_SERVICE);
        for (int id : new int[] {0x9f01, 0x9f02, 0x9f03, 0x9f04, 0x9f05, 0x9f06, 0x9f07, 0x9f08, 0x9f09}) {
            characteristic(pw, Bytes.own(id), new byte[1]);
        }
        characteristic(service(SERVICE), CONFIG, config);
        BluetoothGattService ch = service(CHANNEL_SERVICE);
        for (int id = 0x8e01; id <= 0x8e0c; id++) {
            characteristic(ch, Bytes.own(id), new byte[1]);
        }
        characteristic(service(BOOT_SERVICE), BOOT, new byte[0]);
    }

    /** Sets the same password as admin and super password, as the app does. */
    public FakeHeater3 withPassword(String password) {
        adminPassword = password;
        superPassword = password;
        return this;
    }

    public int power() {
        return channels[1] & 0xff;
    }

    public boolean swing() {
        return (channels[0] & 1) != 0;
    }

    /** Seconds left on the countdown of timer 0. */
    public int timerLeft() {
        return left(0);
    }

    /** The heater changes channel values by itself (its own buttons) and reports them. */
    public void changeChannels(int start, byte... values) {
        System.arraycopy(values, 0, channels, start, values.length);
        answer(2, range(0, channels.length - 1));
    }

    /** The heater's tilt switch trips or settles and reports it. */
    public void tilt(boolean tilted) {
        sensors[0] = (byte) (tilted ? 1 : 0);
        answer(11, new byte[] {0, 0, sensors[0]});
    }

    @Override
    void onConnect(BluetoothGatt gatt, BluetoothGattCallback callback) {
        flags &= 0x80;
        super.onConnect(gatt, callback);
    }

    @Override
    protected byte[] onRead(BluetoothGattCharacteristic c) {
        int id = shortId(c.getUuid());
        switch (id) {
            case 0x2a27: return Bytes.text(hardware);
            case 0x2a26: return Bytes.text(firmware);
            case 0x2a28: return Bytes.text(software);
            case 0x9f01: return new byte[] {(byte) flags};
            case 0x9f04: return passwordRecord(adminPassword);
            case 0x9f05: return passwordRecord(superPassword);
            case 0x9f06: return Bytes.text(name);
            case 0x8d11: return config.clone();
            case 0x8e01: return new byte[] {1, 0, (byte) channels.length, (byte) presets.length,
                    (byte) groups.length, 1, 0, 0, (byte) sensors.length, 1, 0, 0};
            case 0x8e0c: return new byte[] {(byte) workMode};
            default: return c.getValue();
        }
    }

    @Override
    protected int onWrite(BluetoothGattCharacteristic c, byte[] v) {
        int id = shortId(c.getUuid());
        switch (id) {
            case 0x9f01:
                flags = (v[0] & 0x80) != 0 ? flags & ~0x80 : flags & ~0x18 | v[0] & 0x18;
                break;
            case 0x9f04:
            case 0x9f05:
                password(id == 0x9f04, v);
                break;
            case 0x9f06:
                name = Bytes.text(v, 0);
                break;
            case 0x8d11:
                if (v.length < 4) {
                    return BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH;
                }
                if ((v[0] & 0x10) != 0) {
                    sensors[0] = 0;
                }
                System.arraycopy(v, 0, config, 0, Math.min(v.length, config.length));
                config[0] &= ~0x10;
                break;
            case 0x8e0c:
                workMode = v[0] & 1;
                break;
            case 0x00060001:
                bootloader(v);
                break;
            default:
                if (id >= 0x8e02 && id <= 0x8e0b) {
                    channelRequest(id & 0xff, v);
                } else {
                    c.setValue(v);
                }
        }
        return BluetoothGatt.GATT_SUCCESS;
    }

    // == 9f00 passwords ==

    private byte[] passwordRecord(String password) {
        byte[] record = new byte[18];
        record[0] = (byte) (password != null ? 1 : 0);
        System.arraycopy(key, 0, record, 1, 17);
        return record;
    }

    /** [role 2 = create | 0 = verify, n, n bytes password ^ key, 16-bit check LE]. */
    private void password(boolean admin, byte[] v) {
        int n = v[1] & 0xff;
        int check = v[0] & 0xff;
        for (byte k : key) {
            check += k & 0xff;
        }
        byte[] plain = new byte[n];
        for (int i = 0; i < n; i++) {
            plain[i] = (byte) (v[2 + i] ^ key[i % 17]);
            check += plain[i] & 0xff;
        }
        int bit = admin ? 0x20 : 0x40;
        String password = new String(plain);
        String current = admin ? adminPassword : superPassword;
        boolean ok = v.length == n + 4 && Bytes.u16(v, n + 2) == (check & 0xffff);
        if (ok && v[0] == 2 && (current == null || (flags & 0x40) != 0)) {
            if (admin) {
                adminPassword = password;
            } else {
                superPassword = password;
            }
        } else if (!ok || v[0] != 0 || !password.equals(current)) {
            flags = flags & ~bit | 0x10;
            return;
        }
        flags = flags & ~0x10 | bit;
    }

    // == 8e00 channel service: every answer is a notification on 8e0a ==

    private void channelRequest(int type, byte[] v) {
        int op = v[0] & 0xe0;
        int index = v[0] & 0x1f;
        switch (type) {
            case 2:
                if (v.length > 2) {
                    System.arraycopy(v, 2, channels, v[0], v.length - 2);
                }
                answer(2, range(v[0], v[1]));
                break;
            case 4:
                if (v.length > 1) {
                    channelNames[v[0]] = Bytes.text(v, 1);
                }
                answer(4, withName(v[0], channelNames[v[0]]));
                break;
            case 5:
                preset(op, index, v);
                break;
            case 6:
                if (v.length > 1) {
                    presetNames[v[0]] = Bytes.text(v, 1);
                }
                answer(6, withName(v[0], presetNames[v[0]]));
                break;
            case 7:
                group(op, index, v);
                break;
            case 8:
                answer(8, withName(v[0], groupNames[v[0]]));
                break;
            case 9:
                if ((v[0] & 0x40) != 0) {
                    setTimer(index, v);
                }
                int left = left(index);
                answer(9, new byte[] {(byte) index, (byte) left,
                        (byte) (left >> 8 & 0x3f | timerRest[index][0]), timerRest[index][1], timerRest[index][2]});
                break;
            case 11:
                answer(11, concat(new byte[] {v[0], v[1]}, Arrays.copyOfRange(sensors, v[0], v[1] + 1)));
                break;
            default:
                break;
        }
    }

    private void preset(int op, int id, byte[] v) {
        switch (op) {
            case 0xa0:
                byte setup = 0;
                for (int i = 0; i < presets.length; i++) {
                    setup |= presets[i] != null ? 1 << i : 0;
                }
                answer(5, new byte[] {(byte) 0xa0, setup});
                return;
            case 0x20:
                answer(5, new byte[] {(byte) (0x20 | presetInUse)});
                return;
            case 0xe0:
                presets[id] = Arrays.copyOfRange(v, 1, v.length);
                break;
            case 0xc0:
                presets[id] = channels.clone();
                break;
            case 0x80:
                if (presets[id] != null) {
                    System.arraycopy(presets[id], 0, channels, 0, Math.min(channels.length, presets[id].length));
                    presetInUse = id;
                }
                break;
            default:
                break;
        }
        byte[] values = presets[id] != null ? presets[id] : new byte[channels.length];
        answer(5, concat(new byte[] {(byte) (op | id)}, values));
    }

    private void group(int op, int g, byte[] v) {
        byte[] values = groups[g] != null ? groups[g] : new byte[channels.length];
        if (op == 0x40) {
            groups[g] = Arrays.copyOfRange(v, 1, v.length);
        } else if (op == 0x80 && presets[v[1]] != null) {
            System.arraycopy(presets[v[1]], 0, channels, 0, Math.min(channels.length, presets[v[1]].length));
        } else if (op == 0xa0) {
            System.arraycopy(v[1] != 0 ? values : new byte[channels.length], 0, channels, 0,
                    Math.min(channels.length, values.length));
        }
        answer(7, concat(new byte[] {(byte) (op == 0x40 ? op | g : g)}, groups[g] != null ? groups[g] : values));
    }

    private void setTimer(int index, byte[] v) {
        timerSeconds[index] = v[1] & 0xff | (v[2] & 0x3f) << 8;
        timerSetAt[index] = SystemClock.uptimeMillis();
        timerRest[index] = new byte[] {(byte) (v[2] & 0xc0), v[3], v[4]};
        if (index == 0) {
            clock.removeCallbacks(timerEnd);
            if (timerSeconds[0] > 0) {
                clock.postDelayed(timerEnd, timerSeconds[0] * 1000L);
            }
        }
    }

    private int left(int index) {
        long elapsed = (SystemClock.uptimeMillis() - timerSetAt[index]) / 1000;
        return (int) Math.max(0, timerSeconds[index] - elapsed);
    }

    /** The countdown of timer 0 ran out: the heater switches itself off and reports it. */
    private void timerEnded() {
        timerSeconds[0] = 0;
        changeChannels(1, (byte) 0);
    }

    private byte[] range(int start, int end) {
        return concat(new byte[] {(byte) start, (byte) end}, Arrays.copyOfRange(channels, start, end + 1));
    }

    /** Sends [type, segment, payload] on 8e0a; more than 16 channel values go in two segments. */
    private void answer(int type, byte[] payload) {
        if (type == 2 && payload.length > 18) {
            byte[] head = {payload[0], payload[1]};
            notify(NOTIFICATION, concat(new byte[] {2, 0}, concat(head, Arrays.copyOfRange(payload, 2, 18))));
            notify(NOTIFICATION, concat(new byte[] {2, 1}, concat(head, Arrays.copyOfRange(payload, 18, payload.length))));
        } else {
            notify(NOTIFICATION, concat(new byte[] {(byte) type, 0}, payload));
        }
    }

    // == Cypress bootloader on 00060001 ==

    private void bootloader(byte[] frame) {
        int length = frame.length >= 7 ? Bytes.u16(frame, 2) : -1;
        int type = -1;
        if (length + 7 == frame.length && frame[0] == 1 && frame[frame.length - 1] == 0x17) {
            int sum = Bytes.u16(frame, length + 4);
            type = sum == checksum(frame, length + 4, 0) ? 0 : sum == checksum(frame, length + 4, 1) ? 1 : -1;
        }
        if (type < 0) {
            notify(BOOT, frame(0x08, new byte[0], 0));
            return;
        }
        byte[] data = Arrays.copyOfRange(frame, 4, 4 + length);
        int cmd = frame[1] & 0xff;
        if (cmd != 0x38 && !bootloaderActive) {
            notify(BOOT, frame(0x05, new byte[0], type));
            return;
        }
        switch (cmd) {
            case 0x38:
                bootloaderActive = workMode == 1;
                notify(BOOT, bootloaderActive ? frame(0, siliconId, type) : frame(0x05, new byte[0], type));
                break;
            case 0x32:
                notify(BOOT, data[0] == 0 ? frame(0, concat(Bytes.le16(firstRow), Bytes.le16(lastRow)), type)
                        : frame(0x09, new byte[0], type));
                break;
            case 0x39:
                int row = Bytes.u16(data, 1);
                boolean inFlash = data[0] == 0 && row >= firstRow && row <= lastRow;
                if (inFlash) {
                    flash.put(row, Arrays.copyOfRange(data, 3, data.length));
                }
                notify(BOOT, frame(inFlash ? 0 : 0x0a, new byte[0], type));
                break;
            case 0x3a:
                byte[] stored = flash.get(Bytes.u16(data, 1));
                int sum = 0;
                for (byte b : stored != null ? stored : new byte[0]) {
                    sum += b & 0xff;
                }
                notify(BOOT, stored != null ? frame(0, new byte[] {(byte) -sum}, type) : frame(0x0a, new byte[0], type));
                break;
            case 0x31:
                boolean complete = flash.size() == lastRow - firstRow + 1;
                notify(BOOT, frame(0, new byte[] {(byte) (complete ? 1 : 0)}, type));
                break;
            case 0x3b:
                bootloaderActive = false;
                bootloaderExited = true;
                workMode = 0;
                break;
            default:
                notify(BOOT, frame(0x05, new byte[0], type));
        }
    }

    private static byte[] frame(int status, byte[] data, int type) {
        byte[] f = new byte[data.length + 7];
        f[0] = 1;
        f[1] = (byte) status;
        f[2] = (byte) data.length;
        f[3] = (byte) (data.length >> 8);
        System.arraycopy(data, 0, f, 4, data.length);
        int sum = checksum(f, data.length + 4, type);
        f[data.length + 4] = (byte) sum;
        f[data.length + 5] = (byte) (sum >> 8);
        f[data.length + 6] = 0x17;
        return f;
    }

    /** Type 0: two's complement of the byte sum; type 1: CRC-16 as X.25. */
    private static int checksum(byte[] f, int length, int type) {
        int sum = type == 1 ? 0xffff : 0;
        for (int i = 0; i < length; i++) {
            if (type == 1) {
                sum ^= f[i] & 0xff;
                for (int bit = 0; bit < 8; bit++) {
                    sum = (sum & 1) != 0 ? (sum >>> 1) ^ 0x8408 : sum >>> 1;
                }
            } else {
                sum += f[i] & 0xff;
            }
        }
        return (type == 1 ? ~sum : -sum) & 0xffff;
    }

    // == helpers ==

    private static int shortId(UUID uuid) {
        return (int) (uuid.getMostSignificantBits() >>> 32);
    }

    private static byte[] withName(int index, String name) {
        return concat(new byte[] {(byte) index}, name != null ? Bytes.text(name) : new byte[0]);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(a, 0, a.length);
        out.write(b, 0, b.length);
        return out.toByteArray();
    }
}
