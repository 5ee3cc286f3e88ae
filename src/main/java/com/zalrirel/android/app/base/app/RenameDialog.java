/*
 * Dialog for editing a name, with length limits from the arguments "key.name.length.min" and
 * "key.name.length.max" rather than from resources. The field starts with "key.name", and a length
 * filter caps typing at the maximum in characters. Validation measures the name in bytes, so a
 * name can pass the filter and still be rejected. Like the password create dialog, it installs its
 * own OK handler after showing. On success the result carries the new name and returns the
 * "key.index" it was given unchanged.
 */
package com.zalrirel.android.app.base.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class RenameDialog extends BaseDialogFragment {
    public interface RenameCallback {
        void onConfirm(String name);

        void onCancel();
    }

    /**
     * A plain field, null after the fragment is recreated, and then results go to the target
     * fragment.
     */
    private RenameCallback listener;

    public RenameDialog() {
        // Not cancelable, so the user leaves only through OK or Cancel.
        setCancelable(false);
    }

    private String readText(int id) {
        View edit = getDialog().findViewById(id);
        return ((EditText)edit).getText().toString();
    }

    private void showError(EditText editText, int error) {
        editText.requestFocus();
        editText.setError(getActivity().getText(error));
    }

    private String getName() {
        return readText(R.id.name);
    }

    private boolean validateName() {
        String name = getName();
        EditText nameEdit = (EditText)getDialog().findViewById(R.id.name);

        int error = 0;
        // getBytes() uses the platform default charset, UTF-8 on Android, so letters outside ASCII
        // count as several bytes. With a maximum of 10, a four-letter name whose letters take 3
        // bytes each is 12 bytes and fails as too long. The too-short check runs first.
        if (name.getBytes().length < getArguments().getInt("key.name.length.min")) {
            error = R.string.name_too_short;
        } else if (name.getBytes().length > getArguments().getInt("key.name.length.max")) {
            error = R.string.name_too_long;
        } else {
            return true;
        }

        // The error is marked on the name field and the dialog stays open.
        showError(nameEdit, error);
        return false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_rename, null);

        TextView titleView = (TextView)view.findViewById(R.id.title);
        // The layout's own title view shows "key.title", while the dialog title below uses
        // "key.device.name".
        titleView.setText(getArguments().getString("key.title"));

        EditText name = (EditText)view.findViewById(R.id.name);
        name.setHint(getString(R.string.name_change_hint, getArguments().getInt("key.name.length.min"), getArguments().getInt("key.name.length.max")));
        name.setText(getArguments().getString("key.name"));
        // LengthFilter counts characters, not bytes, so multi-byte names that fit it are left to
        // the byte check in validateName.
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getArguments().getInt("key.name.length.max"))});

        builder.setTitle(getArguments().getString("key.device.name"))
                .setView(view)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null);
        final AlertDialog dialog = builder.create();
        // The buttons exist only once the dialog is shown. Replacing the OK button's listener here
        // keeps AlertDialog from dismissing before validation runs.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Like the password create dialog, it is dismissed only after validation
                        // succeeds, so the user can correct the name in place.
                        if (validateName()) {
                            dismiss();
                            if (listener != null) {
                                listener.onConfirm(getName());
                            } else {
                                Fragment targetedFragment = getTargetFragment();
                                if (targetedFragment != null) {
                                    Intent intent = new Intent();
                                    // The index is passed through from the arguments, and getInt
                                    // gives 0 when none was set.
                                    intent.putExtra("key.index", getArguments().getInt("key.index"));
                                    intent.putExtra("key.name", getName());
                                    targetedFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                                }
                            }
                        }
                    }
                });
                Button cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                        if (listener != null) {
                            listener.onCancel();
                        } else {
                            Fragment targetedFragment = getTargetFragment();
                            if (targetedFragment != null) {
                                targetedFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
                            }
                        }
                    }
                });
            }
        });
        return dialog;
    }

    @Override
    protected String getDialogTag() {
        return "DialogRename";
    }
}
