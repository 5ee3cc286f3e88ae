package com.zalrirel.android.app.heater.appbase2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.zalrirel.android.stubs.FakeHeater;
import com.zalrirel.android.stubs.FakeHeater2;
import com.zalrirel.android.stubs.Phone;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** The POWER and TIMER tabs with heaters of service 8d10 (Heater2Device, stand-in FakeHeater2). */
public class PowerTimerHeater2Test extends AppTest {

    private FakeHeater2 hall;
    private FakeHeater2 bath;

    @Before
    public void heatersInRange() {
        hall = FakeHeater.putInRange(new FakeHeater2("00:11:22:33:44:55", "Hall"));
        bath = FakeHeater.putInRange(new FakeHeater2("00:11:22:33:44:66", "Bath"));
        // channels[1] holds the power the tabs show: tappingARowSelectsItsThumb expects Bath's 25
        // on the seek bar.
        hall.channels[1] = 40;
        bath.channels[1] = 25;
    }

    @Test
    public void draggingAThumbSetsThatHeatersPower() throws Exception {
        startApp();
        connectCreatingPassword("Hall", "1234");
        tab("POWER");
        drag(thumb(), 40, 70);

        assertEquals(70, hall.power());
        assertEquals("70", powerShown("Hall"));
    }

    @Test
    public void tappingARowSelectsItsThumb() throws Exception {
        startApp();
        connectCreatingPassword("Hall", "1234");
        connectCreatingPassword("Bath", "1234");
        tab("POWER");
        tapPowerRow("Bath");

        // Selecting Bath puts its 25 on the seek bar and takes Hall's 40 off it.
        assertTrue(Phone.texts(activity.findViewById(R.id.seekbar)).contains("25"));
        assertFalse(Phone.texts(activity.findViewById(R.id.seekbar)).contains("40"));
    }

    @Test
    public void selectAllSetsThePowerOfEveryHeater() throws Exception {
        startApp();
        connectCreatingPassword("Hall", "1234");
        connectCreatingPassword("Bath", "1234");
        tab("POWER");
        activity.findViewById(R.id.select_all).performClick();
        Phone.run(1);
        drag(thumb(), 50, 80);

        assertEquals(80, hall.power());
        assertEquals(80, bath.power());
        assertEquals("80", powerShown("Hall"));
        assertEquals("80", powerShown("Bath"));
    }

    @Test
    public void theMasterSwitchTurnsHeatersOffThenOn() throws Exception {
        // Bath idle and Hall heating, so the first press switches both off and the second puts
        // both at 100.
        bath.channels[1] = 0;
        startApp();
        connectCreatingPassword("Hall", "1234");
        connectCreatingPassword("Bath", "1234");
        tab("POWER");
        View master = activity.findViewById(R.id.master_switch);
        master.performClick();
        Phone.run(3);
        assertEquals(0, hall.power());
        assertEquals(0, bath.power());

        master.performClick();
        Phone.run(3);
        assertEquals(100, hall.power());
        assertEquals(100, bath.power());
        assertEquals("100", powerShown("Bath"));
    }

    @Test
    public void swingTogglesOnTheHeaterOnlyWhileItHeats() throws Exception {
        startApp();
        connectCreatingPassword("Hall", "1234");
        tab("POWER");
        // Hall is at 40, so the swing is accepted at once. It is refused only after
        // changePower(0).
        powerRow("Hall").findViewById(R.id.swing).performClick();
        Phone.run(3);
        assertTrue(hall.swing());
        powerRow("Hall").findViewById(R.id.swing).performClick();
        Phone.run(3);
        assertFalse(hall.swing());

        hall.changePower(0);
        Phone.run(2);
        powerRow("Hall").findViewById(R.id.swing).performClick();
        Phone.run(3);
        assertEquals("Switch the heater on first", ShadowToast.getTextOfLatestToast());
        assertFalse(hall.swing());
    }

    @Test
    public void theTimerSwitchSetsAndClearsTheOffTimer() throws Exception {
        startApp();
        connectCreatingPassword("Hall", "1234");
        tab("TIMER");
        pickTimeFromNow(timerRow("Hall"), 2);
        // Up to a minute short of 7200 s, because the picker takes the clock time only to the
        // minute.
        assertTrue(hall.timerLeft() > 7200 - 60 && hall.timerLeft() <= 7200);
        assertEquals("2 h 00 min", timerShown("Hall"));

        timerRow("Hall").findViewById(R.id.timer_switch).performClick();
        Phone.run(3);
        assertEquals(0, hall.timerLeft());
        // With the timer off, the timer text is empty.
        assertEquals("", timerShown("Hall"));
    }

    @Test
    public void aTimerPastTheLimitIsRefused() throws Exception {
        startApp();
        connectCreatingPassword("Hall", "1234");
        tab("TIMER");
        // Five hours passes the four-hour limit the message names, so the timer stays at 0.
        pickTimeFromNow(timerRow("Hall"), 5);

        assertEquals("The timer can be set up to 4 hours", ShadowToast.getTextOfLatestToast());
        assertEquals(0, hall.timerLeft());
        assertFalse(((Switch) timerRow("Hall").findViewById(R.id.timer_switch)).isChecked());
    }

    @Test
    public void valuesTheHeaterChangesByItselfShowOnTheTabs() throws Exception {
        startApp();
        connectCreatingPassword("Hall", "1234");
        hall.changePower(65);
        hall.changeTimer(3600);
        Phone.run(2);

        tab("POWER");
        assertEquals("65", powerShown("Hall"));
        tab("TIMER");
        assertEquals("1 h 00 min", timerShown("Hall"));
    }

    // == the person's gestures ==

    /** The one thumb the seek bar shows. */
    private View thumb() {
        ViewGroup seekBar = activity.findViewById(R.id.seekbar);
        View thumb = null;
        for (int i = 0; i < seekBar.getChildCount(); i++) {
            View child = seekBar.getChildAt(i);
            if (child.getClass().getSimpleName().equals("Thumb") && child.getVisibility() == View.VISIBLE) {
                // Fails if a second thumb is visible. Returns null when none is visible.
                assertEquals(null, thumb);
                thumb = child;
            }
        }
        return thumb;
    }

    /** Presses the thumb and moves the finger along the arc, half a percent a step, then lifts it. */
    private void drag(View thumb, int from, int to) {
        ViewGroup seekBar = activity.findViewById(R.id.seekbar);
        float[] at = {thumb.getLeft() + thumb.getWidth() / 2f, thumb.getTop() + thumb.getHeight() / 2f};
        // Works the arc centre back from the thumb's own position at from, so the drag follows the
        // circle through the thumb. from must be the value the thumb shows.
        float cx = at[0] - (float) (radius() * Math.cos(Math.toRadians(angle(from))));
        float cy = at[1] + (float) (radius() * Math.sin(Math.toRadians(angle(from))));
        long down = SystemClock.uptimeMillis();
        seekBar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        // Ends half a percent past the value: the thumb reports whole percents, rounded down.
        double end = to + 0.5;
        // Steps of 0.5 are exact in binary floating point, so p reaches end exactly and the last
        // move lands on it. From 40 to 70 the moves run 40.5 … 70.5, 61 in all.
        double step = end > from ? 0.5 : -0.5;
        for (double p = from + step; step > 0 ? p <= end : p >= end; p += step) {
            float x = cx + (float) (radius() * Math.cos(Math.toRadians(angle(p))));
            float y = cy - (float) (radius() * Math.sin(Math.toRadians(angle(p))));
            seekBar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, x, y, 0));
            at = new float[] {x, y};
        }
        seekBar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, at[0], at[1], 0));
        Phone.run(3);
    }

    /**
     * 0 % is at 239°, 50 % at 90° and 100 % at -59°, turning 2.98° per percent.
     */
    private static double angle(double progress) {
        return 239.0 - progress * 298.0 / 100.0;
    }

    private int radius() {
        return activity.getResources().getDimensionPixelSize(R.dimen.power_seekbar_r);
    }

    private View powerRow(String name) {
        return (View) withText(activity.findViewById(R.id.power_list), name).getParent();
    }

    private String powerShown(String name) {
        return ((TextView) powerRow(name).findViewById(R.id.power)).getText().toString();
    }

    private void tapPowerRow(String name) {
        ListView list = activity.findViewById(R.id.power_list);
        View row = powerRow(name);
        // The position comes from the row view, so it follows the list's current order.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        Phone.run(1);
    }

    private View timerRow(String name) {
        View nameView = withText(activity.findViewById(R.id.timer_list), name);
        return (View) nameView.getParent().getParent();
    }

    private String timerShown(String name) {
        return ((TextView) timerRow(name).findViewById(R.id.timer_text)).getText().toString();
    }

    /** Turns the timer switch on and picks the clock time the given hours from now. */
    private void pickTimeFromNow(View row, int hours) {
        row.findViewById(R.id.timer_switch).performClick();
        Phone.run(1);
        TimePickerDialog picker = (TimePickerDialog) shownDialog("DialogTimePicker");
        Calendar at = Calendar.getInstance();
        // The date is dropped, so a time past midnight reaches the picker as an early hour.
        at.add(Calendar.HOUR_OF_DAY, hours);
        picker.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.run(3);
    }
}
