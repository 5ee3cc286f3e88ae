package com.zalrirel.android.app.heater.appbase2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zalrirel.android.stubs.FakeHeater;
import com.zalrirel.android.stubs.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Base of the tests that use the app as a person does: through ActivityMain, on a phone. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public abstract class AppTest {

    protected ActivityMain activity;

    @Before
    public void switchOnPhone() throws Exception {
        // Heaters are cleared both before and after each test so none carry over into the next
        // one.
        FakeHeater.clear();
        Phone.switchOn();
    }

    @After
    public void switchOffPhone() {
        Phone.switchOff();
        FakeHeater.clear();
    }

    /** Starts the app with the wizard already done and lets the welcome screen pass. */
    protected ActivityMain startApp() throws Exception {
        // The guide is marked done before launch so the wizard is skipped.
        GuidePreferences.markGuideDone(RuntimeEnvironment.getApplication());
        activity = (ActivityMain) Phone.launch().get();
        Phone.run(4);
        return activity;
    }

    /** Starts the app again as after a reboot of the phone: a new service and activity, the same app data. */
    protected ActivityMain restartApp() throws Exception {
        // Only the activity and the Phone are renewed. The app's stored data stays.
        activity.finish();
        Phone.switchOn();
        return startApp();
    }

    /** Shows the tab (LIST, POWER, TIMER, COLOUR or SETTING). */
    protected void tab(String name) {
        TabHost tabs = activity.findViewById(android.R.id.tabhost);
        tabs.setCurrentTabByTag(name);
        Phone.run(1);
    }

    /** The visible view under root whose text is the given one, or null. */
    protected static View withText(View root, String text) {
        // A view that is not VISIBLE hides its whole subtree, so text on a hidden screen never
        // matches.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The match is on the exact whole text and is case-sensitive.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected View screen() {
        return activity.getWindow().getDecorView();
    }

    /** The dialog of the dialog fragment shown under the tag, or null. */
    protected Dialog shownDialog(String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : fragment.getDialog();
    }

    /** The row of the heater's name on the LIST tab. */
    protected View listRow(String name) {
        tab("LIST");
        // The parent of the name view is taken as the row. This fails with an exception if no row
        // has the name.
        return (View) withText(activity.findViewById(R.id.device_list), name).getParent();
    }

    /** The showing dialog of the dialog fragment with the given tag, or null. */
    protected AlertDialog dialog(String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Unlike shownDialog, this also returns null when the fragment's dialog exists but is not
        // showing.
        return fragment == null || fragment.getDialog() == null || !fragment.getDialog().isShowing()
                ? null : (AlertDialog) fragment.getDialog();
    }

    /** On the LIST tab, turns on the heater's connect switch and creates the password it asks for. */
    protected void connectCreatingPassword(String name, String password) {
        listRow(name).findViewById(R.id.connect_switch).performClick();
        Phone.run(5);
        answerPasswordCreate(password, password);
        Phone.run(5);
    }

    /** Types the password and its confirmation into the showing create-password dialog and taps OK. */
    protected void answerPasswordCreate(String password, String confirm) {
        AlertDialog create = dialog("DialogPasswordCreate");
        ((EditText) create.findViewById(R.id.new_password)).setText(password);
        ((EditText) create.findViewById(R.id.new_password_confirm)).setText(confirm);
        create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Types the password into the showing verify-password dialog and taps OK. */
    protected void answerPasswordVerify(String password) {
        AlertDialog verify = dialog("DialogPasswordVerify");
        ((EditText) verify.findViewById(R.id.password)).setText(password);
        verify.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
