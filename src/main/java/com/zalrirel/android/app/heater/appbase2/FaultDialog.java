/*
 * Shows a dialog with no title that describes one fault, its cause and its remedy. Each text comes
 * from a string resource id passed in the arguments, and the close button only dismisses.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zalrirel.android.app.base.app.BaseDialogFragment;

public class FaultDialog extends BaseDialogFragment {

    @Override
    protected String getDialogTag() {
        return "DialogFault";
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.dialog_guide_fault, null);

        ((TextView) view.findViewById(R.id.fault)).setText(getString(R.string.guide_fault)
                + ":" + getString(getArguments().getInt("key.fault")));
        ((TextView) view.findViewById(R.id.cause_detail))
                .setText(getString(getArguments().getInt("key.cause")));
        ((TextView) view.findViewById(R.id.remedy_detail))
                .setText(getString(getArguments().getInt("key.remedy")));

        alertDialog.setView(view).setPositiveButton(R.string.close, null);
        final Dialog dialog = alertDialog.create();
        // Removes the title area so the custom layout fills the dialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}
