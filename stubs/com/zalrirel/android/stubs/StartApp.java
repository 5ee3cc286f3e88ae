package com.zalrirel.android.stubs;

import android.app.Activity;
import android.widget.TabHost;

import com.zalrirel.android.app.heater.appbase2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (see README): plays the phone around the app and no more. It starts the app
 * from its manifest with one stand-in heater of each family in range, lets it run for a stretch
 * of app time (with -Dtap=LIST: after a person's taps through the wizard and on that tab),
 * then prints the texts on screen and writes a screenshot to target/screen.png. Not part of the
 * test run; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = {ShadowRealTabHost.class, ShadowRealTabHost.RealTabSpec.class})
public class StartApp {

    @Test
    public void start() throws Exception {
        int seconds = Integer.getInteger("seconds", 10);
        Phone.switchOn();
        putHeatersInRange();
        Activity activity = Phone.launch().get();
        if (System.getProperty("tap") != null) {
            // A person's taps: through the wizard, then on the tab given.
            Phone.run(4);
            for (int tap = 0; tap < 10 && activity.findViewById(R.id.layout_wizard) != null; tap++) {
                activity.findViewById(R.id.layout_wizard).performClick();
                Phone.run(1);
            }
            ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag(System.getProperty("tap"));
        }
        Phone.run(seconds);
        System.out.println("== on screen after " + seconds + " s ==");
        for (String text : Phone.texts(activity.getWindow().getDecorView())) {
            System.out.println(text);
        }
        File png = new File("target/screen.png");
        Phone.screenshot(activity, png);
        System.out.println("== screenshot: " + png.getPath());
    }

    /** One stand-in heater of each family. */
    public static void putHeatersInRange() {
        FakeHeater.putInRange(new FakeHeater1("C4:BE:84:00:8D:00", "Living room"));
        FakeHeater.putInRange(new FakeHeater2("C4:BE:84:00:8D:10", "Bedroom"));
        FakeHeater.putInRange(new FakeHeater3("C4:BE:84:00:8D:30", "Office"));
    }
}
