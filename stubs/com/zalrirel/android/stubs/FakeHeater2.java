package com.zalrirel.android.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.SystemClock;
import android.util.SparseArray;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for a heater of service 8d10 (the app's Heater2Device / W315). It advertises 8d10 and
 * serves: device information; the 9f00 proprietary service (9f01 flags, 9f04 admin and 9f05 super
 * passwords written as [2]+password to create and [0]+password to verify, 9f06 name); the 8d10
 * config service (8d11, five bytes; byte0 bit2 buzzer = colour LED and presets, bit3 light = speaker);
 * the 8e00 channel service, whose answers all come as notifications on 8e0a framed [type, segment,
 * payload]; and TI OAD (ffc1 identify, ffc2 blocks).
 * Every answer is computed from the request and the heater's state below.
 */
public class FakeHeater2 extends FakeHeater {

    public static final UUID SERVICE = Bytes.own(0x8d10);
    public static final UUID OAD = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
    static final UUID OAD_IDENTIFY = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
    static final UUID OAD_BLOCK = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");

    /** Config byte 0 bits (8d11). */
    public static final int SWING = 0x01, SUPPORTED_MODEL = 0x02, BUZZER = 0x04, LIGHT = 0x08,
            RESET_TILT = 0x10, VIBRATION = 0x40, INDICATOR = 0x80;

    // == state ==
    public String hardware = "HW-4.0";
    public String firmware = "CHANGZHOU-SOUND-DRAGON-FW-3.7";
    public String software = "AP-3.8";
    /** Passwords set on the heater; null = none. */
    public String superPassword;
    public String adminPassword;
    /** Per connection: which password was proven, last password write failed, security level, engineer mode. */
    public boolean superOk, adminOk, passwordError, secure, engineerMode;
    /** 8d11: byte0 flags, byte1 raw tilt sensitivity, byte2 level, byte3 bit0 BT control, byte4 bit0 lock. */
    public byte[] config = {SWING, 100, 0, 0, 0};
    /**
     * Channel values: byte0 bit0 swing relay (bits 1-2 the speaker's music and pairing relays),
     * byte1 power, bytes 2..5 colour LED (mode, red, green, blue), byte6 speaker volume.
     */
    public byte[] channels = new byte[7];
    public final SparseArray<String> channelNames = new SparseArray<>();
    public int presetCount = 4, groupCount = 1, timerCount = 1, sensorCount = 1;
    public final SparseArray<byte[]> presets = new SparseArray<>();
    public final SparseArray<String> presetNames = new SparseArray<>();
    public int presetInUse = 0x1f;
    public final SparseArray<byte[]> groups = new SparseArray<>();
    public final SparseArray<String> groupNames = new SparseArray<>();
    public boolean tilt;
    public int workMode;
    /** Off-timer 0: seconds set, when (uptime ms), and the bytes d1..d3 the app sent with it. */
    private int timerSeconds;
    private long timerSetAt;
    private byte[] timerRest = {0, 0, 0};
    /** OAD: the image the heater runs, the header and the blocks received. */
    public int imageVersion = 0x0006, imageWords = 0x3000;
    public byte[] oadHeader;
    public final ByteArrayOutputStream oadReceived = new ByteArrayOutputStream();
    private int oadNextBlock;

    public FakeHeater2(String address, String name) {
        super(address, name, SERVICE);
        deviceInformation(hardware, firmware, software);
        BluetoothGattService p = service(Bytes.own(0x9f00));
        for (int c : new int[] {0x9f01, 0x9f02, 0x9f03, 0x9f04, 0x9f05, 0x9f06, 0x9f07, 0x9f08, 0x9f09}) {
            characteristic(p, Bytes.own(c), new byte[] {0});
        }
        characteristic(service(SERVICE), Bytes.own(0x8d11), new byte[0]);
        BluetoothGattService ch = service(Bytes.own(0x8e00));
        for (int c = 0x8e01; c <= 0x8e0c; c++) {
            characteristic(ch, Bytes.own(c), new byte[0]);
        }
        BluetoothGattService oad = service(OAD);
        characteristic(oad, OAD_IDENTIFY, new byte[0]);
        characteristic(oad, OAD_BLOCK, new byte[0]);
    }

    // == what a test sets up and reads ==

    public boolean config(int bit) {
        return (config[0] & bit) != 0;
    }

    public void setConfig(int bit, boolean on) {
        config[0] = (byte) (on ? config[0] | bit : config[0] & ~bit);
    }

    public boolean bluetoothControl() {
        return (config[3] & 1) != 0;
    }

    public boolean lock() {
        return (config[4] & 1) != 0;
    }

    public int tiltSensitivityRaw() {
        return config[1] & 0xff;
    }

    public int power() {
        return channels[1] & 0xff;
    }

    public boolean swing() {
        return (channels[0] & 1) != 0;
    }

    /** Seconds left on the off-timer; at 0 the heater has switched itself off. */
    public int timerLeft() {
        if (timerSeconds == 0) {
            return 0;
        }
        // Power drops to 0 only here, when the time left is read, not at the moment the countdown
        // runs out; a heater's off-timer switches it off at 0 whether or not anyone asks.
        int left = timerSeconds - (int) ((SystemClock.uptimeMillis() - timerSetAt) / 1000);
        if (left <= 0) {
            timerSeconds = 0;
            channels[1] = 0;
            return 0;
        }
        return left;
    }

    /** The heater changes its power by itself (its own buttons) and notifies the channel values. */
    public void changePower(int power) {
        channels[1] = (byte) power;
        notifyAnswer(0x02, 0, channelRange(0, channels.length - 1));
    }

    /** The off-timer is set on the heater itself and notified. */
    public void changeTimer(int seconds) {
        timerSeconds = seconds;
        timerSetAt = SystemClock.uptimeMillis();
        timer(new byte[] {0});
    }

    /** The heater tips over (or is set upright) and notifies its sensor. */
    public void tip(boolean tilted) {
        tilt = tilted;
        notifyAnswer(0x0b, 0, sensorRange(0, sensorCount - 1));
    }

    // == the protocol ==

    @Override
    void onConnect(BluetoothGatt gatt, BluetoothGattCallback callback) {
        superOk = false;
        adminOk = false;
        passwordError = false;
        super.onConnect(gatt, callback);
    }

    @Override
    protected byte[] onRead(BluetoothGattCharacteristic c) {
        switch (low(c)) {
            case 0x2a27: return Bytes.text(hardware);
            case 0x2a26: return Bytes.text(firmware);
            case 0x2a28: return Bytes.text(software);
            case 0x9f01: return new byte[] {(byte) flags()};
            case 0x9f04: return new byte[] {(byte) (adminPassword != null ? 1 : 0)};
            case 0x9f05: return new byte[] {(byte) (superPassword != null ? 1 : 0)};
            case 0x9f06: return Bytes.text(name);
            case 0x8d11: return config.clone();
            // Byte 8 is the count of named presets: the app reads the names of presets 0..byte8-1
            // (Heater2Device.getPresetIndexes, on a field it calls sensorCount).
            case 0x8e01: return new byte[] {1, 0, (byte) channels.length, (byte) presetCount, (byte) groupCount,
                    (byte) timerCount, 0, 0, (byte) presetCount, 1, 0, 0};
            case 0x8e0c: return new byte[] {(byte) workMode};
            default: return c.getValue();
        }
    }

    private int flags() {
        return (secure ? 0x08 : 0) | (passwordError ? 0x10 : 0) | (adminOk ? 0x20 : 0) | (superOk ? 0x40 : 0)
                | (engineerMode ? 0x80 : 0);
    }

    @Override
    protected int onWrite(BluetoothGattCharacteristic c, byte[] v) {
        c.setValue(v);
        switch (low(c)) {
            case 0x9f01: writeFlags(v[0] & 0xff); break;
            case 0x9f04: adminPassword = password(v, adminPassword, true); break;
            case 0x9f05: superPassword = password(v, superPassword, false); break;
            case 0x9f06: name = Bytes.text(v, 0); break;
            case 0x8d11: writeConfig(v); break;
            case 0x8e02: channelValue(v); break;
            case 0x8e04: channelName(v); break;
            case 0x8e05: presetValue(v); break;
            case 0x8e06: named(0x06, presetNames, v); break;
            case 0x8e07: groupValue(v); break;
            case 0x8e08: named(0x08, groupNames, v); break;
            case 0x8e09: timer(v); break;
            case 0x8e0b: notifyAnswer(0x0b, 0, sensorRange(v[0], v[1])); break;
            case 0x8e0c: workMode = v[0] & 1; break;
            case 0xffc1: oadIdentify(v); break;
            case 0xffc2: oadBlock(v); break;
            default: break;
        }
        return BluetoothGatt.GATT_SUCCESS;
    }

    private static int low(BluetoothGattCharacteristic c) {
        return (int) (c.getUuid().getMostSignificantBits() >>> 32) & 0xffff;
    }

    private void writeFlags(int flag) {
        if (flag == 0x08) {
            secure = true;
        } else if (flag == 0x10) {
            secure = false;
        } else if (flag == 0x80) {
            engineerMode = false;
        }
    }

    /**
     * [2]+password creates (allowed with no super password yet, or once the super password is
     * proven); [0]+password verifies. Sets the flags the app then reads on 9f01.
     */
    private String password(byte[] v, String current, boolean admin) {
        String given = Bytes.text(v, 1);
        boolean ok;
        String result = current;
        if (v[0] == 2) {
            ok = admin ? superOk : superPassword == null || superOk;
            if (ok) {
                result = given;
            }
        } else {
            ok = given.equals(current);
        }
        passwordError = !ok;
        if (admin) {
            adminOk = ok;
        } else {
            superOk = ok;
        }
        return result;
    }

    /** Read-modify-write of the whole value; bit 4 only resets the tilt alarm. */
    private void writeConfig(byte[] v) {
        if ((v[0] & RESET_TILT) != 0) {
            tilt = false;
        }
        for (int i = 0; i < Math.min(v.length, config.length); i++) {
            config[i] = v[i];
        }
        config[0] &= ~RESET_TILT;
    }

    /** [start,end] queries; [start,end,values...] sets (no answer: the app reads back). */
    private void channelValue(byte[] v) {
        int start = v[0] & 0xff, end = v[1] & 0xff;
        if (v.length == 2) {
            byte[] range = channelRange(start, end);
            if (end - start + 1 > 16) {
                notifyAnswer(0x02, 0, Arrays.copyOfRange(range, 0, 18));
                byte[] rest = Arrays.copyOfRange(range, 16, range.length);
                rest[0] = (byte) start;
                rest[1] = (byte) end;
                notifyAnswer(0x02, 1, rest);
            } else {
                notifyAnswer(0x02, 0, range);
            }
        } else {
            System.arraycopy(v, 2, channels, start, end - start + 1);
        }
    }

    private byte[] channelRange(int start, int end) {
        byte[] r = new byte[end - start + 3];
        r[0] = (byte) start;
        r[1] = (byte) end;
        System.arraycopy(channels, start, r, 2, end - start + 1);
        return r;
    }

    private byte[] sensorRange(int start, int end) {
        byte[] r = new byte[end - start + 3];
        r[0] = (byte) start;
        r[1] = (byte) end;
        if (start == 0) {
            r[2] = (byte) (tilt ? 1 : 0);
        }
        return r;
    }

    /** [ch] queries the name; [ch, name] sets it (no answer). */
    private void channelName(byte[] v) {
        if (v.length > 1) {
            channelNames.put(v[0], Bytes.text(v, 1));
        } else {
            String n = channelNames.get(v[0]);
            notifyAnswer(0x04, 0, join(new byte[] {v[0]}, n == null ? new byte[] {0} : Bytes.text(n)));
        }
    }

    /** [id] queries the name; [id, name] sets it (no answer). */
    private void named(int type, SparseArray<String> names, byte[] v) {
        int id = v[0] & 0x1f;
        if (v.length > 1) {
            names.put(id, Bytes.text(v, 1));
        } else {
            String n = names.get(id);
            notifyAnswer(type, 0, join(new byte[] {(byte) id}, Bytes.text(n == null ? "" : n)));
        }
    }

    /**
     * Queries: 0x20 = the preset in use, 0xA0 = the setup flags, id = its values. Writes (no
     * answer): 0xE0|id stores values, 0x80|id applies the preset, 0xC0|id saves the channels in it.
     */
    private void presetValue(byte[] v) {
        int op = v[0] & 0xe0, id = v[0] & 0x1f;
        byte[] p = presets.get(id);
        switch (op) {
            case 0x20:
                notifyAnswer(0x05, 0, new byte[] {(byte) (0x20 | presetInUse)});
                break;
            case 0xa0:
                byte[] setup = new byte[(presetCount + 7) / 8 + 1];
                setup[0] = (byte) 0xa0;
                for (int i = 0; i < presetCount; i++) {
                    if (isSetUp(presets.get(i))) {
                        setup[1 + i / 8] |= 1 << i % 8;
                    }
                }
                notifyAnswer(0x05, 0, setup);
                break;
            case 0x00:
                notifyAnswer(0x05, 0, join(new byte[] {(byte) id}, p == null ? new byte[channels.length] : p));
                break;
            case 0xe0:
                presets.put(id, Arrays.copyOfRange(v, 1, v.length));
                break;
            case 0x80:
                if (p != null) {
                    System.arraycopy(p, 0, channels, 0, Math.min(p.length, channels.length));
                    presetInUse = id;
                }
                break;
            case 0xc0:
                presets.put(id, channels.clone());
                presetInUse = id;
                break;
            default:
                break;
        }
    }

    /** A preset is set up once it holds values; clearing writes 0xFF to every channel. */
    private static boolean isSetUp(byte[] values) {
        if (values == null) {
            return false;
        }
        for (byte b : values) {
            if (b != (byte) 0xff) {
                return true;
            }
        }
        return false;
    }

    /**
     * [g] queries; writes (no answer): [0x80|g, preset] points the group at a preset, whose values
     * the channels then take; [0x40|g, values...]; [0xA0|g, op].
     */
    private void groupValue(byte[] v) {
        int op = v[0] & 0xe0, g = v[0] & 0x1f;
        if (op == 0) {
            byte[] values = groups.get(g);
            notifyAnswer(0x07, 0, join(new byte[] {(byte) g}, values == null ? new byte[] {0} : values));
        } else if (op == 0x80) {
            groups.put(g, new byte[] {v[1]});
            presetValue(new byte[] {(byte) (0x80 | v[1])});
        } else if (op != 0xa0) {
            groups.put(g, Arrays.copyOfRange(v, 1, v.length));
        }
    }

    /** [idx] queries, [0x40|idx, d0..d3] sets; the countdown is d0 | (d1 & 0x3F) << 8 seconds. */
    private void timer(byte[] v) {
        if ((v[0] & 0x40) != 0 && v.length >= 5) {
            timerSeconds = (v[1] & 0xff) | (v[2] & 0x3f) << 8;
            timerSetAt = SystemClock.uptimeMillis();
            timerRest = new byte[] {(byte) (v[2] & 0xc0), v[3], v[4]};
            return;
        }
        int left = timerLeft();
        notifyAnswer(0x09, 0, new byte[] {(byte) (v[0] & 0x1f), (byte) left,
                (byte) (timerRest[0] | (left >> 8 & 0x3f)), timerRest[1], timerRest[2]});
    }

    /** [00] or [01]: the heater tells its image; a 12-byte header starts an image of the other type. */
    private void oadIdentify(byte[] v) {
        if (v.length == 1) {
            notify(OAD_IDENTIFY, join(Bytes.le16(imageVersion), join(Bytes.le16(imageWords), new byte[4])));
        } else if (v.length == 12 && (Bytes.u16(v, 0) & 1) != (imageVersion & 1)) {
            oadHeader = v;
            oadReceived.reset();
            oadNextBlock = 0;
            notify(OAD_BLOCK, Bytes.le16(0));
        }
    }

    /** [idxLE, 16 bytes]: kept if it is the block the heater wants; answers the next index wanted. */
    private void oadBlock(byte[] v) {
        if (oadHeader == null || v.length != 18) {
            return;
        }
        if (Bytes.u16(v, 0) == oadNextBlock) {
            oadReceived.write(v, 2, 16);
            oadNextBlock++;
        }
        if (oadNextBlock * 4 >= Bytes.u16(oadHeader, 2)) {
            imageVersion = Bytes.u16(oadHeader, 0);
        }
        notify(OAD_BLOCK, Bytes.le16(oadNextBlock));
    }

    private void notifyAnswer(int type, int segment, byte[] payload) {
        notify(Bytes.own(0x8e0a), join(new byte[] {(byte) type, (byte) segment}, payload));
    }

    private static byte[] join(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
