package com.zalrirel.android.app.heater.appbase2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.zalrirel.android.stubs.FakeHeater3;
import com.zalrirel.android.stubs.Phone;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The SETTING tab's device settings, with heaters of the 8d30 family (Heater3Device, DeviceConfigManager). */
public class SettingsTest extends SettingsBase {

    private final FakeHeater3 heater = new FakeHeater3("00:11:22:33:44:55", "W318");

    @Test
    public void changePasswordChangesItOnTheHeaterAndTheNextConnectUsesTheNewOne() throws Exception {
        connect(heater);
        openSetting("Password");
        tapRow("W318");
        // Old password first, then the new one twice.
        changePassword("1234", "5678", "5678");
        Phone.run(5);
        assertEquals("The password was changed", ShadowToast.getTextOfLatestToast());
        assertEquals("5678", heater.adminPassword);
        assertEquals("5678", heater.superPassword);

        tab("LIST");
        switchOffAndOn("W318");
        Phone.run(5);
        // The W318 app keeps the password it set and verifies with it: no dialog, the heater took the new one.
        assertNull(dialog("DialogPasswordVerify"));
        assertTrue(heater.isConnected());
        // Only the two bits under mask 0x30 are checked.
        assertEquals(0x20, heater.flags & 0x30);
    }

    @Test
    public void changePasswordRefusesAMismatchAndATooShortPassword() throws Exception {
        connect(heater);
        openSetting("Password");
        tapRow("W318");
        // The mismatch is caught on the phone, so one step is enough and nothing reaches the
        // heater.
        changePassword("1234", "5678", "5679");
        Phone.run(1);
        // The error goes on the new-password field, not on the retyped one.
        assertEquals("The passwords do not match", String.valueOf(error(R.id.new_password)));

        // The old password stays typed; only the new one and its repetition change.
        type(R.id.new_password, "567");
        type(R.id.retype_new_password, "567");
        save();
        Phone.run(3);
        // Three characters are refused, so the shortest password allowed is longer than three.
        assertEquals("The password is too short", String.valueOf(error(R.id.new_password)));
        assertEquals("1234", heater.adminPassword);
    }

    @Test
    public void changePasswordWithAWrongOldPasswordSaysSoAndKeepsThePassword() throws Exception {
        connect(heater);
        openSetting("Password");
        tapRow("W318");
        changePassword("4321", "5678", "5678");
        Phone.run(5);

        // A wrong old password is reported on its own field, and neither stored password changes.
        assertEquals("Wrong password", String.valueOf(error(R.id.old_password)));
        assertEquals("1234", heater.adminPassword);
        assertEquals("1234", heater.superPassword);
    }

    @Test
    public void changePasswordWhoseFirstReadFailsSaysSoAndAnotherTryChangesIt() throws Exception {
        connect(heater);
        openSetting("Password");
        tapRow("W318");
        // Set after the screen opened, so connecting and opening still read normally; only the
        // change's reads fail.
        heater.readStatus = BluetoothGatt.GATT_READ_NOT_PERMITTED;
        changePassword("1234", "5678", "5678");
        Phone.run(5);
        assertEquals("The password could not be changed", ShadowToast.getTextOfLatestToast());
        assertEquals("1234", heater.adminPassword);

        heater.readStatus = BluetoothGatt.GATT_SUCCESS;
        // Saving again sends the fields still typed from the failed try.
        save();
        Phone.run(5);
        assertEquals("The password was changed", ShadowToast.getTextOfLatestToast());
        assertEquals("5678", heater.adminPassword);
    }

    @Test
    public void renameChangesTheNameOnTheHeaterAndInTheLists() throws Exception {
        connect(heater);
        openSetting("Rename");
        tapRow("W318");
        type(R.id.rename, "Bedroom");
        save();
        Phone.run(3);

        assertEquals("The heater was renamed", ShadowToast.getTextOfLatestToast());
        assertEquals("Bedroom", heater.name);
        assertNotNull(withText(screen().findViewById(R.id.device_list), "Bedroom"));
        // The new name shows both on the LIST tab and in the power list.
        assertNotNull(withText(screen().findViewById(R.id.power_list), "Bedroom"));
    }

    @Test
    public void renameRefusesATooShortAndATooLongName() throws Exception {
        connect(heater);
        openSetting("Rename");
        tapRow("W318");
        // An empty name is too short.
        type(R.id.rename, "");
        save();
        Phone.run(1);
        assertEquals("The name is too short", String.valueOf(error(R.id.rename)));

        // This name is 21 characters long; it is refused, so the limit is below 21.
        type(R.id.rename, "A name of twenty-one!");
        save();
        Phone.run(3);
        assertEquals("The name is too long", String.valueOf(error(R.id.rename)));
        // Neither refusal reaches the heater.
        assertEquals("W318", heater.name);
    }

    @Test
    public void tiltSensitivitySetsItOnTheHeaterAndShowsTheCurrentValue() throws Exception {
        // The byte holds 160 minus the shown value: 110 is shown as 50.
        heater.config[1] = (byte) (160 - 50);
        connect(heater);
        openSetting("Tilt sensitivity");
        tapRow("W318");
        assertEquals("Current value: 50", text(R.id.current_tilt_sensitivity));

        SeekBar bar = settings().findViewById(R.id.tilt_sensitivity_seekbar);
        slide(bar, 80);
        // The value label follows the thumb before anything is saved.
        assertEquals("80", text(R.id.tilt_sensitivity_seekbar_value));
        save();
        Phone.run(3);

        // Masked with 0xff because Java bytes are signed: a stored 150 reads back as -106 without
        // the mask.
        assertEquals(160 - 80, heater.config[1] & 0xff);
        assertEquals("Current value: 80", text(R.id.current_tilt_sensitivity));
    }

    @Test
    public void theIndicatorSwitchSetsTheIndicatorOnTheHeater() throws Exception {
        connect(heater);
        openSetting("Indicator LED");
        Switch indicator = rowOf("W318").findViewById(R.id.indicator_switch);
        assertFalse(indicator.isChecked());

        indicator.performClick();
        Phone.run(3);
        // The first tap sets bit 0x80 of config[0], and the second clears it again.
        assertEquals(0x80, heater.config[0] & 0x80);

        indicator.performClick();
        Phone.run(3);
        assertEquals(0, heater.config[0] & 0x80);
    }

    @Test
    public void bluetoothControlIsListedForHeatersThatHaveItAndTheSwitchSetsIt() throws Exception {
        // Its config leaves bit 0x20 clear, so it must not be listed.
        FakeHeater3 without = new FakeHeater3("00:11:22:33:44:66", "Plain");
        // Setting bit 0x20 of config[0] lists the heater and shows its switch checked.
        heater.config[0] |= 0x20;
        connect(heater);
        connect(without);
        openSetting("Bluetooth control");
        assertNull(withText(settings(), "Plain"));
        Switch control = rowOf("W318").findViewById(R.id.bluetooth_control_switch);
        assertTrue(control.isChecked());
        assertEquals("The heater's button switches Bluetooth on and off", text(R.id.desc_bluetooth_control));

        control.performClick();
        Phone.run(3);
        // Turning the switch off clears the same bit on the heater.
        assertEquals(0, heater.config[0] & 0x20);
        assertEquals("The heater's button does not switch Bluetooth", text(R.id.desc_bluetooth_control));
    }

    @Test
    public void signalStrengthRatesEachHeaterAndFollowsItWhileOpen() throws Exception {
        FakeHeater3 far = new FakeHeater3("00:11:22:33:44:66", "Garage");
        // -60 is rated Good and -95 Bad.
        heater.rssi = -60;
        far.rssi = -95;
        connect(heater);
        connect(far);
        openSetting("Signal strength");
        Phone.run(3);
        assertEquals("Good", signal("W318"));
        assertEquals("Bad", signal("Garage"));

        heater.rssi = -85;
        // The screen rereads the signal while it stays open, so -85 shows up as Fair after a few
        // steps.
        Phone.run(5);
        assertEquals("Fair", signal("W318"));
    }

    @Test
    public void aTiltAlarmShowsTheWarningAndOkResetsTheTiltOnTheHeater() throws Exception {
        connect(heater);
        heater.tilt(true);
        Phone.run(2);
        AlertDialog warning = dialog("DialogOk" + heater.address);
        assertNotNull(warning);
        assertNotNull(withText(warning.getWindow().getDecorView(),
                "The heater is tilted and has stopped. Stand it upright, then press OK."));

        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.run(3);
        // OK clears the heater's first sensor value.
        assertEquals(0, heater.sensors[0]);
        assertNull(dialog("DialogOk" + heater.address));
    }

    // == helpers ==

    private String signal(String name) {
        return ((TextView) rowOf(name).findViewById(R.id.signal_strength)).getText().toString();
    }
}
