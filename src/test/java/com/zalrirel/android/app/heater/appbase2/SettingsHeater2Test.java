package com.zalrirel.android.app.heater.appbase2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.SeekBar;
import android.widget.Switch;

import com.zalrirel.android.device.core.password.PasswordPreferences;
import com.zalrirel.android.stubs.FakeHeater;
import com.zalrirel.android.stubs.FakeHeater2;
import com.zalrirel.android.stubs.Phone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The SETTING tab's device settings where the 8d10 family (Heater2Device, AbstractW31xDevice's
 * config tasks, the bonding password tasks) takes its own path, and the security level.
 */
public class SettingsHeater2Test extends SettingsBase {

    private final FakeHeater2 heater = new FakeHeater2("00:11:22:33:44:20", "W315");

    @Test
    public void changePasswordChangesItOnTheHeaterAndTheNextConnectAsksForTheNewOne() throws Exception {
        connect(heater);
        openSetting("Password");
        tapRow("W315");
        changePassword("1234", "5678", "5678");
        Phone.run(6);
        assertEquals("The password was changed", ShadowToast.getTextOfLatestToast());
        assertEquals("5678", heater.superPassword);
        assertEquals("5678", heater.adminPassword);

        switchOffAndOn("W315");
        Phone.run(6);
        assertNotNull(dialog("DialogPasswordVerify"));
        answerPasswordVerify("5678");
        Phone.run(5);
        assertTrue(heater.isConnected());
        assertTrue(((Switch) connectSwitch("W315")).isChecked());
    }

    @Test
    public void tiltSensitivityWritesTheConfig() throws Exception {
        heater.setConfig(FakeHeater2.SUPPORTED_MODEL, true);
        // The raw byte is 160 minus the shown value: 130 is shown as 30.
        heater.config[1] = (byte) (160 - 30);
        connect(heater);
        openSetting("Tilt sensitivity");
        tapRow("W315");
        assertEquals("Current value: 30", text(R.id.current_tilt_sensitivity));

        slide((SeekBar) settings().findViewById(R.id.tilt_sensitivity_seekbar), 90);
        save();
        Phone.run(3);

        // Sliding to 90 leaves 160 - 90 = 70 on the heater.
        assertEquals(160 - 90, heater.tiltSensitivityRaw());
        assertEquals("Current value: 90", text(R.id.current_tilt_sensitivity));
    }

    @Test
    public void theIndicatorSwitchSetsTheConfigBit() throws Exception {
        heater.setConfig(FakeHeater2.VIBRATION, true);
        connect(heater);
        openSetting("Indicator LED");
        Switch indicator = rowOf("W315").findViewById(R.id.indicator_switch);
        indicator.performClick();
        Phone.run(3);

        assertTrue(heater.config(FakeHeater2.INDICATOR));
        assertTrue(indicator.isChecked());
    }

    @Test
    public void theBluetoothControlSwitchSetsTheExtraFlag() throws Exception {
        // Starts with Bluetooth control on, so the switch must show checked before the tap.
        heater.config[3] = 1;
        connect(heater);
        openSetting("Bluetooth control");
        Switch control = rowOf("W315").findViewById(R.id.bluetooth_control_switch);
        assertTrue(control.isChecked());

        control.performClick();
        Phone.run(3);
        // One tap turns it off on the heater and changes the description under the switch.
        assertFalse(heater.bluetoothControl());
        assertEquals("The heater's button does not switch Bluetooth", text(R.id.desc_bluetooth_control));
    }

    @Test
    public void aTiltAlarmShowsTheWarningAndOkResetsTheTiltOnTheHeater() throws Exception {
        heater.setConfig(FakeHeater2.SUPPORTED_MODEL, true);
        connect(heater);
        // Raises the tilt alarm the app has to show as a warning.
        heater.tip(true);
        Phone.run(2);
        AlertDialog warning = dialog("DialogOk" + heater.address);
        assertNotNull(warning);

        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.run(3);
        assertFalse(heater.tilt);
        assertNull(dialog("DialogOk" + heater.address));
    }

    @Test
    public void aPhoneThatCannotPairIsOfferedReducedSecurityAndThenConnectsWithoutPairing() throws Exception {
        // Bonding ends in BOND_NONE, and the app then offers to reduce the security level instead
        // of connecting.
        heater.refusesBond = true;
        // connect() is not used here because it expects the connect to succeed; this one must stop
        // at the offer.
        FakeHeater.putInRange(heater);
        startApp();
        tab("LIST");
        Phone.run(3);
        connectSwitch("W315").performClick();
        Phone.run(6);
        AlertDialog offer = reduceSecurityOffer();
        assertFalse(heater.isConnected());

        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.run(1);
        assertTrue(PasswordPreferences.getReduceSecurityLevel(RuntimeEnvironment.getApplication()));
        // The app is already running, so this only taps the switch again; at the reduced level it
        // connects without pairing.
        connect(heater);
        assertFalse(heater.isBonded());
        // The password connect() created is the one the heater holds.
        assertEquals("1234", heater.adminPassword);
    }

    @Test
    public void recoverSecurityLevelSetsItBackAndChangePasswordThatCannotPairOffersToReduceItAgain()
            throws Exception {
        // Set before connecting, so the SETTING menu lists "Recover security level".
        PasswordPreferences.setReduceSecurityLevel(RuntimeEnvironment.getApplication(), true);
        heater.refusesBond = true;
        connect(heater);
        // This entry acts at once with a toast and opens no screen of its own.
        openSetting("Recover security level");
        assertEquals("The security level was recovered", ShadowToast.getTextOfLatestToast());
        assertFalse(PasswordPreferences.getReduceSecurityLevel(RuntimeEnvironment.getApplication()));
        // Once the level is recovered, the entry leaves the menu.
        assertNull(find("Recover security level"));

        tapRow("Password");
        tapRow("W315");
        changePassword("1234", "5678", "5678");
        Phone.run(4);
        AlertDialog offer = reduceSecurityOffer();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.run(1);

        assertTrue(PasswordPreferences.getReduceSecurityLevel(RuntimeEnvironment.getApplication()));
        // Accepting the offer does not carry out the change: the old password stays.
        assertEquals("1234", heater.adminPassword);
        // Two steps back: from the password screen to the heater list, then to the menu.
        settings().findViewById(R.id.back).performClick();
        Phone.run(1);
        settings().findViewById(R.id.back).performClick();
        Phone.run(1);
        // The reduced level shows the entry again.
        assertNotNull(find("Recover security level"));
    }

    /** The showing dialog that offers to reduce the security level, with its question. */
    private AlertDialog reduceSecurityOffer() {
        // The tag is shared with other OK/Cancel dialogs, so the question text below tells this
        // offer apart.
        AlertDialog offer = dialog("DialogOkCancel");
        assertNotNull(offer);
        assertNotNull(withText(offer.getWindow().getDecorView(),
                "This phone has trouble with the heater's security. Reduce the security level?"));
        return offer;
    }
}
