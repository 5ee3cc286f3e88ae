package com.zalrirel.android.app.heater.appbase2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.widget.TabHost;

import com.zalrirel.android.stubs.Phone;
import com.zalrirel.android.stubs.ShadowRealTabHost;
import com.zalrirel.android.stubs.StartApp;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The app starts as the phone starts it: welcome screen, then the main screen with the wizard over it on a first
 * run (scanning once the wizard is done), and straight to the main screen later.
 */
@Config(shadows = {ShadowRealTabHost.class, ShadowRealTabHost.RealTabSpec.class})
public class StartTest extends AppTest {

    // Each tab's tag and a text its content shows.
    private static final String[][] TABS = {
            {"LIST", "Heaters"}, {"POWER", "All"}, {"TIMER", "Timer"}, {"COLOUR", "Colour"}, {"SETTING", "Settings"}};

    @Test
    public void welcomeThenWizardOnFirstRunThenStraightToMainScreen() throws Exception {
        // Phone.launch rather than startApp, so the welcome screen and the first-run state can be
        // seen.
        ActivityController<Activity> first = Phone.launch();
        activity = (ActivityMain) first.get();
        Phone.run(2);
        // During the first two steps only the welcome screen is up.
        assertNotNull(withText(screen(), "Heater"));
        assertNull(fragment("FragmentMain"));

        Phone.run(2);
        assertNull(fragment("FragmentWelcome"));
        assertNotNull(fragment("FragmentMain"));
        assertTrue(fragment("FragmentWizard").isVisible());
        TabHost tabs = activity.findViewById(android.R.id.tabhost);
        assertEquals(TABS.length, tabs.getTabWidget().getTabCount());
        // The main screen opens on POWER, not on LIST.
        assertEquals("POWER", tabs.getCurrentTabTag());
        for (String[] tab : TABS) {
            tab(tab[0]);
            assertEquals(tab[0], tabs.getCurrentTabTag());
            assertNotNull(tab[0], withText(tabs.getCurrentView(), tab[1]));
        }
        // At most ten taps on the wizard, one step each, until it is gone.
        for (int tap = 0; tap < 10 && fragment("FragmentWizard") != null; tap++) {
            activity.findViewById(R.id.layout_wizard).performClick();
            Phone.run(1);
        }
        // Exactly one LE scan is running once the wizard is done.
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size());
        // The first activity is destroyed before the second launch, which is then a later run and
        // skips the wizard.
        first.pause().stop().destroy();

        activity = (ActivityMain) Phone.launch().get();
        Phone.run(4);
        assertNotNull(fragment("FragmentMain"));
        assertNull(fragment("FragmentWizard"));
    }

    @Test
    public void oneHeaterOfEachFamilyInRangeIsListedOnceTheWizardIsDone() throws Exception {
        StartApp.putHeatersInRange();
        activity = (ActivityMain) Phone.launch().get();
        Phone.run(4);
        for (int tap = 0; tap < 10 && fragment("FragmentWizard") != null; tap++) {
            activity.findViewById(R.id.layout_wizard).performClick();
            Phone.run(1);
        }
        tab("LIST");
        Phone.run(3);
        // One heater from each family, as StartApp puts them in range.
        for (String name : new String[] {"Living room", "Bedroom", "Office"}) {
            assertNotNull(name, withText(activity.findViewById(R.id.device_list), name));
        }
    }

    private androidx.fragment.app.Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
