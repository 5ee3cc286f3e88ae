/*
 * Lets the user change a heater's password. The form checks that the new password matches its
 * retype and fits the length limits from resources, then asks the device to change it while a
 * blocking progress dialog is shown. Results come back through onDeviceUpdated, which closes the
 * progress dialog and then shows a field error, a toast, an information dialog or a confirmation
 * dialog, depending on the result code. Each of the three dialogs is held in a field that is
 * non-null only while it is shown, so a second copy is never stacked. Leaving through
 * dismissFragment always closes the progress dialog first.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrirel.android.app.base.app.OkCancelDialog;
import com.zalrirel.android.app.base.app.OkCancelDialog.OkCancelListener;
import com.zalrirel.android.app.base.app.OkDialog;
import com.zalrirel.android.app.base.app.OkDialog.OkListener;
import com.zalrirel.android.app.heater.appbase.BaseHeaterActivity;
import com.zalrirel.android.ble.connection.DeviceEngine;
import com.zalrirel.android.device.core.password.PasswordPreferences;
import com.zalrirel.android.util.AndroidUtils;

public class ChangePasswordFragment extends BaseHeaterActivity implements
        View.OnClickListener {

    /**
     * Each dialog field is non-null exactly while its dialog is up: the show methods check it and
     * the dismiss methods reset it.
     */
    private ProgressDialog progressDialog;
    private OkDialog okDialog;
    private OkCancelDialog confirmDialog;

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.back) {
            hideKeyboard();
            dismissFragment();

        } else if (viewId == R.id.action) {
            // The checks run in this order: mismatch, too short, too long, and only the first
            // failure is shown. Lengths count String characters. The limits are re-read on every
            // click, so they always match the hint built in onCreateView.
            int passwordMinLength = getActivity().getResources()
                    .getInteger(R.integer.password_min_length);
            int passwordMaxLength = getActivity().getResources()
                    .getInteger(R.integer.password_max_length);

            EditText currentView =
                    (EditText) getActivity().findViewById(R.id.old_password);
            EditText passwordView =
                    (EditText) getActivity().findViewById(R.id.new_password);
            EditText retypedView =
                    (EditText) getActivity().findViewById(R.id.retype_new_password);

            // check
            if (!passwordView.getText().toString()
                    .equals(retypedView.getText().toString())) {
                showFieldError(passwordView,
                        getActivity().getText(R.string.password_mismatch));

            } else if (passwordView.getText().toString().length() < passwordMinLength) {
                showFieldError(passwordView,
                        getActivity().getText(R.string.password_too_short));

            } else if (passwordView.getText().toString().length() > passwordMaxLength) {
                showFieldError(passwordView,
                        getActivity().getText(R.string.password_too_long));

            } else {
                // Only a form that passes every check reaches the device. The current password is
                // sent as typed and is not checked locally.
                hideKeyboard();
                showProgressDialog();
                // The progress dialog stays up until one of the result events in onDeviceUpdated
                // dismisses it.
                heater.changePassword(currentView.getText().toString(),
                        passwordView.getText().toString());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_change_password, container,
                false);

        root.findViewById(R.id.back).setOnClickListener(this);
        ((TextView) root.findViewById(R.id.title)).setText(R.string.password);

        TextView actionView = (TextView) root.findViewById(R.id.action);
        actionView.setText(R.string.save);
        actionView.setOnClickListener(this);

        // The same resource limits fill the placeholders of the new-password label, so the hint
        // shows the allowed range.
        int passwordMinLength = getActivity().getResources()
                .getInteger(R.integer.password_min_length);
        int passwordMaxLength = getActivity().getResources()
                .getInteger(R.integer.password_max_length);

        TextView label = (TextView) root.findViewById(R.id.new_password_label);
        label.setText(getActivity().getResources()
                .getString(R.string.password_new_hint, passwordMinLength,
                        passwordMaxLength));

        EditText currentView =
                (EditText) root.findViewById(R.id.old_password);
        currentView.addTextChangedListener(new EditTextWatcher(currentView));

        EditText passwordView =
                (EditText) root.findViewById(R.id.new_password);
        passwordView.addTextChangedListener(new EditTextWatcher(passwordView));

        EditText retypedView =
                (EditText) root.findViewById(R.id.retype_new_password);
        retypedView.addTextChangedListener(new EditTextWatcher(passwordView));

        return root;
    }

    /**
     * Shows an information dialog titled with the device name. While one is already shown, further
     * calls do nothing, even if they pass a different message.
     */
    private void showOkDialog(int messageRes) {
        if (okDialog == null) {
            okDialog = new OkDialog();

            Bundle args = new Bundle();
            args.putString("key.title", device.getDeviceName());
            args.putString("key.content", getString(messageRes));
            okDialog.setArguments(args);

            okDialog.setOkListener(new OkListener() {
                @Override
                public void onOk() {
                    dismissOkDialog();
                }
            });

            okDialog.show(getActivity().getSupportFragmentManager(), "DialogOk");
        }
    }

    /**
     * Focusing the field first lets its error popup appear right away on the field the user is
     * taken to.
     */
    private void showFieldError(EditText view, CharSequence error) {
        view.requestFocus();
        view.setError(error);
    }

    /**
     * Repeated calls while the dialog is up reuse the visible dialog instead of creating another.
     */
    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminate(true);
            // The progress dialog cannot be cancelled; only a device result or leaving the screen closes it.
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getActivity().getText(R.string.updating));
            progressDialog.show();
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void dismissOkDialog() {
        if (okDialog != null) {
            okDialog.dismiss();
            okDialog = null;
        }
    }

    /**
     * Asks whether to lower the security level. OK only stores that preference through
     * PasswordPreferences and closes; it does not resend the password change.
     */
    private void showConfirmDialog() {
        if (confirmDialog == null) {
            confirmDialog = new OkCancelDialog();

            Bundle args = new Bundle();
            args.putCharSequence("key.title", device.getDeviceName());
            args.putCharSequence("key.content",
                    getString(com.zalrirel.android.app.base.app.R.string.device_compatibility_issue_reduce_security_level));
            confirmDialog.setArguments(args);

            confirmDialog.setOkCancelListener(new OkCancelListener() {
                @Override
                public void onOk() {
                    PasswordPreferences.setReduceSecurityLevel(getContext(), true);
                    dismissConfirmDialog();
                }

                @Override
                public void onCancel() {
                    dismissConfirmDialog();
                }
            });

            confirmDialog.show(getActivity().getSupportFragmentManager(), "DialogOkCancel");
        }
    }

    private void dismissConfirmDialog() {
        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
    }

    @Override
    public void onDeviceAdded(DeviceEngine device) {

    }

    @Override
    public void onDeviceUpdated(DeviceEngine device, int what, Object arg1) {
        // Events for any device other than the one being edited are ignored.
        if (this.heater != device) {
            return;
        }

        switch (what) {
            case 10000:
                // Only state 5 closes the screen; other state changes leave the form as it is.
                if (this.heater.getState() == 5) {
                    dismissFragment();
                }
                break;
            case 10001:
                // For event 10001, arg1 must be an Integer result code. Codes not listed here
                // leave the progress dialog showing.
                switch ((Integer) arg1) {
                    // Codes 20107 and 20108 put the wrong-password error on the current-password
                    // and new-password fields respectively, so the user can correct the field and
                    // resubmit.
                    case 20107:
                        dismissProgressDialog();
                        showFieldError((EditText) getView().findViewById(R.id.old_password),
                                getString(R.string.password_wrong));
                        break;
                    case 20108:
                        dismissProgressDialog();
                        showFieldError((EditText) getView().findViewById(R.id.new_password),
                                getString(R.string.password_wrong));
                        break;
                    // 20113 offers the reduce-security choice, and 20112 reports a compatibility
                    // problem in an information dialog.
                    case 20113:
                        dismissProgressDialog();
                        showConfirmDialog();
                        break;
                    case 20112:
                        dismissProgressDialog();
                        showOkDialog(R.string.device_compatibility_issue_when_change_password);
                        break;
                    // 20105 and 20106 both end the attempt with a long toast, using the general
                    // and the partial error text respectively.
                    case 20105:
                        dismissProgressDialog();
                        AndroidUtils.showToast(getContext(), R.string.password_change_error,
                                Toast.LENGTH_LONG);
                        break;
                    case 20106:
                        dismissProgressDialog();
                        AndroidUtils.showToast(getContext(), R.string.password_change_error_partial,
                                Toast.LENGTH_LONG);
                        break;
                }
                break;
            // On success a toast is shown and the screen stays open.
            case 10102:
                dismissProgressDialog();
                AndroidUtils.showToast(getContext(), R.string.password_change_success);
                break;
        }
    }

    /**
     * Connecting closes any progress dialog that is still shown.
     */
    @Override
    protected void onDeviceConnected() {
        dismissProgressDialog();
    }

    /**
     * Closing the progress dialog here covers every exit that goes through dismissFragment: the
     * back button, state 5 and device deletion.
     */
    @Override
    protected void dismissFragment() {
        dismissProgressDialog();
        super.dismissFragment();
    }

    @Override
    public void onDeviceDeleted(DeviceEngine device) {
        if (device == this.device) {
            dismissFragment();
        }
    }

    @Override
    protected String getLogTag() {
        return "FragmentChangePassword";
    }
}
