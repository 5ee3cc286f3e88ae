package com.zalrirel.android.app.heater.appbase2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zalrirel.android.stubs.FakeHeater;
import com.zalrirel.android.stubs.FakeHeater3;
import com.zalrirel.android.stubs.Phone;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The POWER and TIMER tabs with heaters of the 8d30 family (Heater3Device). */
public class PowerTimerHeater3Test extends AppTest {

    /**
     * JUnit makes a new instance for each test, so every test starts with fresh heaters.
     */
    private final FakeHeater3 first = new FakeHeater3("00:11:22:33:44:01", "Kitchen");
    private final FakeHeater3 second = new FakeHeater3("00:11:22:33:44:02", "Study");

    @Test
    public void draggingTheThumbSetsThePowerOnTheHeater() throws Exception {
        connect(first);
        tab("POWER");
        drag(thumbs().get(0), 0, 40.5);
        Phone.run(2);

        assertEquals(40, first.power());
        assertEquals("40", powerShown(0));
    }

    @Test
    public void tappingARowSelectsItsThumbAndSelectAllDragsEveryHeater() throws Exception {
        first.channels[1] = 10;
        second.channels[1] = 60;
        connect(first);
        connect(second);
        tab("POWER");
        ListView list = screen().findViewById(R.id.power_list);
        // getChildAt(1) is the second row only while every row is on screen. powerShown, swing and
        // timerSwitch depend on the same thing.
        list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
        Phone.run(1);
        assertTrue(list.isItemChecked(1));
        assertNotNull(withText(seekBar(), "60"));

        screen().findViewById(R.id.select_all).performClick();
        Phone.run(1);
        assertTrue(list.isItemChecked(0) && list.isItemChecked(1));
        View all = thumbs().get(0);
        // With every row selected, one shared thumb is shown.
        assertEquals(1, thumbs().size());
        drag(all, 50, 70.5);
        Phone.run(3);

        assertEquals(70, first.power());
        assertEquals(70, second.power());
        assertEquals("70", powerShown(0));
        assertEquals("70", powerShown(1));
    }

    @Test
    public void theMasterSwitchTurnsTheHeatersOffThenOn() throws Exception {
        first.channels[1] = 30;
        connect(first);
        connect(second);
        tab("POWER");
        ImageView master = screen().findViewById(R.id.master_switch);

        master.performClick();
        Phone.run(3);
        assertEquals(0, first.power());
        assertEquals(0, second.power());
        assertEquals("0", powerShown(0));

        master.performClick();
        Phone.run(3);
        assertEquals(100, first.power());
        assertEquals(100, second.power());
        assertEquals("100", powerShown(1));
    }

    @Test
    public void swingTogglesOnTheHeaterOnlyWhileItHeats() throws Exception {
        connect(first);
        tab("POWER");
        swing().performClick();
        Phone.run(1);
        assertEquals("Switch the heater on first", ShadowToast.getTextOfLatestToast());
        assertFalse(first.swing());

        // The heater changes its power on its own; the run lets the app pick it up before the
        // second press.
        first.changeChannels(1, (byte) 50);
        Phone.run(1);
        swing().performClick();
        Phone.run(3);
        assertTrue(first.swing());
        assertEquals(50, first.power());
        assertEquals(2, swing().getDrawable().getLevel());
    }

    @Test
    public void theTimerSetsTheOffTimeOnTheHeaterWithinItsLimit() throws Exception {
        // The heater must be heating: valuesTheHeaterChangesByItselfShowOnBothTabs finds the timer
        // switch disabled at power 0.
        first.channels[1] = 50;
        connect(first);
        tab("TIMER");

        timerSwitch().performClick();
        Phone.run(1);
        // Five hours passes the four-hour limit, so the toast shows and the timer stays at 0 with
        // the switch off.
        pickTime(5);
        Phone.run(2);
        assertEquals("The timer can be set up to 4 hours", ShadowToast.getTextOfLatestToast());
        assertEquals(0, first.timerLeft());
        assertFalse(timerSwitch().isChecked());

        timerSwitch().performClick();
        Phone.run(1);
        pickTime(1);
        Phone.run(2);
        assertTrue(first.timerLeft() > 3500 && first.timerLeft() <= 3600);
        assertTrue(timerSwitch().isChecked());
        // The picked clock time keeps the current seconds, so up to a minute less is left.
        assertTrue(timerText().equals("1 h 00 min") || timerText().equals("0 h 59 min"));

        timerSwitch().performClick();
        Phone.run(2);
        assertEquals(0, first.timerLeft());
        assertEquals("", timerText());
    }

    @Test
    public void valuesTheHeaterChangesByItselfShowOnBothTabs() throws Exception {
        connect(first);
        tab("TIMER");
        assertFalse(timerSwitch().isEnabled());

        first.changeChannels(1, (byte) 70);
        Phone.run(1);
        assertTrue(timerSwitch().isEnabled());
        tab("POWER");
        assertEquals("70", powerShown(0));
    }

    // == helpers ==

    /** Connects the heater from the LIST tab, creating the password 1234 on it. */
    private void connect(FakeHeater3 heater) throws Exception {
        FakeHeater.putInRange(heater);
        // The heater is put in range first. The app starts on the first call only; later calls
        // connect into the running app.
        if (activity == null) {
            startApp();
        }
        tab("LIST");
        View name = withText(screen().findViewById(R.id.device_list), heater.name);
        ((View) name.getParent()).findViewById(R.id.connect_switch).performClick();
        Phone.run(3);
        // Connecting asks to create a password, answered with 1234 twice.
        answerPasswordCreate("1234", "1234");
        Phone.run(3);
        assertTrue(heater.isConnected());
    }

    private ViewGroup seekBar() {
        return screen().findViewById(R.id.seekbar);
    }

    private java.util.List<View> thumbs() {
        java.util.List<View> thumbs = new java.util.ArrayList<>();
        for (int i = 0; i < seekBar().getChildCount(); i++) {
            View child = seekBar().getChildAt(i);
            if (child.getClass().getSimpleName().equals("Thumb") && child.getVisibility() == View.VISIBLE) {
                thumbs.add(child);
            }
        }
        return thumbs;
    }

    /** Presses the thumb and drags it along the arc from one percent to another, as a finger does. */
    private void drag(View thumb, double from, double to) {
        ViewGroup bar = seekBar();
        double r = bar.getResources().getDimensionPixelSize(
                com.zalrirel.android.app.heater.appbase2_4.R.dimen.power_seekbar_r);
        float x = thumb.getLeft() + thumb.getWidth() / 2f;
        float y = thumb.getTop() + thumb.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        int steps = 10;
        double step = (to - from) / steps;
        for (int i = 0; i < steps; i++) {
            // The tangent at the step's start: the arc angle for that percent, minus 90° when
            // power rises (clockwise) and plus 90° when it falls.
            double angle = 239 - (from + i * step) * 2.98 + (step > 0 ? -90 : 90);
            // The arc length of one step is |step| × 2.98°, in radians, × r. From 0 to 40.5, each
            // of the 10 steps is 4.05 % = 12.07° ≈ 0.211 r.
            double length = Math.abs(step) / 100 * 298 * Math.PI / 180 * r;
            x += (float) (length * Math.cos(Math.toRadians(angle)));
            // Screen y grows downwards, hence the minus.
            y -= (float) (length * Math.sin(Math.toRadians(angle)));
            // Event times rise by 1 ms per move, so each move comes later than the last.
            bar.dispatchTouchEvent(MotionEvent.obtain(down, down + i, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down + steps, MotionEvent.ACTION_UP, x, y, 0));
    }

    private String powerShown(int row) {
        ListView list = screen().findViewById(R.id.power_list);
        return ((TextView) list.getChildAt(row).findViewById(R.id.power)).getText().toString();
    }

    private ImageView swing() {
        ListView list = screen().findViewById(R.id.power_list);
        return list.getChildAt(0).findViewById(R.id.swing);
    }

    private Switch timerSwitch() {
        ListView list = screen().findViewById(R.id.timer_list);
        return list.getChildAt(0).findViewById(R.id.timer_switch);
    }

    private String timerText() {
        ListView list = screen().findViewById(R.id.timer_list);
        return ((TextView) list.getChildAt(0).findViewById(R.id.timer_text)).getText().toString();
    }

    /** Picks, in the time picker, the time the given hours after the one it opens with. */
    private void pickTime(int hoursLater) {
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("DialogTimePicker");
        TimePickerDialog dialog = (TimePickerDialog) picker.getDialog();
        Bundle shown = dialog.onSaveInstanceState();
        // Reads the hour and minute the dialog shows from its saved state and wraps past midnight.
        // Opened at 22:15, five hours later picks 3:15.
        dialog.updateTime((shown.getInt("hour") + hoursLater) % 24, shown.getInt("minute"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
