package com.zalrirel.android.app.heater.appbase2;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalrirel.android.stubs.FakeHeater;
import com.zalrirel.android.stubs.Phone;

/** Helpers for the SETTING tab's jobs: connect heaters from the LIST tab, open entries, choose a heater. */
public abstract class SettingsBase extends AppTest {

    /** Connects the heater from the LIST tab, creating the password 1234 on it. */
    protected void connect(FakeHeater heater) throws Exception {
        // Putting the heater in range first lets the app's scan find it as soon as the LIST tab
        // opens.
        FakeHeater.putInRange(heater);
        // The app starts only once, so a second connect in the same test reuses the running
        // activity and its list.
        if (activity == null) {
            startApp();
        }
        tab("LIST");
        // Waits at most ten Phone.run(1) steps for the name to appear; if it never does,
        // connectSwitch below fails on a null view.
        for (int i = 0; i < 10 && withText(screen().findViewById(R.id.device_list), heater.name) == null; i++) {
            Phone.run(1);
        }
        connectSwitch(heater.name).performClick();
        Phone.run(5);
        answerPasswordCreate("1234", "1234");
        Phone.run(5);
        assertTrue(heater.isConnected());
    }

    /**
     * The switch sits in the same row as the name's text view; a name that is not listed gives a
     * NullPointerException.
     */
    protected View connectSwitch(String name) {
        View row = (View) withText(screen().findViewById(R.id.device_list), name).getParent();
        return row.findViewById(R.id.connect_switch);
    }

    /** Turns the heater's connect switch on the LIST tab off and, 3 s later, on again. */
    protected void switchOffAndOn(String name) {
        connectSwitch(name).performClick();
        Phone.run(3);
        connectSwitch(name).performClick();
    }

    /** Opens the SETTING tab's menu entry with the given title. */
    protected void openSetting(String title) {
        tab("SETTING");
        tapRow(title);
    }

    /** The SETTING tab's content: the menu or the screen an entry opened. */
    protected View settings() {
        return screen().findViewById(R.id.setting_content_container);
    }

    /** The view of the settings list that shows the given text, scrolling the list to find it; or null. */
    protected View find(String text) {
        View row = withText(settings(), text);
        ListView shown = (ListView) settings().findViewById(android.R.id.list);
        // At most two more tries, top then end; a row out of sight at both ends is not found and
        // gives null.
        for (int end = 0; row == null && end < 2; end++) {
            // Out of sight: scroll the list to its top, then to its end, as a finger does.
            shown.setSelection(end == 0 ? 0 : shown.getCount() - 1);
            Phone.run(1);
            row = withText(settings(), text);
        }
        return row;
    }

    /** Taps the row of the settings list that shows the given text. */
    protected void tapRow(String text) {
        View row = find(text);
        assertNotNull(text, row);
        // Climbs to the list's direct child, the row view the item click must be given.
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        // The adapter's item id is passed, so a listener that looks at the id gets what a real tap
        // gives.
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        Phone.run(1);
    }

    /**
     * Replaces the field's whole text in one step rather than typing keys.
     */
    protected void type(int field, String text) {
        ((EditText) screen().findViewById(field)).setText(text);
    }

    /**
     * Null when the screen set no error on the field.
     */
    protected CharSequence error(int field) {
        return ((EditText) screen().findViewById(field)).getError();
    }

    /** On the Password screen, types the old password, the new one and its repetition, and taps Save. */
    protected void changePassword(String oldPassword, String newPassword, String retyped) {
        type(R.id.old_password, oldPassword);
        type(R.id.new_password, newPassword);
        type(R.id.retype_new_password, retyped);
        save();
    }

    /** Taps the title bar's action (Save). */
    protected void save() {
        screen().findViewById(R.id.action).performClick();
    }

    /**
     * Looks only inside the SETTING tab's content, not the whole screen.
     */
    protected String text(int id) {
        return ((TextView) settings().findViewById(id)).getText().toString();
    }

    /** The row of the settings list that shows the heater's name. */
    protected View rowOf(String name) {
        View view = withText(settings(), name);
        assertNotNull(name, view);
        while (!(view.getParent() instanceof ListView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Drags the seek bar's thumb to the given value, as a finger does. */
    protected void slide(SeekBar bar, int value) {
        // Example: padding 10 on each side, width 220, max 100 and value 70 give x = 10 + 200 *
        // 0.7 = 150; the float cast keeps 70 / 100 from being 0.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight())
                * (float) value / bar.getMax();
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down, move and up all land on the same point, 10 ms apart, so the bar takes its progress
        // from that position.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
    }
}
