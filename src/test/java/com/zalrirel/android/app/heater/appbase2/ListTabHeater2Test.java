package com.zalrirel.android.app.heater.appbase2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import androidx.fragment.app.DialogFragment;

import com.zalrirel.android.stubs.FakeHeater;
import com.zalrirel.android.stubs.FakeHeater2;
import com.zalrirel.android.stubs.Phone;

import org.junit.Test;

/** The LIST tab with heaters of service 8d10 (Heater2Device). */
public class ListTabHeater2Test extends AppTest {

    @Test
    public void connectCreatesPasswordAndLoadsTheHeater() throws Exception {
        FakeHeater2 heater = FakeHeater.putInRange(new FakeHeater2("00:11:22:33:44:55", "W315 Hall"));
        heater.channels[1] = 40;
        startApp();
        tab("LIST");
        assertNotNull(withText(screen(), "W315 Hall"));
        Switch connect = screen().findViewById(R.id.connect_switch);
        connect.performClick();
        Phone.run(5);
        Dialog dialog = dialog("DialogPasswordCreate");
        ((EditText) dialog.findViewById(R.id.new_password)).setText("1234");
        ((EditText) dialog.findViewById(R.id.new_password_confirm)).setText("1234");
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.run(5);
        System.out.println(Phone.texts(screen()));
        assertEquals("1234", heater.superPassword);
        assertEquals("1234", heater.adminPassword);
        assertTrue(((Switch) screen().findViewById(R.id.connect_switch)).isChecked());
    }

    private Dialog dialog(String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        return fragment.getDialog();
    }
}
