package com.zalrirel.android.app.heater.appbase2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zalrirel.android.stubs.FakeHeater;
import com.zalrirel.android.stubs.FakeHeater1;
import com.zalrirel.android.stubs.Phone;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** The POWER and TIMER tabs with heaters of the 8d00 family. */
public class PowerTimerHeater1Test extends AppTest {

    /**
     * Sets the heater's state before the app starts, so these are the first values the app reads
     * from it.
     */
    private FakeHeater1 connectedHeater(String address, String name, int power) throws Exception {
        FakeHeater1 heater = FakeHeater.putInRange(new FakeHeater1(address, name));
        heater.open = true;
        heater.power = power;
        return heater;
    }

    /** Connects the heaters with their switches on the LIST tab, as a person does. */
    private void connect(String... names) {
        tab("LIST");
        for (String name : names) {
            // The connect switch shares a parent with the name text, so the name's parent is the
            // row. Clicking a connected heater's switch again disconnects it, which
            // theSelectedRowStaysSelectedWhenAHeaterAboveItLeaves relies on.
            View row = (View) withText(activity.findViewById(R.id.tab_list_container), name).getParent();
            row.findViewById(R.id.connect_switch).performClick();
            Phone.run(6);
        }
    }

    private View powerRow(String name) {
        return (View) withText(activity.findViewById(R.id.power_list), name).getParent();
    }

    private String shownPower(String name) {
        return ((TextView) powerRow(name).findViewById(R.id.power)).getText().toString();
    }

    /** The visible thumb of the round seek bar, the one drawn last (the selected one) first. */
    private View visibleThumb(ViewGroup seekBar) {
        // Goes from the last child down, because the thumb drawn last lies on top. Returns null
        // when no thumb is visible, and drag then fails on its first use of the thumb.
        for (int i = seekBar.getChildCount() - 1; i >= 0; i--) {
            View child = seekBar.getChildAt(i);
            if (child.getClass().getSimpleName().equals("Thumb") && child.getVisibility() == View.VISIBLE) {
                return child;
            }
        }
        return null;
    }

    /** Presses the visible thumb and drags it along the arc from one percentage to another. */
    private void drag(float from, float to) throws InterruptedException {
        // The seek bar ignores a press within 100 ms of the last one by the wall clock, which
        // Phone.run does not move; let that much real time pass, as between a person's presses.
        Thread.sleep(100);
        ViewGroup seekBar = activity.findViewById(R.id.seekbar);
        View thumb = visibleThumb(seekBar);
        float[] start = arcPoint(from);
        // The thumb's centre must be within 2 px of the computed arc point. A change in the arc's
        // geometry then fails here rather than as a wrong power.
        assertEquals(thumb.getLeft() + thumb.getWidth() / 2f, start[0], 2);
        assertEquals(thumb.getTop() + thumb.getHeight() / 2f, start[1], 2);
        long down = SystemClock.uptimeMillis();
        seekBar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, start[0], start[1], 0));
        // Moves half a percent at a time and stops once within a quarter percent of the target;
        // the last move lands exactly on it. For 40 to 70.5 that is 40.5, 41 … 70, then 70.5. When
        // from equals to, the step is zero and only the final move is sent.
        float step = Math.signum(to - from) * 0.5f;
        float[] at = start;
        for (float p = from + step; Math.abs(to - p) >= 0.25f; p += step) {
            at = arcPoint(p);
            seekBar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, at[0], at[1], 0));
        }
        at = arcPoint(to);
        seekBar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, at[0], at[1], 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, at[0], at[1], 0));
    }

    /** The point of the arc at the percentage, in the seek bar's coordinates. */
    private float[] arcPoint(float percent) {
        float cx = activity.getResources().getDimensionPixelSize(R.dimen.power_seekbar_x);
        float cy = activity.getResources().getDimensionPixelSize(R.dimen.power_seekbar_y);
        float r = activity.getResources().getDimensionPixelSize(R.dimen.power_seekbar_r);
        // 0 % lies at 239° and each percent turns 2.98° clockwise. So 50 % is at 90°, straight
        // above the centre, and 100 % is at -59°. The y term is subtracted because screen y grows
        // downwards.
        double angle = Math.toRadians(239.0 - percent * 298.0 / 100.0);
        return new float[] {(float) (cx + r * Math.cos(angle)), (float) (cy - r * Math.sin(angle))};
    }

    @Test
    public void draggingTheThumbSetsThePowerOnTheHeater() throws Exception {
        FakeHeater1 heater = connectedHeater("C4:BE:84:00:8D:01", "Heater One", 40);
        startApp();
        connect("Heater One");
        tab("POWER");

        // Ends half a percent past 70, so a reading a little under it still comes out as 70 once
        // cut to a whole percent.
        drag(40, 70.5f);
        Phone.run(3);

        assertEquals(70, heater.power);
        assertEquals("70", shownPower("Heater One"));
    }

    @Test
    public void tappingARowSelectsItsThumbAndSelectAllDragsEveryHeater() throws Exception {
        FakeHeater1 one = connectedHeater("C4:BE:84:00:8D:01", "Heater One", 40);
        FakeHeater1 two = connectedHeater("C4:BE:84:00:8D:02", "Heater Two", 20);
        startApp();
        connect("Heater One", "Heater Two");
        tab("POWER");
        ListView list = activity.findViewById(R.id.power_list);

        list.performItemClick(powerRow("Heater Two"), 1, list.getItemIdAtPosition(1));
        Phone.run(1);
        assertTrue(list.isItemChecked(1));
        assertFalse(list.isItemChecked(0));
        // The selected thumb starts at Heater Two's 20 %, which drag checks; Heater One keeps its
        // 40.
        drag(20, 30.5f);
        Phone.run(3);
        assertEquals(40, one.power);
        assertEquals(30, two.power);

        activity.findViewById(R.id.select_all).performClick();
        Phone.run(1);
        assertTrue(list.isItemChecked(0));
        assertTrue(list.isItemChecked(1));
        // With every row selected, the shared thumb is expected at 50 % even though the heaters
        // are at 40 and 30. drag asserts that start point.
        drag(50, 60.5f);
        Phone.run(3);
        assertEquals(60, one.power);
        assertEquals(60, two.power);
        assertEquals("60", shownPower("Heater One"));
        assertEquals("60", shownPower("Heater Two"));
    }

    @Test
    public void theMasterSwitchTurnsActiveHeatersOffAndIdleOnesOn() throws Exception {
        FakeHeater1 one = connectedHeater("C4:BE:84:00:8D:01", "Heater One", 40);
        FakeHeater1 two = connectedHeater("C4:BE:84:00:8D:02", "Heater Two", 0);
        startApp();
        connect("Heater One", "Heater Two");
        tab("POWER");

        // Heater One is heating, so the first press switches both heaters off. With both idle, the
        // second press puts both at 100.
        activity.findViewById(R.id.master_switch).performClick();
        Phone.run(3);
        assertEquals(0, one.power);
        assertEquals(0, two.power);
        assertEquals("0", shownPower("Heater One"));

        activity.findViewById(R.id.master_switch).performClick();
        Phone.run(3);
        assertEquals(100, one.power);
        assertEquals(100, two.power);
        assertEquals("100", shownPower("Heater Two"));
    }

    @Test
    public void theMasterSwitchLeavesOutADeletedHeater() throws Exception {
        FakeHeater1 one = connectedHeater("C4:BE:84:00:8D:01", "Heater One", 40);
        FakeHeater1 two = connectedHeater("C4:BE:84:00:8D:02", "Heater Two", 0);
        startApp();
        connect("Heater One", "Heater Two");
        // The first item of the row's long-press menu deletes the heater. It also stops
        // advertising, so it does not come back in range.
        listRow("Heater One").findViewById(R.id.name).performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        one.advertising = false;
        Phone.run(3);
        tab("POWER");

        // Only idle heaters are left, so the switch turns them on.
        activity.findViewById(R.id.master_switch).performClick();
        Phone.run(3);
        // Heater One was at 40, so had it stayed, the press would have turned the heaters off.
        // Heater Two reaching 100 shows Heater One was left out.
        assertEquals(100, two.power);
    }

    @Test
    public void theSelectedRowStaysSelectedWhenAHeaterAboveItLeaves() throws Exception {
        connectedHeater("C4:BE:84:00:8D:01", "Heater One", 40);
        connectedHeater("C4:BE:84:00:8D:02", "Heater Two", 20);
        startApp();
        connect("Heater One", "Heater Two");
        tab("POWER");
        ListView list = activity.findViewById(R.id.power_list);
        list.performItemClick(powerRow("Heater Two"), 1, list.getItemIdAtPosition(1));
        Phone.run(1);

        // Heater One disconnects and leaves the list, so Heater Two moves up to position 0 and
        // keeps its check.
        connect("Heater One");
        tab("POWER");
        assertEquals(1, list.getCount());
        assertTrue(list.isItemChecked(0));
        assertFalse(list.isItemChecked(1));
    }

    @Test
    public void theArcKeepsShowingTheSelectedHeaterWhenAnotherConnects() throws Exception {
        connectedHeater("C4:BE:84:00:8D:01", "Heater One", 40);
        connectedHeater("C4:BE:84:00:8D:02", "Heater Two", 20);
        startApp();
        connect("Heater One");
        tab("POWER");
        ListView list = activity.findViewById(R.id.power_list);
        list.performItemClick(powerRow("Heater One"), 0, list.getItemIdAtPosition(0));
        Phone.run(1);
        // The dot count follows the percent the arc shows. An equal count after Heater Two (at 20)
        // connects means the arc still shows Heater One's 40.
        int dots = arcDots();

        connect("Heater Two");
        tab("POWER");
        assertEquals(dots, arcDots());
    }

    /** The dots the seek bar's arc is drawn with, about six for each percent it shows. */
    private int arcDots() {
        View arc = ((ViewGroup) activity.findViewById(R.id.seekbar)).getChildAt(0);
        // Draws the arc on an offscreen bitmap so Robolectric's shadow canvas records each circle
        // drawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(arc.getWidth(), arc.getHeight(), Bitmap.Config.ARGB_8888));
        arc.draw(canvas);
        return shadowOf(canvas).getCirclePaintHistoryCount();
    }

    @Test
    public void draggingRightNearTheHighEndOfTheArcLowersThePower() throws Exception {
        FakeHeater1 heater = connectedHeater("C4:BE:84:00:8D:01", "Heater One", 90);
        startApp();
        connect("Heater One");
        tab("POWER");
        // Same 100 ms wait as in drag, since this test presses without going through drag.
        Thread.sleep(100);

        // At 90 % the arc runs down to the left, so a drag to the right and a little down is back along it.
        ViewGroup seekBar = activity.findViewById(R.id.seekbar);
        // At 90 % the angle is 239 - 268.2 = -29.2°, right of and below the centre. Each move goes
        // 10 px right and 2 px down, against the direction in which power rises there.
        float[] at = arcPoint(90);
        long down = SystemClock.uptimeMillis();
        seekBar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        for (int i = 1; i <= 5; i++) {
            seekBar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, at[0] + 10 * i, at[1] + 2 * i, 0));
        }
        seekBar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, at[0] + 50, at[1] + 10, 0));
        Phone.run(3);

        assertTrue(heater.power < 90);
    }

    @Test
    public void swingTogglesOnTheHeaterOnlyWhileItHeats() throws Exception {
        FakeHeater1 heater = connectedHeater("C4:BE:84:00:8D:01", "Heater One", 0);
        startApp();
        connect("Heater One");
        tab("POWER");

        powerRow("Heater One").findViewById(R.id.swing).performClick();
        Phone.run(3);
        assertEquals(activity.getString(R.string.power_heater_on_first), ShadowToast.getTextOfLatestToast());
        assertFalse(heater.swing);

        // The run lets the app pick up the new power before the next press; otherwise that press
        // could be refused as before.
        heater.power = 50;
        Phone.run(3);
        powerRow("Heater One").findViewById(R.id.swing).performClick();
        Phone.run(3);
        assertTrue(heater.swing);
        powerRow("Heater One").findViewById(R.id.swing).performClick();
        Phone.run(3);
        assertFalse(heater.swing);
    }

    @Test
    public void valuesTheHeaterChangesItselfShowOnTheTabs() throws Exception {
        FakeHeater1 heater = connectedHeater("C4:BE:84:00:8D:01", "Heater One", 40);
        heater.setTimer(90);
        startApp();
        connect("Heater One");

        // Changed after connecting, so only the app reading the heater during the run can bring
        // these values to the tabs.
        heater.power = 25;
        // The timer started at 90 minutes and is expected to read 1 h 29 min, so this run must
        // cover more than a minute.
        Phone.run(61);

        tab("POWER");
        assertEquals("25", shownPower("Heater One"));
        tab("TIMER");
        assertNotNull(withText(activity.findViewById(R.id.tab_timer_container), "1 h 29 min"));
    }

    private Switch timerSwitch(String name) {
        // The name text sits two levels inside the row that holds the switch.
        View row = (View) withText(activity.findViewById(R.id.tab_timer_container), name).getParent().getParent();
        return row.findViewById(R.id.timer_switch);
    }

    /** Switches the timer on and picks the clock time the given minutes from now. */
    private void setTimerIn(String name, int minutes) {
        timerSwitch(name).performClick();
        Phone.run(1);
        // The picker is a dialog fragment found by the tag "DialogTimePicker"; it exists only
        // after the switch click and the run.
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DialogTimePicker");
        TimePickerDialog dialog = (TimePickerDialog) picker.getDialog();
        // The picker holds only hours and minutes, so the chosen time is the given minutes from
        // now, to the minute.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, minutes);
        dialog.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.run(3);
    }

    @Test
    public void timerSetsTheChosenTimeAsOffTimerAndOffClearsIt() throws Exception {
        FakeHeater1 heater = connectedHeater("C4:BE:84:00:8D:01", "Heater One", 40);
        startApp();
        connect("Heater One");
        tab("TIMER");

        setTimerIn("Heater One", 90);
        assertEquals(90, heater.timerMinutes);
        assertTrue(timerSwitch("Heater One").isChecked());
        assertNotNull(withText(activity.findViewById(R.id.tab_timer_container), "1 h 30 min"));

        timerSwitch("Heater One").performClick();
        Phone.run(3);
        assertEquals(0, heater.timerMinutes);
        assertFalse(timerSwitch("Heater One").isChecked());
    }

    @Test
    public void aTimePastTheLimitIsRefused() throws Exception {
        FakeHeater1 heater = connectedHeater("C4:BE:84:00:8D:01", "Heater One", 40);
        startApp();
        connect("Heater One");
        tab("TIMER");

        // 13 hours is one more than the 12 the refusal message names. The timer stays at 0 and the
        // switch unchecked.
        setTimerIn("Heater One", 13 * 60);

        assertEquals(activity.getString(R.string.timer_value_wrong, 12), ShadowToast.getTextOfLatestToast());
        assertEquals(0, heater.timerMinutes);
        assertFalse(timerSwitch("Heater One").isChecked());
    }
}
