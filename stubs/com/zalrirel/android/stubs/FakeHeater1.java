package com.zalrirel.android.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for a heater of the 8d00 family (the app's heater/HeaterDevice): device information,
 * the heater service 8d00 and the TI OAD service f000ffc0.
 *
 * <ul>
 * <li>8d01 feature state (R/W/I, LE int): 0x10 password rejected, 0x40 admin password verified,
 * 0x80 super password verified, 0x1000 tilt alarm, 0x4000 indicator. A write (2 bytes) sets the
 * tilt and indicator bits; the password bits come from the password writes and are cleared on each
 * new connection (an open heater starts each connection with 0x40, needing no password).</li>
 * <li>8d02 power (1 byte), 8d03 off-timer in minutes (2 bytes LE; the heater counts it down once
 * a minute and switches off at 0), 8d09 raw tilt sensitivity, 8d0a name, 8d10 swing (1/0).</li>
 * <li>8d06 admin / 8d07 super password: a read gives 1 byte, 1 = that password is set. A write is
 * [0x02]+ASCII to create, [0x00]+ASCII to verify; only on a bonded link. Creating the super
 * password needs none set yet or the super password verified; creating the admin password needs
 * the super password verified.</li>
 * <li>OAD: a 1-byte write to ffc1 asks for an image type; the heater answers on ffc1 with its
 * image header when it runs the other type. A 12-byte header of the other type opens a transfer
 * (acknowledged on ffc2 with the wanted block 0); each 18-byte block on ffc2 is taken in order and
 * answered with the next wanted index; after the last block the heater checks the received image
 * against the header and, if they agree, runs it.</li>
 * </ul>
 */
public class FakeHeater1 extends FakeHeater {

    public static final UUID SERVICE = Bytes.own(0x8d00);
    static final UUID FEATURES = Bytes.own(0x8d01);
    static final UUID POWER = Bytes.own(0x8d02);
    static final UUID TIMER = Bytes.own(0x8d03);
    static final UUID ADMIN = Bytes.own(0x8d06);
    static final UUID SUPER = Bytes.own(0x8d07);
    static final UUID SENSITIVITY = Bytes.own(0x8d09);
    static final UUID NAME = Bytes.own(0x8d0a);
    static final UUID SWING = Bytes.own(0x8d10);
    static final UUID OAD = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
    static final UUID IDENTIFY = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
    static final UUID BLOCK = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");

    static final int REJECTED = 0x10;
    static final int ADMIN_OK = 0x40;
    static final int SUPER_OK = 0x80;
    public static final int TILT = 0x1000;
    public static final int INDICATOR = 0x4000;

    public String hardware = "HW-3.1";
    public String firmware = "CHANGZHOU-SOUND-DRAGON-FW-3.3";
    public String software = "AP-3.3";

    public int features;
    public int power;
    public int timerMinutes;
    public int sensitivity = 100;
    public boolean swing;
    public String adminPassword;
    public String superPassword;
    /** A heater that asks for no password: each connection starts with 0x40 set. */
    public boolean open;

    /** The running OAD image: version (odd = image B), length in 4-byte words, uid. */
    public int imageVersion = 0x0006;
    public int imageLength = 0x7c00;
    public byte[] imageUid = {'A', 'A', 'A', 'A'};
    /** The last image received whole and accepted; null = none. */
    public byte[] receivedImage;
    /** A block the heater's flash fails to take: its write is refused; -1 = none. */
    public int failingBlock = -1;
    private byte[] offered;
    private ByteArrayOutputStream received;
    private int wantedBlock;

    private final Handler clock = new Handler(Looper.getMainLooper());
    private final Runnable minute = this::minutePassed;

    public FakeHeater1(String address, String name) {
        super(address, name, SERVICE);
        deviceInformation(hardware, firmware, software);
        BluetoothGattService heater = service(SERVICE);
        for (UUID uuid : new UUID[] {FEATURES, POWER, TIMER, ADMIN, SUPER, SENSITIVITY, NAME, SWING}) {
            characteristic(heater, uuid, new byte[1]);
        }
        BluetoothGattService oad = service(OAD);
        characteristic(oad, IDENTIFY, new byte[0]);
        characteristic(oad, BLOCK, new byte[0]);
    }

    /** The heater's own tilt sensor trips: the alarm bit is set and indicated. */
    public void tilt() {
        features |= TILT;
        notify(FEATURES, Bytes.le16(features));
    }

    /** Whether a firmware image was received whole and now runs. */
    public boolean isImage(int version) {
        return imageVersion == version;
    }

    @Override
    void onConnect(BluetoothGatt gatt, BluetoothGattCallback callback) {
        features &= ~(REJECTED | ADMIN_OK | SUPER_OK);
        if (open) {
            features |= ADMIN_OK;
        }
        super.onConnect(gatt, callback);
    }

    @Override
    protected byte[] onRead(BluetoothGattCharacteristic c) {
        UUID uuid = c.getUuid();
        if (uuid.equals(Bytes.sig(0x2a27))) {
            return Bytes.text(hardware);
        } else if (uuid.equals(Bytes.sig(0x2a26))) {
            return Bytes.text(firmware);
        } else if (uuid.equals(Bytes.sig(0x2a28))) {
            return Bytes.text(software);
        } else if (uuid.equals(FEATURES)) {
            return Bytes.le16(features);
        } else if (uuid.equals(POWER)) {
            return new byte[] {(byte) power};
        } else if (uuid.equals(TIMER)) {
            return Bytes.le16(timerMinutes);
        } else if (uuid.equals(ADMIN)) {
            return new byte[] {(byte) (adminPassword != null ? 1 : 0)};
        } else if (uuid.equals(SUPER)) {
            return new byte[] {(byte) (superPassword != null ? 1 : 0)};
        } else if (uuid.equals(SENSITIVITY)) {
            return new byte[] {(byte) sensitivity};
        } else if (uuid.equals(NAME)) {
            return Bytes.text(name);
        } else if (uuid.equals(SWING)) {
            return new byte[] {(byte) (swing ? 1 : 0)};
        }
        return super.onRead(c);
    }

    @Override
    protected int onWrite(BluetoothGattCharacteristic c, byte[] value) {
        UUID uuid = c.getUuid();
        if (uuid.equals(ADMIN) || uuid.equals(SUPER)) {
            if (!isBonded()) {
                return BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION;
            }
            password(uuid.equals(SUPER), value);
        } else if (uuid.equals(FEATURES)) {
            int written = Bytes.u16(value, 0);
            features = features & ~(TILT | INDICATOR) | written & (TILT | INDICATOR);
        } else if (uuid.equals(POWER)) {
            power = value[0] & 0xff;
        } else if (uuid.equals(TIMER)) {
            setTimer(Bytes.u16(value, 0));
        } else if (uuid.equals(SENSITIVITY)) {
            sensitivity = value[0] & 0xff;
        } else if (uuid.equals(NAME)) {
            name = Bytes.text(value, 0);
        } else if (uuid.equals(SWING)) {
            swing = value[0] != 0;
        } else if (uuid.equals(IDENTIFY)) {
            identify(value);
        } else if (uuid.equals(BLOCK)) {
            if (value.length == 18 && Bytes.u16(value, 0) == failingBlock) {
                return BluetoothGatt.GATT_FAILURE;
            }
            block(value);
        }
        return super.onWrite(c, value);
    }

    /** A password write: [0x02]+ASCII creates, [0x00]+ASCII verifies; the result is in 8d01. */
    private void password(boolean isSuper, byte[] value) {
        String password = Bytes.text(value, 1);
        int okBit = isSuper ? SUPER_OK : ADMIN_OK;
        boolean ok;
        if (value[0] == 0x02) {
            ok = isSuper ? superPassword == null || (features & SUPER_OK) != 0 : (features & SUPER_OK) != 0;
            if (ok) {
                if (isSuper) {
                    superPassword = password;
                } else {
                    adminPassword = password;
                }
            }
        } else {
            ok = password.equals(isSuper ? superPassword : adminPassword);
        }
        features = ok ? features & ~REJECTED | okBit : features & ~okBit | REJECTED;
    }

    /** Sets the off-timer in minutes; the heater counts it down once a minute. */
    public void setTimer(int minutes) {
        timerMinutes = minutes;
        clock.removeCallbacks(minute);
        if (minutes > 0) {
            clock.postDelayed(minute, 60_000);
        }
    }

    private void minutePassed() {
        setTimer(timerMinutes - 1);
        if (timerMinutes == 0) {
            power = 0;
        }
    }

    // == TI OAD ==

    private byte[] header(int version, int length, byte[] uid) {
        byte[] h = new byte[8];
        System.arraycopy(Bytes.le16(version), 0, h, 0, 2);
        System.arraycopy(Bytes.le16(length), 0, h, 2, 2);
        System.arraycopy(uid, 0, h, 4, 4);
        return h;
    }

    private void identify(byte[] value) {
        if (value.length == 1) {
            if ((value[0] & 1) != (imageVersion & 1)) {
                notify(IDENTIFY, header(imageVersion, imageLength, imageUid));
            }
        } else if (value.length >= 8 && (Bytes.u16(value, 0) & 1) != (imageVersion & 1)
                && Bytes.u16(value, 2) > 0) {
            offered = Arrays.copyOf(value, 8);
            received = new ByteArrayOutputStream();
            wantedBlock = 0;
            notify(BLOCK, Bytes.le16(wantedBlock));
        } else {
            notify(IDENTIFY, header(imageVersion, imageLength, imageUid));
        }
    }

    private void block(byte[] value) {
        if (offered == null || value.length != 18) {
            return;
        }
        int blocks = Bytes.u16(offered, 2) * 4 / 16;
        if (Bytes.u16(value, 0) == wantedBlock) {
            received.write(value, 2, 16);
            wantedBlock++;
        }
        if (wantedBlock < blocks) {
            notify(BLOCK, Bytes.le16(wantedBlock));
            return;
        }
        byte[] image = received.toByteArray();
        // The received image carries its own header at 4..11; it must be the one offered.
        if (Arrays.equals(Arrays.copyOfRange(image, 4, 12), offered)) {
            imageVersion = Bytes.u16(offered, 0);
            imageLength = Bytes.u16(offered, 2);
            imageUid = Arrays.copyOfRange(offered, 4, 8);
            receivedImage = image;
        }
        offered = null;
    }
}
