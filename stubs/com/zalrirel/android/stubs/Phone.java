package com.zalrirel.android.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrirel.android.app.heater.service.HeaterService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the phone around the app under Robolectric: it grants the permissions the app
 * asks for, turns Bluetooth on, runs the app's service when the app binds it, launches the
 * launcher activity of the manifest and lets app time pass while the stand-in heaters advertise.
 */
public final class Phone {

    /** What the phone runs for the app, ended again by {@link #switchOff()}. */
    private static final List<Object> running = new ArrayList<>();

    private Phone() {
    }

    public static void switchOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants every requested permission at once, with no prompt, unlike Android, where
        // dangerous permissions need the user's consent at run time.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ServiceController<HeaterService> service = Robolectric.buildService(HeaterService.class).create();
        running.add(service);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HeaterService.class),
                service.get().onBind(new Intent(app, HeaterService.class)));
    }

    /** Starts the app as the launcher does. */
    @SuppressWarnings("unchecked")
    public static ActivityController<Activity> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<Activity> activity = (ActivityController<Activity>) Robolectric.buildActivity(type, intent).setup();
        running.add(activity);
        return activity;
    }

    /** Ends what the phone runs for the app: its activities, then its service (and the scanner's thread). */
    public static void switchOff() {
        for (int i = running.size() - 1; i >= 0; i--) {
            Object controller = running.get(i);
            if (controller instanceof ActivityController) {
                if (!((ActivityController<?>) controller).get().isDestroyed()) {
                    ((ActivityController<?>) controller).destroy();
                }
            } else {
                ((ServiceController<?>) controller).destroy();
            }
        }
        running.clear();
    }

    /** Lets the given app time pass, a second at a time, with a round of advertisements each second. */
    public static void run(int seconds) {
        for (int i = 0; i < seconds; i++) {
            FakeHeater.advertiseAll();
            idleBackground();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            idleBackground();
        }
    }

    /** Lets the app's own threads (the scanner's) catch up with the time that passed. */
    private static void idleBackground() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** The texts of the visible TextViews under the view, in drawing order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG file (needs native graphics). */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
