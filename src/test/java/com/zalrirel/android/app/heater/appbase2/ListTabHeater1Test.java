package com.zalrirel.android.app.heater.appbase2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Switch;

import com.zalrirel.android.stubs.FakeHeater;
import com.zalrirel.android.stubs.FakeHeater1;
import com.zalrirel.android.stubs.Phone;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The LIST tab with heaters of the 8d00 family. */
public class ListTabHeater1Test extends AppTest {

    private static final String ADDRESS = "C4:BE:84:00:8D:01";

    /**
     * The row is the parent of the name text; this returns null once the heater has left the list.
     */
    private View row(String name) {
        View text = withText(activity.findViewById(R.id.tab_list_container), name);
        return text == null ? null : (View) text.getParent();
    }

    private Switch connectSwitch(String name) {
        return row(name).findViewById(R.id.connect_switch);
    }

    @Test
    public void findListsTheHeaterAndDropsItToUnavailableWhenItFallsSilent() throws Exception {
        FakeHeater1 heater = FakeHeater.putInRange(new FakeHeater1(ADDRESS, "Heater One"));
        startApp();

        Switch connect = connectSwitch("Heater One");
        assertTrue(connect.isEnabled());
        assertFalse(connect.isChecked());

        // A heater the app never connected is not kept: once unavailable it leaves the list.
        heater.advertising = false;
        Phone.run(20);
        assertNull(row("Heater One"));
        assertFalse(heater.isConnected());
    }

    @Test
    public void connectRunsTheChainAndShowsTheHeatersValues() throws Exception {
        FakeHeater1 heater = FakeHeater.putInRange(new FakeHeater1(ADDRESS, "Heater One"));
        // With open set, the heater connects without any password dialog.
        heater.open = true;
        heater.power = 40;
        // 90 minutes is shown as "1 h 30 min" on the TIMER tab.
        heater.timerMinutes = 90;
        startApp();

        connectSwitch("Heater One").performClick();
        Phone.run(6);

        assertTrue(heater.isConnected());
        assertTrue(connectSwitch("Heater One").isChecked());
        tab("POWER");
        assertNotNull(withText(activity.findViewById(R.id.power_list), "40"));
        tab("TIMER");
        assertNotNull(withText(activity.findViewById(R.id.tab_timer_container), "1 h 30 min"));
    }

    @Test
    public void createPasswordRefusesBadOnesAndSetsAGoodOneOnTheHeater() throws Exception {
        FakeHeater1 heater = FakeHeater.putInRange(new FakeHeater1(ADDRESS, "Heater One"));
        startApp();

        connectSwitch("Heater One").performClick();
        Phone.run(6);
        // Before OK is tapped, the create dialog shows no error.
        assertEquals(null, createDialogError());

        // Two digits are too short, nine are too long, and a confirmation that does not match is
        // refused. None of these reaches the heater.
        createPassword("12", "12");
        assertEquals(activity.getString(R.string.password_too_short), createDialogError());
        createPassword("123456789", "123456789");
        assertEquals(activity.getString(R.string.password_too_long), createDialogError());
        createPassword("1234", "1235");
        assertEquals(activity.getString(R.string.password_mismatch), createDialogError());
        assertEquals(null, heater.superPassword);

        // A good password becomes both the super and the admin password, and the heater is bonded.
        createPassword("2580", "2580");
        Phone.run(6);
        assertEquals(null, dialog("DialogPasswordCreate"));
        assertEquals("2580", heater.superPassword);
        assertEquals("2580", heater.adminPassword);
        assertTrue(heater.isBonded());
        assertTrue(heater.isConnected());
        assertTrue(connectSwitch("Heater One").isChecked());
    }

    @Test
    public void verifyAsksAgainAfterAWrongPasswordReleasesOnCancelAndConnectsWithTheRightOne() throws Exception {
        FakeHeater1 heater = FakeHeater.putInRange(new FakeHeater1(ADDRESS, "Heater One"));
        heater.superPassword = "2580";
        heater.adminPassword = "2580";
        startApp();

        connectSwitch("Heater One").performClick();
        Phone.run(6);
        // A wrong password keeps the verify dialog open and shows an error on its field.
        answerPasswordVerify("1111");
        Phone.run(3);
        EditText field = dialog("DialogPasswordVerify").findViewById(R.id.password);
        assertEquals(activity.getString(R.string.password_wrong), String.valueOf(field.getError()));

        // Cancelling the verify dialog releases the heater and leaves the switch off.
        dialog("DialogPasswordVerify").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Phone.run(3);
        assertFalse(heater.isConnected());
        assertFalse(connectSwitch("Heater One").isChecked());

        connectSwitch("Heater One").performClick();
        Phone.run(6);
        answerPasswordVerify("2580");
        Phone.run(6);
        assertEquals(null, dialog("DialogPasswordVerify"));
        assertTrue(heater.isConnected());
        assertTrue(connectSwitch("Heater One").isChecked());
        assertEquals("2580", heater.adminPassword);
    }

    @Test
    public void aHeaterWithRevisionsOutsideTheRuleIsNotConnected() throws Exception {
        FakeHeater1 heater = FakeHeater.putInRange(new FakeHeater1(ADDRESS, "Heater One"));
        heater.open = true;
        // A firmware revision outside the rule gets the recognition error toast and no connection.
        heater.firmware = "OTHER-FW-3.3";
        startApp();

        connectSwitch("Heater One").performClick();
        Phone.run(6);

        assertEquals(activity.getString(R.string.device_recognition_error), ShadowToast.getTextOfLatestToast());
        assertFalse(heater.isConnected());
        assertFalse(connectSwitch("Heater One").isChecked());
    }

    @Test
    public void disconnectWithTheSwitch() throws Exception {
        FakeHeater1 heater = FakeHeater.putInRange(new FakeHeater1(ADDRESS, "Heater One"));
        heater.open = true;
        startApp();
        connectSwitch("Heater One").performClick();
        Phone.run(6);
        assertTrue(heater.isConnected());

        connectSwitch("Heater One").performClick();
        Phone.run(10);

        assertFalse(heater.isConnected());
        assertFalse(connectSwitch("Heater One").isChecked());
        // The heater is still in range, so the switch stays enabled after disconnecting.
        assertTrue(connectSwitch("Heater One").isEnabled());
    }

    @Test
    public void forgetWithALongPressLeavesTheListAndTheStore() throws Exception {
        FakeHeater1 heater = FakeHeater.putInRange(new FakeHeater1(ADDRESS, "Heater One"));
        heater.open = true;
        startApp();
        connectSwitch("Heater One").performClick();
        Phone.run(6);

        // A long press on the name opens the popup, and its first item deletes the heater.
        row("Heater One").findViewById(R.id.name).performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        // Advertising stops so that no scan can bring the heater back into the list before the
        // checks.
        heater.advertising = false;
        Phone.run(3);

        assertNull(row("Heater One"));
        assertFalse(heater.isConnected());
        // Deleting also removes the address from the store.
        assertEquals(List.of(), storedAddresses());
    }

    @Test
    public void aLongPressOnAHeaterThatIsNotConnectedOffersNoDelete() throws Exception {
        FakeHeater1 heater = FakeHeater.putInRange(new FakeHeater1(ADDRESS, "Heater One"));
        heater.open = true;
        startApp();
        connectSwitch("Heater One").performClick();
        Phone.run(6);

        // A heater sorted above it comes into range and is shown in the row the connected one had.
        FakeHeater.putInRange(new FakeHeater1("C4:BE:84:00:8D:02", "A Heater"));
        Phone.run(3);
        row("A Heater").findViewById(R.id.name).performLongClick();

        // The row now holds a heater that was never connected, so a long press opens no menu.
        assertNull(ShadowPopupMenu.getLatestPopupMenu());
    }

    @Test
    public void rememberedHeatersAreListedAgainAfterARestartBeforeAnyScan() throws Exception {
        FakeHeater1 heater = FakeHeater.putInRange(new FakeHeater1(ADDRESS, "Heater One"));
        heater.open = true;
        startApp();
        connectSwitch("Heater One").performClick();
        Phone.run(6);
        // The second tap disconnects; the address stays stored.
        connectSwitch("Heater One").performClick();
        Phone.run(3);
        assertEquals(List.of(ADDRESS), storedAddresses());

        heater.advertising = false;
        // Switching the phone off and on again with the heater silent means any row must come from
        // the store.
        Phone.switchOff();
        Phone.switchOn();
        startApp();

        assertNotNull(row("Heater One"));
        // A remembered heater that is not advertising is listed with its switch disabled.
        assertFalse(connectSwitch("Heater One").isEnabled());
    }

    private void createPassword(String password, String confirm) {
        answerPasswordCreate(password, confirm);
        Phone.run(1);
    }

    private String createDialogError() {
        CharSequence error = ((EditText) dialog("DialogPasswordCreate").findViewById(R.id.new_password)).getError();
        return error == null ? null : error.toString();
    }

    private List<String> storedAddresses() {
        List<String> addresses = new ArrayList<>();
        // Reads the app's device.db directly and returns each address in the heater table.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("device.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY); Cursor cursor = db.rawQuery("SELECT address FROM heater", null)) {
            while (cursor.moveToNext()) {
                addresses.add(cursor.getString(cursor.getColumnIndexOrThrow("address")));
            }
        }
        return addresses;
    }
}
