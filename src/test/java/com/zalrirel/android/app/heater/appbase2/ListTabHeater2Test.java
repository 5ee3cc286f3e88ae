package com.zalrirel.android.app.heater.appbase2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;

import com.zalrirel.android.stubs.FakeHeater;
import com.zalrirel.android.stubs.FakeHeater2;
import com.zalrirel.android.stubs.Phone;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The LIST tab with heaters of service 8d10 (Heater2Device, stand-in FakeHeater2). */
public class ListTabHeater2Test extends AppTest {

    private FakeHeater2 heater;

    @Before
    public void heaterInRange() {
        // Each test starts with the heater in range and nothing connected or stored.
        heater = FakeHeater.putInRange(new FakeHeater2("00:11:22:33:44:55", "W315 Hall"));
    }

    @Test
    public void scanListsTheHeaterUntilItStopsAdvertising() throws Exception {
        startApp();
        Switch connect = listRow("W315 Hall").findViewById(R.id.connect_switch);
        assertTrue(connect.isEnabled());
        assertFalse(connect.isChecked());

        heater.advertising = false;
        Phone.run(20);
        tab("LIST");
        assertNull(withText(screen(), "W315 Hall"));
    }

    @Test
    public void connectingCreatesThePasswordAndLoadsNameAndPowerFromTheHeater() throws Exception {
        // Channel 1 carries the power that the POWER tab shows.
        heater.channels[1] = 40;
        startApp();
        connectCreatingPassword("W315 Hall", "1234");

        assertEquals("1234", heater.superPassword);
        assertEquals("1234", heater.adminPassword);
        assertTrue(heater.isConnected());
        assertTrue(((Switch) listRow("W315 Hall").findViewById(R.id.connect_switch)).isChecked());
        tab("POWER");
        View row = (View) withText(activity.findViewById(R.id.power_list), "W315 Hall").getParent();
        assertEquals("40", ((TextView) row.findViewById(R.id.power)).getText().toString());
    }

    @Test
    public void createPasswordRefusesTooShortTooLongAndMismatched() throws Exception {
        startApp();
        listRow("W315 Hall").findViewById(R.id.connect_switch).performClick();
        Phone.run(5);
        // Three digits are too short, nine are too long, and a confirmation that does not match is
        // refused.
        assertEquals("The password is too short", createError("123", "123"));
        assertEquals("The password is too long", createError("123456789", "123456789"));
        assertEquals("The passwords do not match", createError("12345", "12346"));
        assertNull(heater.superPassword);
        // A refused password reaches the heater in no form.
        assertFalse(heater.superOk);
    }

    @Test
    public void verifyAsksAgainAfterAWrongPasswordAndConnectsWithTheRightOne() throws Exception {
        heater.superPassword = "4321";
        heater.adminPassword = "4321";
        startApp();
        listRow("W315 Hall").findViewById(R.id.connect_switch).performClick();
        Phone.run(5);

        verify("9999");
        // After a wrong password the verify dialog is shown again with an error, and the heater
        // has not accepted the admin login.
        Dialog again = shownDialog("DialogPasswordVerify");
        assertNotNull(again);
        assertEquals("Wrong password", ((EditText) again.findViewById(R.id.password)).getError().toString());
        assertFalse(heater.adminOk);

        verify("4321");
        assertNull(shownDialog("DialogPasswordVerify"));
        assertTrue(heater.adminOk);
        assertTrue(((Switch) listRow("W315 Hall").findViewById(R.id.connect_switch)).isChecked());
        // Verifying leaves the heater's super password as it was.
        assertEquals("4321", heater.superPassword);
    }

    @Test
    public void cancellingTheVerifyDialogReleasesTheHeater() throws Exception {
        heater.superPassword = "4321";
        heater.adminPassword = "4321";
        startApp();
        listRow("W315 Hall").findViewById(R.id.connect_switch).performClick();
        Phone.run(5);
        ((AlertDialog) shownDialog("DialogPasswordVerify")).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Phone.run(10);

        assertFalse(heater.isConnected());
        Switch connect = listRow("W315 Hall").findViewById(R.id.connect_switch);
        assertFalse(connect.isChecked());
    }

    @Test
    public void aHeaterWithRevisionsOutsideTheRuleIsNotConnected() throws Exception {
        heater.firmware = "OTHER-FW-3.7";
        startApp();
        listRow("W315 Hall").findViewById(R.id.connect_switch).performClick();
        Phone.run(5);

        assertEquals("The heater was not recognised", ShadowToast.getTextOfLatestToast());
        // An unrecognised heater never gets as far as the create dialog.
        assertNull(shownDialog("DialogPasswordCreate"));
        assertFalse(heater.isConnected());
        assertFalse(((Switch) listRow("W315 Hall").findViewById(R.id.connect_switch)).isChecked());
    }

    @Test
    public void theSwitchDisconnects() throws Exception {
        startApp();
        connectCreatingPassword("W315 Hall", "1234");
        listRow("W315 Hall").findViewById(R.id.connect_switch).performClick();
        Phone.run(3);

        assertFalse(heater.isConnected());
        Switch connect = listRow("W315 Hall").findViewById(R.id.connect_switch);
        assertFalse(connect.isChecked());
        assertTrue(connect.isEnabled());
    }

    @Test
    public void deleteForgetsTheHeater() throws Exception {
        startApp();
        connectCreatingPassword("W315 Hall", "1234");
        listRow("W315 Hall").findViewById(R.id.name).performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Delete", menu.getMenu().getItem(0).getTitle().toString());
        heater.advertising = false;
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        Phone.run(3);
        assertFalse(heater.isConnected());
        tab("LIST");
        assertNull(withText(screen(), "W315 Hall"));

        // With the fakes cleared nothing advertises, so after the restart only the store could
        // list the heater.
        FakeHeater.clear();
        restartApp();
        tab("LIST");
        assertNull(withText(screen(), "W315 Hall"));
    }

    @Test
    public void aRestartedAppListsTheHeatersItKnewBeforeAnyScan() throws Exception {
        startApp();
        connectCreatingPassword("W315 Hall", "1234");
        FakeHeater.clear();

        restartApp();
        Switch connect = listRow("W315 Hall").findViewById(R.id.connect_switch);
        // The heater is listed from the store but is out of range, so its switch is disabled.
        assertFalse(connect.isEnabled());
    }

    /** Types into the create dialog, taps OK and returns the error it shows (it stays open). */
    private String createError(String password, String confirm) {
        Dialog create = shownDialog("DialogPasswordCreate");
        answerPasswordCreate(password, confirm);
        Phone.run(1);
        // A refused password keeps the create dialog open.
        assertTrue(create.isShowing());
        return ((EditText) create.findViewById(R.id.new_password)).getError().toString();
    }

    private void verify(String password) {
        answerPasswordVerify(password);
        Phone.run(5);
    }
}
