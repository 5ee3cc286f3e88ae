package com.zalrirel.android.app.heater.appbase2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Switch;

import com.zalrirel.android.app.heater.service.store.HeaterDatabase;
import com.zalrirel.android.stubs.FakeHeater;
import com.zalrirel.android.stubs.FakeHeater3;
import com.zalrirel.android.stubs.Phone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The LIST tab with heaters of the 8d30 family (Heater3Device). */
public class ListTabHeater3Test extends AppTest {

    private static final String ADDRESS = "00:11:22:33:44:55";

    /**
     * JUnit builds a new test instance for each test, so every test gets a fresh heater.
     */
    private final FakeHeater3 heater = new FakeHeater3(ADDRESS, "W318");

    @Test
    public void scanListsTheHeaterAvailableUntilItStopsAdvertising() throws Exception {
        FakeHeater.putInRange(heater);
        startApp();
        tab("LIST");

        Switch row = connectSwitch("W318");
        assertFalse(row.isChecked());
        assertTrue(row.isEnabled());

        heater.advertising = false;
        Phone.run(20);
        assertNull(withText(screen(), "W318"));
        assertFalse(heater.isConnected());
    }

    @Test
    public void connectCreatesAPasswordAndTakesNameAndValuesFromTheHeater() throws Exception {
        FakeHeater.putInRange(heater);
        startApp();
        tab("LIST");
        // The name is changed after the heater is listed; connecting takes the heater's own name,
        // so the row is then found as "Living room".
        heater.name = "Living room";
        // Channel 1 carries the power that the POWER tab shows.
        heater.channels[1] = 30;
        connectSwitch("W318").performClick();
        Phone.run(3);

        assertRefused("12", "12", "The password is too short");
        assertRefused("123456789", "123456789", "The password is too long");
        assertRefused("1234", "1243", "The passwords do not match");
        answerPasswordCreate("1234", "1234");
        Phone.run(3);

        assertNull(dialog("DialogPasswordCreate"));
        assertEquals("1234", heater.adminPassword);
        assertEquals("1234", heater.superPassword);
        assertTrue(heater.isConnected());
        assertTrue(connectSwitch("Living room").isChecked());
        tab("POWER");
        assertNotNull(withText(screen().findViewById(R.id.power_list), "30"));
    }

    @Test
    public void verifyAsksAgainOnAWrongPasswordConnectsOnTheRightOneAndCancelReleases() throws Exception {
        FakeHeater.putInRange(heater.withPassword("4321"));
        startApp();
        tab("LIST");
        connectSwitch("W318").performClick();
        Phone.run(3);
        // The first attempt is cancelled, which releases the heater before the password tries
        // below.
        button(dialog("DialogPasswordVerify"), DialogInterface.BUTTON_NEGATIVE).performClick();
        Phone.run(10);
        assertFalse(heater.isConnected());
        assertFalse(connectSwitch("W318").isChecked());

        connectSwitch("W318").performClick();
        Phone.run(3);
        answerPasswordVerify("1111");
        Phone.run(3);
        AlertDialog again = dialog("DialogPasswordVerify");
        assertEquals("Wrong password", String.valueOf(
                ((EditText) again.findViewById(com.zalrirel.android.app.base.app.R.id.password)).getError()));
        // The masked flags tell the outcomes apart: 0x10 after the refused password, 0x20 after
        // the accepted one.
        assertEquals(0x10, heater.flags & 0x30);

        answerPasswordVerify("4321");
        Phone.run(3);
        assertNull(dialog("DialogPasswordVerify"));
        assertEquals(0x20, heater.flags & 0x30);
        assertTrue(heater.isConnected());
        assertTrue(connectSwitch("W318").isChecked());
    }

    @Test
    public void aHeaterWhoseRevisionsFailTheRuleIsNotConnected() throws Exception {
        heater.firmware = "OTHER-FW-3.7";
        FakeHeater.putInRange(heater);
        startApp();
        tab("LIST");
        connectSwitch("W318").performClick();
        Phone.run(5);

        assertEquals("The heater was not recognised", ShadowToast.getTextOfLatestToast());
        assertNull(dialog("DialogPasswordCreate"));
        assertFalse(heater.isConnected());
        assertFalse(connectSwitch("W318").isChecked());
    }

    @Test
    public void theSwitchDisconnects() throws Exception {
        connectWithPassword();
        connectSwitch("W318").performClick();
        Phone.run(3);

        assertFalse(heater.isConnected());
        assertFalse(connectSwitch("W318").isChecked());
    }

    @Test
    public void longPressDeleteForgetsTheHeater() throws Exception {
        connectWithPassword();
        heater.advertising = false;
        withText(screen(), "W318").performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Delete", menu.getMenu().getItem(0).getTitle().toString());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        Phone.run(2);

        assertNull(withText(screen().findViewById(R.id.device_list), "W318"));
        assertFalse(heater.isConnected());
        assertFalse(stored().contains(ADDRESS));
    }

    @Test
    public void rememberedHeatersAreListedFromTheStoreAfterARestart() throws Exception {
        connectWithPassword();
        heater.advertising = false;
        // The rename happens while the heater is silent. After the restart the row comes from the
        // store under the name saved when it connected.
        heater.name = "Renamed elsewhere";
        Phone.switchOff();
        Phone.switchOn();
        startApp();
        tab("LIST");
        assertTrue(stored().contains(ADDRESS));
        assertNotNull(withText(screen().findViewById(R.id.device_list), "W318"));
    }

    // == helpers ==

    private void connectWithPassword() throws Exception {
        FakeHeater.putInRange(heater);
        startApp();
        tab("LIST");
        connectSwitch("W318").performClick();
        Phone.run(3);
        answerPasswordCreate("1234", "1234");
        Phone.run(3);
        assertTrue(heater.isConnected());
    }

    private Switch connectSwitch(String name) {
        View row = (View) withText(screen().findViewById(R.id.device_list), name).getParent();
        return row.findViewById(R.id.connect_switch);
    }

    private static View button(AlertDialog dialog, int which) {
        return dialog.getButton(which);
    }

    private void assertRefused(String password, String confirm, String message) {
        answerPasswordCreate(password, confirm);
        Phone.run(1);
        AlertDialog dialog = dialog("DialogPasswordCreate");
        assertNotNull(dialog);
        assertEquals(message, String.valueOf(
                ((EditText) dialog.findViewById(com.zalrirel.android.app.base.app.R.id.new_password)).getError()));
        // A refused password never reaches the heater.
        assertNull(heater.adminPassword);
    }

    private static String stored() {
        try (HeaterDatabase store = new HeaterDatabase(RuntimeEnvironment.getApplication())) {
            // This is the string form of the stored list, so contains(ADDRESS) is a substring
            // check.
            return String.valueOf(store.getDeviceDataList());
        }
    }
}
