package com.zalrirel.android.app.heater.appbase2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrirel.android.stubs.FakeHeater;
import com.zalrirel.android.stubs.FakeHeater2;
import com.zalrirel.android.stubs.Phone;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * The COLOUR tab (colour LED and its presets) and the speaker dialog of the POWER tab, with heaters
 * of service 8d10 (Heater2Device, stand-in FakeHeater2).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColourTest extends AppTest {

    private FakeHeater2 hall;
    private FakeHeater2 bath;

    @Before
    public void heatersInRange() {
        // Only Hall gets BUZZER set, and only Hall is expected in the COLOUR list.
        hall = FakeHeater.putInRange(new FakeHeater2("00:11:22:33:44:55", "Hall"));
        bath = FakeHeater.putInRange(new FakeHeater2("00:11:22:33:44:66", "Bath"));
        hall.setConfig(FakeHeater2.BUZZER, true);
        // The 40 reappears as byte 1 of a preset saved from Hall.
        hall.channels[1] = 40;
        bath.channels[1] = 25;
    }

    @Test
    public void theLightSwitchInTheColourListTurnsTheLedOnAndOff() throws Exception {
        startApp();
        connectCreatingPassword("Hall", "1234");
        connectCreatingPassword("Bath", "1234");
        tab("COLOUR");
        assertNull(withText(activity.findViewById(R.id.color_list), "Bath"));

        colourRow("Hall").findViewById(R.id.switch_light).performClick();
        Phone.run(2);
        // Channel 2 is the LED mode. Turning the light on sets it to 112, the same value the beat
        // effect gives.
        assertEquals(112, hall.channels[2] & 0xff);
        assertEquals(1, level(colourRow("Hall").findViewById(R.id.switch_light)));

        colourRow("Hall").findViewById(R.id.switch_light).performClick();
        Phone.run(2);
        assertEquals(0, hall.channels[2]);
        assertEquals(0, level(colourRow("Hall").findViewById(R.id.switch_light)));
    }


    @Test
    public void pickingAColourOnTheWheelSetsTheLed() throws Exception {
        openLedScreen("Hall");
        pickColour(0);

        // Band 0 gives red at 255, with mode 0.
        assertArrayEquals(new byte[] {0, (byte) 255, 0, 0}, led(hall));
        assertEquals(1, level(activity.findViewById(R.id.led_on_off)));
    }

    @Test
    public void theEffectButtonsSetTheLedsMode() throws Exception {
        openLedScreen("Hall");
        pickColour(5);
        tap(R.id.smooth);
        // Band 5 gives blue at 255. Smooth sets mode 61, and only one effect image shows as
        // selected.
        assertArrayEquals(new byte[] {61, 0, 0, (byte) 255}, led(hall));
        assertEquals(1, level(activity.findViewById(R.id.smooth)));

        tap(R.id.beat);
        assertArrayEquals(new byte[] {112, 0, 0, (byte) 255}, led(hall));
        assertEquals(0, level(activity.findViewById(R.id.smooth)));
        assertEquals(1, level(activity.findViewById(R.id.beat)));
    }

    @Test
    public void theLightButtonTurnsTheLedOffAndOnAgain() throws Exception {
        openLedScreen("Hall");
        pickColour(0);
        tap(R.id.led_on_off);
        // Off clears all four channels, the colour too.
        assertArrayEquals(new byte[] {0, 0, 0, 0}, led(hall));
        assertEquals(0, level(activity.findViewById(R.id.led_on_off)));

        tap(R.id.led_on_off);
        assertEquals(112, led(hall)[0]);
        assertEquals(1, level(activity.findViewById(R.id.led_on_off)));
    }

    @Test
    public void brightnessStepsTheColourDownAndUp() throws Exception {
        openLedScreen("Hall");
        pickColour(0);
        // Each step moves a factor by 0.1 and cuts the result: 0.9 * 255 = 229.5 gives 229.
        tap(R.id.brightness_decrease);
        assertArrayEquals(new byte[] {0, (byte) 229, 0, 0}, led(hall));
        tap(R.id.brightness_decrease);
        // 0.8f * 255 = 203.99..., cut to 203
        assertArrayEquals(new byte[] {0, (byte) 203, 0, 0}, led(hall));

        tap(R.id.brightness_increase);
        assertArrayEquals(new byte[] {0, (byte) 229, 0, 0}, led(hall));
        // No toast appears while a plain colour is shown.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void brightnessAndSavingNeedAPlainColourShown() throws Exception {
        openLedScreen("Hall");
        pickColour(0);
        tap(R.id.beat);
        tap(R.id.brightness_increase);
        // While an effect runs, brightness is refused and the LED keeps mode 112 and red 255.
        assertEquals("Brightness can only be changed while a colour is shown", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new byte[] {112, (byte) 255, 0, 0}, led(hall));

        // The toast is reset so the save message is checked on its own.
        ShadowToast.reset();
        tap(R.id.save);
        assertEquals("Brightness can only be changed while a colour is shown", ShadowToast.getTextOfLatestToast());
        assertNull(shownDialog("DialogColorLedPresetSave"));

        // With the LED off, save is refused with a different message.
        tap(R.id.led_on_off);
        tap(R.id.save);
        assertEquals("Turn the colour LED on first", ShadowToast.getTextOfLatestToast());
        assertNull(shownDialog("DialogColorLedPresetSave"));
    }

    @Test
    public void applyingAPresetSetsTheLedFromIt() throws Exception {
        // Heater index 1 is shown as slot 2. Bytes 2 to 5 are mode, red, green and blue, so this
        // preset gives {0, 0, 0, 255}.
        hall.presets.put(1, new byte[] {0, 40, 0, 0, 0, (byte) 255, 0});
        hall.presetNames.put(1, "Blue");
        openLedScreen("Hall");
        openPresets();
        assertEquals("Blue", presetText(2));
        tapPreset(R.id.preset_2_icon);

        assertArrayEquals(new byte[] {0, 0, 0, (byte) 255}, led(hall));
        assertEquals(1, hall.presetInUse);
        assertEquals(1, level(activity.findViewById(R.id.led_on_off)));
    }

    @Test
    public void renamingAPresetRenamesItOnTheHeater() throws Exception {
        hall.presets.put(1, new byte[] {0, 40, 0, 0, 0, (byte) 255, 0});
        hall.presetNames.put(1, "Blue");
        openLedScreen("Hall");
        openPresets();
        // The modify icon switches the dialog to editing, so tapping a slot renames it instead of
        // applying it.
        tapPreset(R.id.modify_icon);
        tapPreset(R.id.preset_2_icon);
        AlertDialog rename = (AlertDialog) shownDialog("DialogRename");
        assertEquals("Rename preset 2", ((TextView) rename.findViewById(R.id.title)).getText().toString());
        ((EditText) rename.findViewById(R.id.name)).setText("Sea");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.run(2);

        assertEquals("Sea", hall.presetNames.get(1));
        assertEquals("Sea", presetText(2));
    }

    @Test
    public void deletingAPresetClearsItOnTheHeater() throws Exception {
        hall.presets.put(1, new byte[] {0, 40, 0, 0, 0, (byte) 255, 0});
        hall.presetNames.put(1, "Blue");
        openLedScreen("Hall");
        openPresets();
        tapPreset(R.id.modify_icon);
        tapPreset(R.id.preset_2_delete);

        // Deleting fills all 7 bytes with 0xff and resets the name to the slot's 1-based label.
        byte[] cleared = new byte[7];
        Arrays.fill(cleared, (byte) 0xff);
        assertArrayEquals(cleared, hall.presets.get(1));
        assertEquals("Preset 2", hall.presetNames.get(1));
        assertEquals("Preset 2", presetText(2));
    }

    @Test
    public void savingTheColourAsAPresetStoresItOnTheHeater() throws Exception {
        openLedScreen("Hall");
        pickColour(0);
        tap(R.id.save);
        AlertDialog save = (AlertDialog) shownDialog("DialogColorLedPresetSave");
        ((Spinner) save.findViewById(R.id.preset_index)).setSelection(2);
        Phone.run(1);
        ((EditText) save.findViewById(R.id.preset_name)).setText("Red");
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.run(3);

        // Byte 1 is Hall's channel 1 (40). Bytes 2 to 5 are the red LED.
        assertArrayEquals(new byte[] {0, 40, 0, (byte) 255, 0, 0, 0}, hall.presets.get(2));
        assertEquals("Red", hall.presetNames.get(2));
        openPresets();
        assertEquals("Red", presetText(3));
    }

    @Test
    public void theMusicButtonOpensTheSpeakerWhoseMusicItSwitches() throws Exception {
        hall.setConfig(FakeHeater2.LIGHT, true);
        startApp();
        connectCreatingPassword("Hall", "1234");
        connectCreatingPassword("Bath", "1234");
        tab("POWER");
        // INVISIBLE, not GONE: Bath's row keeps the space of the button it has no use for.
        assertEquals(View.INVISIBLE, powerRow("Bath").findViewById(R.id.btn_music).getVisibility());
        Dialog speaker = openSpeaker("Hall");
        assertEquals("On", ((TextView) speaker.findViewById(R.id.power_text)).getText().toString());

        speaker.findViewById(R.id.music_on_off).performClick();
        Phone.run(2);
        // Bits 0x06 of channel 0 hold the speaker state: music off sets 0x02, pairing sets 0x04,
        // and on clears both.
        assertEquals(0x02, hall.channels[0] & 0x06);
        assertEquals("Off", ((TextView) speaker.findViewById(R.id.power_text)).getText().toString());

        speaker.findViewById(R.id.music_on_off).performClick();
        Phone.run(2);
        assertEquals(0, hall.channels[0] & 0x06);
        assertEquals("On", ((TextView) speaker.findViewById(R.id.power_text)).getText().toString());
    }

    @Test
    public void theVolumeBarSetsTheSpeakersVolume() throws Exception {
        hall.setConfig(FakeHeater2.LIGHT, true);
        hall.channels[6] = 60;
        startApp();
        connectCreatingPassword("Hall", "1234");
        tab("POWER");
        SeekBar volume = openSpeaker("Hall").findViewById(R.id.volume_seekbar);
        // hardware 4.0: the bar's 0..36 are the heater's 48..84
        assertEquals(12, volume.getProgress());

        // 0.75 * 36 = 27 on the bar, so the heater gets 27 + 48 = 75.
        slide(volume, 0.75f);
        assertEquals(75, hall.channels[6]);
        assertEquals(27, volume.getProgress());
    }

    @Test
    public void pairingShowsTheGuideWhoseOkOpensTheBluetoothSettings() throws Exception {
        hall.setConfig(FakeHeater2.LIGHT, true);
        startApp();
        connectCreatingPassword("Hall", "1234");
        tab("POWER");
        openSpeaker("Hall").findViewById(R.id.pairing).performClick();
        Phone.run(2);
        assertEquals(0x04, hall.channels[0] & 0x06);
        AlertDialog guide = (AlertDialog) shownDialog("DialogOkCancel");
        assertNotNull(withText(guide.getWindow().getDecorView(),
                "Open the phone's Bluetooth settings and pair with the heater's speaker."));

        guide.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.run(1);
        // OK opens the Bluetooth settings and also closes the speaker dialog.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shownDialog("DialogMusicSetting"));
    }

    // == what the person sees and taps ==

    /** Connects the heater, shows the COLOUR tab and taps the heater's colour button. */
    private void openLedScreen(String name) {
        startAppQuietly();
        connectCreatingPassword(name, "1234");
        tab("COLOUR");
        colourRow(name).findViewById(R.id.pick_color).performClick();
        Phone.run(1);
    }

    /**
     * The checked exception is wrapped so helpers without throws can start the app.
     */
    private void startAppQuietly() {
        try {
            startApp();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Touches the colour wheel in the middle of its band (0 = the first, 8 bands), and lifts the finger. */
    private void pickColour(int band) {
        ViewGroup picker = activity.findViewById(R.id.color_picker);
        ImageView wheel = picker.findViewById(R.id.color_picker_background);
        Bitmap bitmap = ((BitmapDrawable) wheel.getDrawable()).getBitmap();
        // Bitmap x is at the middle of the band: width * (2 * band + 1) / 16, so band 0 is at 1/16
        // and band 5 at 11/16.
        float[] at = {bitmap.getWidth() * (band * 2 + 1) / 16f, bitmap.getHeight() / 2f};
        // The bitmap point is mapped to the wheel's view space, then moved by the wheel's offset,
        // because events go to the picker.
        wheel.getImageMatrix().mapPoints(at);
        at[0] += wheel.getLeft();
        at[1] += wheel.getTop();
        long down = SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, at[0], at[1], 0));
        Phone.run(2);
    }

    private View powerRow(String name) {
        return (View) withText(activity.findViewById(R.id.power_list), name).getParent();
    }

    private Dialog openSpeaker(String name) {
        powerRow(name).findViewById(R.id.btn_music).performClick();
        Phone.run(1);
        return shownDialog("DialogMusicSetting");
    }

    /** Presses the bar's thumb where it is, slides it to the given share of the bar and lifts the finger. */
    private void slide(SeekBar bar, float share) {
        int width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        // Pressing at the current thumb position grabs the thumb. Example: track width 360 at
        // progress 12 of 36 is 120 px past the left padding.
        float from = bar.getPaddingLeft() + width * bar.getProgress() / (float) bar.getMax();
        float to = bar.getPaddingLeft() + width * share;
        float y = bar.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
        // One move, then the lift at the same point, so the final progress comes from to.
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, to, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, to, y, 0));
        Phone.run(2);
    }

    private void openPresets() {
        tap(R.id.preset);
    }

    private Dialog presetDialog() {
        return shownDialog("DialogColorLedPreset");
    }

    private void tapPreset(int id) {
        presetDialog().findViewById(id).performClick();
        Phone.run(2);
    }

    /** The label under the preset slot (1 to 8) in the presets dialog. */
    private String presetText(int slot) {
        int[] texts = {R.id.preset_1_text, R.id.preset_2_text, R.id.preset_3_text, R.id.preset_4_text,
            R.id.preset_5_text, R.id.preset_6_text, R.id.preset_7_text, R.id.preset_8_text};
        // slot is 1-based, from 1 to 8. Any other value is out of range.
        return ((TextView) presetDialog().findViewById(texts[slot - 1])).getText().toString();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        Phone.run(2);
    }

    /** The colour LED's four channels on the heater: mode, red, green, blue. */
    private static byte[] led(FakeHeater2 heater) {
        // Indices 2 to 6 (exclusive) are channels 2, 3, 4 and 5.
        return Arrays.copyOfRange(heater.channels, 2, 6);
    }

    private View colourRow(String name) {
        View nameView = withText(activity.findViewById(R.id.color_list), name);
        assertNotNull(nameView);
        return (View) nameView.getParent();
    }

    private static int level(View image) {
        // The drawable level shows the state: 1 for on or selected, 0 for off.
        return ((ImageView) image).getDrawable().getLevel();
    }
}
