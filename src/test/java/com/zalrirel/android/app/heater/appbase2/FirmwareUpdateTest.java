package com.zalrirel.android.app.heater.appbase2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrirel.android.stubs.FakeHeater;
import com.zalrirel.android.stubs.FakeHeater1;
import com.zalrirel.android.stubs.FakeHeater2;
import com.zalrirel.android.stubs.FakeHeater3;
import com.zalrirel.android.stubs.Phone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Firmware update jobs: the notice, the FIRMWARE UPDATE screen and its update per family. */
public class FirmwareUpdateTest extends AppTest {

    /**
     * The .cyacd asset the 8d30 family is flashed from; cyacdRows reads it so the rows the heater
     * received can be checked one by one.
     */
    private static final String W318_FILE = "w318_HW8.2_FW3.7_AP3.8.cyacd";

    @Test
    public void aNewerFirmwareForAConnectedHeaterIsAnnounced() throws Exception {
        FakeHeater3 heater = new FakeHeater3("00:11:22:33:44:55", "W318");
        heater.software = "AP-3.7";
        connectWithPassword(heater);

        // A newer firmware is only announced with a toast: the row's warning stays hidden and the
        // heater stays in work mode 0.
        assertEquals("A firmware update is available for W318", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, listRow("W318").findViewById(R.id.warning).getVisibility());
        assertEquals(0, heater.workMode);
    }

    @Test
    public void aRefusedRowFailsTheUpdateLeavesTheHeaterInItsBootloaderWithAWarningAndARetryMendsIt()
            throws Exception {
        FakeHeater3 heater = new FakeHeater3("00:11:22:33:44:55", "W318");
        heater.software = "AP-3.7";
        // The heater refuses the row numbered 0x11; the asserts below show that one row has been
        // flashed by the time the update stops.
        heater.failingRow = 0x11;
        connectWithPassword(heater);
        tapUpdate(openFirmwareUpdate(), "W318");

        assertEquals("The firmware update failed", resultMessage());
        assertEquals(1, heater.flash.size());
        // A failed update leaves the heater in its bootloader (work mode 1) but still connected,
        // so it can be updated again without reconnecting.
        assertFalse(heater.bootloaderExited);
        assertEquals(1, heater.workMode);
        assertTrue(heater.isConnected());

        // Dismissing the result dialog shows the row's warning, and tapping the warning brings up
        // the out-of-date message.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        View warning = listRow("W318").findViewById(R.id.warning);
        assertEquals(View.VISIBLE, warning.getVisibility());
        warning.performClick();
        Phone.run(1);
        assertEquals("The heater's firmware is out of date. Update it now.", resultMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // -1 stops the refusals, so the retry from the SETTING tab runs to the end.
        heater.failingRow = -1;
        tab("SETTING");
        tapUpdate(screen().findViewById(R.id.setting_content_container), "W318");

        assertEquals("The firmware was updated", resultMessage());
        // Three rows are flashed in all, the heater returns to work mode 0 and the warning is
        // cleared.
        assertEquals(3, heater.flash.size());
        assertEquals(0, heater.workMode);
        assertTrue(heater.isConnected());
        assertEquals(View.GONE, listRow("W318").findViewById(R.id.warning).getVisibility());
    }

    @Test
    public void bootloaderUpdateOfThe8d30FamilyProgramsEveryRowOfTheFile() throws Exception {
        FakeHeater3 heater = new FakeHeater3("00:11:22:33:44:55", "W318");
        heater.software = "AP-3.7";
        connectWithPassword(heater);

        View row = updateRow(openFirmwareUpdate(), "W318");
        assertEquals("Version 8.2.3.7.3.7",
                ((TextView) row.findViewById(R.id.update_version)).getText().toString());
        View update = row.findViewById(R.id.button_update);
        assertTrue(update.isEnabled());
        update.performClick();
        Phone.run(10);

        assertEquals("The firmware was updated", resultMessage());
        assertTrue(heater.bootloaderExited);
        List<byte[]> rows = cyacdRows(W318_FILE);
        assertEquals(rows.size(), heater.flash.size());
        for (int i = 0; i < rows.size(); i++) {
            // Rows are stored in the heater's flash from firstRow on, in the order the file lists
            // them.
            assertArrayEquals(rows.get(i), heater.flash.get(heater.firstRow + i));
        }
        assertEquals(0, heater.workMode);
        assertTrue(heater.isConnected());
    }

    @Test
    public void oadUpdateOfThe8d00FamilySendsTheImageOfTheOtherType() throws Exception {
        FakeHeater1 heater = openHeater1WithOldFirmware();
        connect(heater);

        tapUpdate(openFirmwareUpdate(), "Heater One");

        assertEquals("The firmware was updated", resultMessage());
        // The heater ran image type 0x0006 (see the failure test), and the update moves it to the
        // other type, 0x0007.
        assertTrue(heater.isImage(0x0007));
        assertArrayEquals(asset("W312_v3.3_HW3.1_20161125B.bin"), heater.receivedImage);
        assertTrue(heater.isConnected());
    }

    @Test
    public void aRefusedBlockFailsTheOadUpdateAndTheHeaterKeepsWorkingOnItsImage() throws Exception {
        FakeHeater1 heater = openHeater1WithOldFirmware();
        // Refusing block 20 breaks off the transfer part way: the heater keeps image 0x0006 and no
        // image counts as received.
        heater.failingBlock = 20;
        connect(heater);

        tapUpdate(openFirmwareUpdate(), "Heater One");

        assertEquals("The firmware update failed", resultMessage());
        assertTrue(heater.isImage(0x0006));
        assertNull(heater.receivedImage);
        assertTrue(heater.isConnected());
        // A power change after the failure still reaches the POWER tab, which shows that the
        // connection kept working.
        heater.power = 55;
        Phone.run(2);
        tab("POWER");
        assertNotNull(withText(screen().findViewById(R.id.power_list), "55"));
    }

    @Test
    public void oadUpdateOfThe8d10FamilySendsTheImageOfTheOtherType() throws Exception {
        FakeHeater2 heater = new FakeHeater2("00:11:22:33:44:77", "W315");
        heater.firmware = "CHANGZHOU-SOUND-DRAGON-FW-3.1";
        heater.software = "AP-3.6";
        connectWithPassword(heater);

        tapUpdate(openFirmwareUpdate(), "W315");

        assertEquals("The firmware was updated", resultMessage());
        byte[] image = asset("W315-01_v3.7_20171123B.bin");
        assertEquals(0x0007, heater.imageVersion);
        // The OAD header the heater receives starts with bytes 4 to 11 of the image file, and the
        // whole file then follows unchanged.
        assertArrayEquals(Arrays.copyOfRange(image, 4, 12), Arrays.copyOf(heater.oadHeader, 8));
        assertArrayEquals(image, heater.oadReceived.toByteArray());
        assertTrue(heater.isConnected());
    }

    // == helpers ==

    /** Connects the heater from the LIST tab. */
    private void connect(FakeHeater heater) throws Exception {
        FakeHeater.putInRange(heater);
        startApp();
        listRow(heater.name).findViewById(R.id.connect_switch).performClick();
        Phone.run(6);
        assertTrue(heater.isConnected());
    }

    /** Connects a heater of the 8d30 or 8d10 family from the LIST tab, creating password 1234. */
    private void connectWithPassword(FakeHeater heater) throws Exception {
        FakeHeater.putInRange(heater);
        startApp();
        connectCreatingPassword(heater.name, "1234");
        assertTrue(heater.isConnected());
    }

    /** SETTING tab, then the firmware update entry of its menu; returns the screen it opens. */
    private View openFirmwareUpdate() {
        tab("SETTING");
        // The menu is the ListView two levels above the entry's text.
        ListView menu = (ListView) withText(screen(), "Firmware update").getParent().getParent();
        View item = withText(menu, "Firmware update");
        // Climb from the text to the list's direct child, which is the row view passed with its
        // position to performItemClick.
        while (item.getParent() != menu) {
            item = (View) item.getParent();
        }
        int position = menu.getPositionForView(item);
        menu.performItemClick(item, position, menu.getItemIdAtPosition(position));
        Phone.run(1);
        return screen().findViewById(R.id.setting_content_container);
    }

    /** An open heater of the 8d00 family on firmware 3.1, software 3.2: the bundled OAD image updates it. */
    private static FakeHeater1 openHeater1WithOldFirmware() {
        FakeHeater1 heater = new FakeHeater1("C4:BE:84:00:8D:01", "Heater One");
        heater.firmware = "CHANGZHOU-SOUND-DRAGON-FW-3.1";
        heater.software = "AP-3.2";
        heater.open = true;
        return heater;
    }

    /** The row of the heater on the firmware update screen. */
    private static View updateRow(View updateScreen, String name) {
        // The heater's name text sits two levels below its row.
        return (View) withText(updateScreen, name).getParent().getParent();
    }

    /** Taps the Update button of the heater's row on the firmware update screen and lets the update run. */
    private void tapUpdate(View updateScreen, String name) {
        updateRow(updateScreen, name).findViewById(R.id.button_update).performClick();
        Phone.run(10);
    }

    /** The message of the result dialog the update ends with. */
    private String resultMessage() {
        // This fails if the result dialog has already been closed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static byte[] asset(String name) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int b = in.read(); b >= 0; b = in.read()) {
                out.write(b);
            }
            return out.toByteArray();
        }
    }

    /** The data of each row of a .cyacd asset, in file order. */
    private static List<byte[]> cyacdRows(String asset) throws Exception {
        List<byte[]> rows = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                RuntimeEnvironment.getApplication().getAssets().open(asset)))) {
            // The first line is the file header, not a row.
            in.readLine();
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                // Characters 7 to 10 hold the data length in hex, and the data bytes follow as hex
                // pairs from character 11. A length field of "0080" gives 128 bytes, read from
                // characters 11 to 266.
                int length = Integer.parseInt(line.substring(7, 11), 16);
                byte[] data = new byte[length];
                for (int i = 0; i < length; i++) {
                    data[i] = (byte) Integer.parseInt(line.substring(11 + 2 * i, 13 + 2 * i), 16);
                }
                rows.add(data);
            }
        }
        return rows;
    }
}
