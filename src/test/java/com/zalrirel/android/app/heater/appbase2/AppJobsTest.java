package com.zalrirel.android.app.heater.appbase2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zalrirel.android.stubs.FakeHeater;
import com.zalrirel.android.stubs.FakeHeater3;
import com.zalrirel.android.stubs.Phone;
import com.zalrirel.android.util.AppLog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

/** The app's own jobs around the heaters: wizard and permissions, guide, about, feedback, quitting in the background. */
public class AppJobsTest extends AppTest {

    @Test
    public void firstRunWizardThenPermissionDialogAsksAndGrantingStartsTheScan() throws Exception {
        // Location is denied before launch so the app has to ask, and no scan can start before the
        // grant.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        activity = (ActivityMain) Phone.launch().get();
        Phone.run(4);
        int taps = 0;
        // The cap of 10 taps makes a wizard that never closes fail on the count instead of looping
        // forever.
        while (taps < 10 && fragment("FragmentWizard") != null) {
            activity.findViewById(R.id.layout_wizard).performClick();
            taps++;
            Phone.run(1);
        }
        // Exactly five taps, one per page, must close the wizard.
        assertEquals(5, taps);
        assertTrue(fragment("FragmentMain").isVisible());
        assertTrue(leScans().isEmpty());

        // The app's own explanation dialog comes before any system request.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View content = dialog.getWindow().getDecorView();
        assertNotNull(withText(content, activity.getString(R.string.request_ble_permission_title)));
        assertNotNull(withText(content, activity.getString(R.string.request_ble_permission_description)));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.run(1);
        assertFalse(dialog.isShowing());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // Asking alone must not start a scan; only the grant does.
        assertTrue(leScans().isEmpty());

        // The permission is granted in the shadow and the result is then handed to the activity
        // directly. The activity needs both to see the permission and to get the answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        Phone.run(1);
        // Exactly one LE scan callback is registered after the grant.
        assertEquals(1, leScans().size());

        tab("SETTING");
        clickRow(activity.getString(R.string.show_wizard_again));
        assertTrue(fragment("FragmentWizard").isVisible());
    }

    @Test
    public void troubleshootingGuideOpensEachFaultWithCauseAndRemedy() throws Exception {
        startApp();
        tab("SETTING");
        clickRow(activity.getString(R.string.troubleshoot_guide));
        int[][] faults = {
                {R.string.guide_detail_1, R.string.guide_cause_1, R.string.guide_remedy_1},
                {R.string.guide_detail_2, R.string.guide_cause_2, R.string.guide_remedy_2},
                {R.string.guide_detail_3, R.string.guide_cause_3, R.string.guide_remedy_3}};
        for (int[] fault : faults) {
            clickRow(activity.getString(fault[0]));
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            View content = dialog.getWindow().getDecorView();
            // The title is the fault label, a colon and the fault's title, with no space between
            // them.
            assertNotNull(withText(content, activity.getString(R.string.guide_fault) + ":" + activity.getString(fault[0])));
            assertNotNull(withText(content, activity.getString(fault[1])));
            assertNotNull(withText(content, activity.getString(fault[2])));
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Phone.run(1);
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void aboutOpensTheAboutScreen() throws Exception {
        startApp();
        tab("SETTING");
        clickRow(activity.getString(R.string.about));
        View about = fragmentIn("FragmentSetting", activity.getString(R.string.about_path)).getView();
        assertNotNull(withText(about, activity.getString(R.string.about)));
        assertNotNull(withText(about, activity.getString(R.string.app_name)));
    }

    @Test
    public void feedbackCapturesTheLogAndSendsItByMailWithTheHeatersAndPhonesDetails() throws Exception {
        // A fresh process, as on a phone: Robolectric keeps the logger made in an earlier test, with that test's files.
        Field logger = AppLog.class.getDeclaredField("logger");
        logger.setAccessible(true);
        logger.set(null, null);
        // The name "Kitchen" is what the list row, the feedback heater pick and the mail body are
        // matched on.
        FakeHeater3 heater = FakeHeater.putInRange(new FakeHeater3("C4:BE:84:00:00:01", "Kitchen"));
        startApp();
        tab("LIST");
        ((View) withText(screen(), "Kitchen").getParent()).findViewById(R.id.connect_switch).performClick();
        Phone.run(3);
        // The first connection asks for a new password. Both fields get "1234" so the confirmation
        // matches.
        AlertDialog create = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) create.findViewById(R.id.new_password)).setText("1234");
        ((EditText) create.findViewById(R.id.new_password_confirm)).setText("1234");
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.run(3);
        assertTrue(heater.isConnected());
        tab("SETTING");
        clickRow(activity.getString(R.string.feedback));
        Button capture = activity.findViewById(R.id.button_capture_log);
        assertEquals(activity.getString(R.string.start_capturing_log), capture.getText().toString());
        capture.performClick();
        Phone.run(1);
        assertEquals(activity.getString(R.string.stop_capturing_log), capture.getText().toString());
        // Starting the capture asks the person to reproduce the issue. Confirming gives the log
        // time to fill before its size is checked.
        clickDialogButton(R.string.prompt_reproduce_issue, DialogInterface.BUTTON_POSITIVE);
        Phone.run(5);
        File log = new File(activity.getFilesDir(), "logs/app.heater.log");
        assertEquals(log, AppLog.getLogFile());
        assertTrue(log.length() > 0);

        capture.performClick();
        Phone.run(1);
        assertEquals(activity.getString(R.string.start_capturing_log), capture.getText().toString());
        // Once capture is stopped, the log must not grow, so its size is compared across two more
        // steps.
        long logged = log.length();
        Phone.run(2);
        assertEquals(logged, log.length());
        clickDialogButton(R.string.prompt_send_feedback, DialogInterface.BUTTON_POSITIVE);
        // The heater whose details go into the mail is then picked from the list.
        activity.findViewById(R.id.button_yes).performClick();
        Phone.run(1);
        clickRow("Kitchen");
        assertNotNull(withText(activity.findViewById(R.id.device_name), "Kitchen"));
        // Each part is cut after its last dash, because ".*-" is greedy: "a-b-c" gives "c".
        String version = activity.getString(R.string.firmware_version, heater.hardware.replaceAll(".*-", ""),
                heater.firmware.replaceAll(".*-", ""), heater.software.replaceAll(".*-", ""));
        assertNotNull(withText(activity.findViewById(R.id.device_version), version));

        ((EditText) activity.findViewById(R.id.detail)).setText("It stops heating.");
        CheckBox attach = activity.findViewById(R.id.attach_log);
        // Attaching the log is shown and checked by default.
        assertTrue(attach.isShown() && attach.isChecked());
        activity.findViewById(R.id.action).performClick();
        Phone.run(1);
        // With no app for the send intent, only a toast appears and nothing is started.
        assertEquals(activity.getString(R.string.no_email_client), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A mail app is registered for this action and "plain/text" type so that the next send
        // resolves.
        Intent mail = new Intent(Intent.ACTION_SEND).setType("plain/text");
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "com.example.mail.Compose";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(mail, mailApp);
        activity.findViewById(R.id.action).performClick();
        Phone.run(1);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(Arrays.asList(activity.getString(R.string.mail_to)),
                Arrays.asList(sent.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        String body = sent.getStringExtra(Intent.EXTRA_TEXT);
        // The heater name comes first, then the phone's model and Android release on the next
        // line.
        assertTrue(body, body.contains("Kitchen\n" + Build.MODEL + " " + Build.VERSION.RELEASE));
        assertTrue(body, body.contains(version));
        assertTrue(body, body.contains("It stops heating."));
        Uri attached = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", attached.getScheme());
        // The private log goes out as a content URI from the app's FileProvider, with read
        // permission granted to the receiver.
        assertEquals(activity.getPackageName() + ".fileprovider", attached.getAuthority());
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (Cursor file = activity.getContentResolver().query(attached, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            // The provider must report the same name and size as the file on disk.
            assertEquals("app.heater.log", file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(log.length(), file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void appEndsItselfAfterFiveMinutesInTheBackground() throws Exception {
        // The guide is marked done by hand instead of through startApp, because the controller is
        // needed to pause and stop.
        GuidePreferences.markGuideDone(RuntimeEnvironment.getApplication());
        ActivityController<Activity> controller = Phone.launch();
        activity = (ActivityMain) controller.get();
        Phone.run(4);
        // Pausing then stopping puts the app in the background, as leaving it would.
        controller.pause().stop();
        // 299 steps must not be enough. The 300th step, the five-minute mark, finishes the
        // activity.
        Phone.run(299);
        assertFalse(activity.isFinishing());
        Phone.run(1);
        assertTrue(activity.isFinishing());
    }

    /** Taps a button of the dialog on screen that shows the given message. */
    private void clickDialogButton(int message, int button) {
        // The dialog must be showing and carry the message, so a tap never lands on a stale
        // dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(withText(dialog.getWindow().getDecorView(), activity.getString(message)));
        ((AlertDialog) dialog).getButton(button).performClick();
        Phone.run(1);
    }

    private java.util.Set<BluetoothAdapter.LeScanCallback> leScans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks();
    }

    private androidx.fragment.app.Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private androidx.fragment.app.Fragment fragmentIn(String parent, String tag) {
        return fragment(parent).getChildFragmentManager().findFragmentByTag(tag);
    }

    /** Taps the row of a visible list of the SETTING tab whose text is the given one (scrolled to, as a person would). */
    private void clickRow(String text) {
        ListView list = listWith(activity.findViewById(R.id.tab_setting_container), text);
        assertNotNull("no row " + text, list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are built from the adapter, not taken from the list's children, so a row
            // outside the visible part is found too.
            View row = adapter.getView(i, null, list);
            if (withText(row, text) != null) {
                list.performItemClick(row, i, adapter.getItemId(i));
                Phone.run(1);
                return;
            }
        }
    }

    /**
     * Searches depth first over visible views only. The first list with a matching row wins, so a
     * hidden tab's list is never picked.
     */
    private static ListView listWith(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // A list with no adapter is skipped, but its children are still searched.
        if (root instanceof ListView && ((ListView) root).getAdapter() != null) {
            ListAdapter adapter = ((ListView) root).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                if (withText(adapter.getView(i, null, (ListView) root), text) != null) {
                    return (ListView) root;
                }
            }
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ListView found = listWith(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
