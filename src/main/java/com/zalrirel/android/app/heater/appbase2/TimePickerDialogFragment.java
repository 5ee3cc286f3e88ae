/*
 * Shows a time picker that starts at the current time and reports the result to its target
 * fragment through onActivityResult with the target request code.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TimePicker;

import com.zalrirel.android.app.base.app.BaseDialogFragment;

import java.util.Calendar;

public class TimePickerDialogFragment extends BaseDialogFragment implements
        TimePickerDialog.OnTimeSetListener {

    /**
     * Set once a time is chosen, so that a dismissal after it does not also report a cancel.
     */
    private boolean timeSet;

    /**
     * The dialog is made non-cancelable when the fragment is constructed.
     */
    public TimePickerDialogFragment() {
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        // The last argument selects the 24-hour view.
        return new TimePickerDialog(getActivity(), this, hour, minute, true);
    }

    @Override
    protected String getDialogTag() {
        return "DialogTimePicker";
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // With no time chosen, result code 0 (Activity.RESULT_CANCELED) is sent with no data. A
        // target fragment must have been set.
        if (!timeSet) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), 0, null);
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        timeSet = true;
        Intent data = new Intent();
        // The hour is 0..23 and the minute 0..59, passed under these two keys.
        data.putExtra("key.hour_of_day", hourOfDay);
        data.putExtra("key.minute", minute);
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
    }
}
