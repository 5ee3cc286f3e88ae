/*
 * Dialog for choosing a new password. It is typed twice and checked against minimum and maximum
 * lengths from integer resources before it is accepted. The OK button's handler is replaced once
 * the dialog is shown, so a failed check leaves the dialog open with an error on the first field.
 * A result goes to the listener if one is set, otherwise to the target fragment's onActivityResult
 * with the password under "key.password". A caller can also preset an error resource under
 * "key.error" in the arguments, and it is shown once on resume.
 */
package com.zalrirel.android.app.base.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

public class PasswordCreateDialog extends BaseDialogFragment {
    /**
     * Callers that hold the dialog directly get the outcome here instead of through
     * onActivityResult.
     */
    public interface PasswordCreateCallback {
        void onConfirm(String password);

        void onCancel();
    }

    /**
     * A plain field that is not restored when the fragment is recreated. In that case it is null
     * and results go to the target fragment.
     */
    private PasswordCreateCallback listener;

    public PasswordCreateDialog() {
        // Back press and outside touches do not close the dialog, so the user leaves only through
        // OK or Cancel.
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

    private boolean validatePassword() {
        String password = getNewPassword();
        String confirm = getConfirmPassword();
        EditText newPassword = (EditText)getDialog().findViewById(R.id.new_password);

        int error = 0;
        // Checks run in order: mismatch, then too short, then too long. If the minimum were 6,
        // "abc" typed twice would fail as too short, while "abc" against "abd" reports the
        // mismatch.
        if (!password.equals(confirm)) {
            error = R.string.password_mismatch;
        } else if (password.length() < getActivity().getResources().getInteger(R.integer.password_min_length)) {
            error = R.string.password_too_short;
        } else if (password.length() > getActivity().getResources().getInteger(R.integer.password_max_length)) {
            error = R.string.password_too_long;
        } else {
            return true;
        }

        // Whichever check failed, the error is shown on the first password field.
        showError(newPassword, error);
        return false;
    }

    private String getNewPassword() {
        return readText(R.id.new_password);
    }

    private String getConfirmPassword() {
        return readText(R.id.new_password_confirm);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_password_create, null);
        EditText newPassword = (EditText)view.findViewById(R.id.new_password);
        // The hint formats the same minimum and maximum that the validation uses.
        newPassword.setHint(getString(R.string.password_new_hint, getResources().getInteger(R.integer.password_min_length), getResources().getInteger(R.integer.password_max_length)));

        // Null button listeners here only create the buttons, and the real handlers are attached
        // in onShow.
        builder.setTitle(getArguments().getString("key.title"))
                .setView(view)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null);
        final AlertDialog dialog = builder.create();
        // getButton returns the buttons only once the dialog is shown. A listener set on the
        // button itself replaces the built-in one, which would dismiss on every click.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A failed check marks the field with an error and keeps the dialog open.
                        if (validatePassword()) {
                            dismiss();
                            if (listener != null) {
                                listener.onConfirm(getNewPassword());
                            } else {
                                Fragment targetedFragment = getTargetFragment();
                                if (targetedFragment != null) {
                                    Intent intent = new Intent();
                                    intent.putExtra("key.password", getNewPassword());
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

    public void setListener(PasswordCreateCallback listener) {
        this.listener = listener;
    }

    @Override
    protected String getDialogTag() {
        return "DialogPasswordCreate";
    }

    @Override
    public void onResume() {
        super.onResume();
        // -1 means no preset error. The key is removed after it is shown, so a later resume does
        // not repeat it.
        int error = getArguments().getInt("key.error", -1);
        if (error != -1) {
            EditText editText = (EditText)getDialog().findViewById(R.id.new_password);
            showError(editText, error);
            getArguments().remove("key.error");
        }
    }
}
