package com.zalrirel.android.stubs;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (see README): plays the phone around the app and no more. It starts the app
 * from its manifest, lets it run for a stretch of app time with the stand-in heaters in range,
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
        Activity activity = Phone.launch().get();
        Phone.run(seconds);
        System.out.println("== on screen after " + seconds + " s ==");
        for (String text : Phone.texts(activity.getWindow().getDecorView())) {
            System.out.println(text);
        }
        File png = new File("target/screen.png");
        Phone.screenshot(activity, png);
        System.out.println("== screenshot: " + png.getPath());
    }
}
