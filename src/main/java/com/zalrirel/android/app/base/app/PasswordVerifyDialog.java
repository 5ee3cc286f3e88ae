/*
 * Dialog that asks for an existing password and passes it on without checking it. Unlike the
 * create dialog, it uses the builder's button listeners, so the dialog closes on either button.
 * The typed password goes to the listener when one is set, otherwise to the target fragment's
 * onActivityResult under "key.password" with RESULT_OK. Cancel reports RESULT_CANCELED with no
 * data.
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
import android.widget.EditText;

import androidx.fragment.app.Fragment;

public class PasswordVerifyDialog extends BaseDialogFragment {
    public interface PasswordVerifyCallback {
        void onConfirm(String password);

        void onCancel();
    }

    /**
     * A plain field, lost when the fragment is recreated, and then results go to the target
     * fragment.
     */
    private PasswordVerifyCallback listener;

    public PasswordVerifyDialog() {
        // Blocks back press and outside touches, so the user must pick OK or Cancel.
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

    private String getPassword() {
        return readText(R.id.password);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_password_verify, null);

        builder.setTitle(getArguments().getString("key.title"))
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dismiss();
                        if (listener != null) {
                            // Nothing is validated here, so an empty field gives an empty
                            // password.
                            listener.onConfirm(getPassword());
                        } else {
                            Fragment targetedFragment = getTargetFragment();
                            if (targetedFragment != null) {
                                Intent intent = new Intent();
                                intent.putExtra("key.password", getPassword());
                                targetedFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dismiss();
                        if (listener != null) {
                            listener.onCancel();
                        } else {
                            Fragment targetedFragment = getTargetFragment();
                            if (targetedFragment != null) {
                                // The cancel result carries no intent, so the target gets null
                                // data.
                                targetedFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
                            }
                        }
                    }
                });
        return builder.create();
    }

    public void setListener(PasswordVerifyCallback listener) {
        this.listener = listener;
    }

    @Override
    protected String getDialogTag() {
        return "DialogPasswordVerify";
    }

    @Override
    public void onResume() {
        super.onResume();
        // A preset error id from the arguments is shown on the password field and then removed, so
        // it appears only once.
        int error = getArguments().getInt("key.error", -1);
        if (error != -1) {
            EditText editText = (EditText)getDialog().findViewById(R.id.password);
            showError(editText, error);
            getArguments().remove("key.error");
        }
    }
}
