package com.zalrirel.android.app.heater.appbase2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.SeekBar;
import android.widget.Switch;

import com.zalrirel.android.stubs.FakeHeater1;
import com.zalrirel.android.stubs.Phone;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The SETTING tab's device settings where the 8d00 family (HeaterDevice, task2 tasks) takes its own path. */
public class SettingsHeater1Test extends SettingsBase {

    private final FakeHeater1 heater = new FakeHeater1("00:11:22:33:44:10", "W312");

    @Test
    public void changePasswordChangesItOnTheHeaterAndTheNextConnectAsksForTheNewOne() throws Exception {
        connect(heater);
        openSetting("Password");
        tapRow("W312");
        changePassword("1234", "5678", "5678");
        Phone.run(6);
        assertEquals("The password was changed", ShadowToast.getTextOfLatestToast());
        // The change sets both stored passwords, not only the admin one.
        assertEquals("5678", heater.superPassword);
        assertEquals("5678", heater.adminPassword);

        // Reconnecting shows that the heater keeps the new password: the app has to ask for it.
        switchOffAndOn("W312");
        Phone.run(6);
        assertNotNull(dialog("DialogPasswordVerify"));
        answerPasswordVerify("5678");
        Phone.run(5);
        // The dialog closes once the right password is given.
        assertNull(dialog("DialogPasswordVerify"));
        assertTrue(heater.isConnected());
        assertTrue(((Switch) connectSwitch("W312")).isChecked());
    }

    @Test
    public void renameWritesTheNameCharacteristic() throws Exception {
        connect(heater);
        openSetting("Rename");
        tapRow("W312");
        type(R.id.rename, "Bathroom");
        save();
        Phone.run(3);

        assertEquals("The heater was renamed", ShadowToast.getTextOfLatestToast());
        assertEquals("Bathroom", heater.name);
        assertNotNull(withText(screen().findViewById(R.id.device_list), "Bathroom"));
    }

    @Test
    public void tiltSensitivityWritesTheSensitivityCharacteristic() throws Exception {
        // The heater stores 160 minus the shown value: 120 is shown as "Current value: 40".
        heater.sensitivity = 160 - 40;
        connect(heater);
        openSetting("Tilt sensitivity");
        tapRow("W312");
        assertEquals("Current value: 40", text(R.id.current_tilt_sensitivity));

        slide((SeekBar) settings().findViewById(R.id.tilt_sensitivity_seekbar), 70);
        save();
        Phone.run(3);

        // Sliding to 70 writes 160 - 70 = 90.
        assertEquals(160 - 70, heater.sensitivity);
        assertEquals("Current value: 70", text(R.id.current_tilt_sensitivity));
    }

    @Test
    public void theIndicatorSwitchSetsTheFeatureBit() throws Exception {
        connect(heater);
        openSetting("Indicator LED");
        Switch indicator = rowOf("W312").findViewById(R.id.indicator_switch);
        indicator.performClick();
        Phone.run(3);

        // Only the indicator bit is checked; the other feature bits are left out of the test.
        assertEquals(FakeHeater1.INDICATOR, heater.features & FakeHeater1.INDICATOR);
        assertTrue(indicator.isChecked());
    }

    @Test
    public void aTiltAlarmShowsTheWarningAndOkClearsTheTiltBit() throws Exception {
        connect(heater);
        heater.tilt();
        Phone.run(2);
        // The tag carries the heater's address, so each heater has its own warning.
        AlertDialog warning = dialog("DialogOk" + heater.address);
        assertNotNull(warning);

        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.run(3);
        // OK clears only the tilt bit on the heater.
        assertEquals(0, heater.features & FakeHeater1.TILT);
        assertNull(dialog("DialogOk" + heater.address));
    }
}
