package com.zalrirel.android.app.heater.appbase2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;

import com.zalrirel.android.stubs.FakeHeater;
import com.zalrirel.android.stubs.FakeHeater2;
import com.zalrirel.android.stubs.Phone;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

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
        hall = FakeHeater.putInRange(new FakeHeater2("00:11:22:33:44:55", "Hall"));
        bath = FakeHeater.putInRange(new FakeHeater2("00:11:22:33:44:66", "Bath"));
        hall.setConfig(FakeHeater2.BUZZER, true);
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
        assertEquals(112, hall.channels[2] & 0xff);
        assertEquals(1, level(colourRow("Hall").findViewById(R.id.switch_light)));

        colourRow("Hall").findViewById(R.id.switch_light).performClick();
        Phone.run(2);
        assertEquals(0, hall.channels[2]);
        assertEquals(0, level(colourRow("Hall").findViewById(R.id.switch_light)));
    }

    // == what the person sees and taps ==

    private View colourRow(String name) {
        View nameView = withText(activity.findViewById(R.id.color_list), name);
        assertNotNull(nameView);
        return (View) nameView.getParent();
    }

    private static int level(View image) {
        return ((android.widget.ImageView) image).getDrawable().getLevel();
    }
}
