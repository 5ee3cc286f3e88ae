/*
 * Non-cancelable two-button AlertDialog built from its arguments. Each button goes to the
 * OkCancelListener when one is set; otherwise it reports RESULT_OK or RESULT_CANCELED with the
 * target request code to the target fragment's onActivityResult, and does nothing if there is no
 * target either.
 */
package com.zalrirel.android.app.base.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * This class implements a prompt dialog with two buttons.
 *
 * This dialog accept below arguments as inputs:
 * "key.title" - Dialog title.
 * "key.content" - Dialog message.
 * "key.positive_button.text" - Optional positive button text.
 * "key.negative_button.text" - Optional negative button text.
 */
public class OkCancelDialog extends BaseDialogFragment {

    public interface OkCancelListener {

        void onOk();

        void onCancel();
    }

    /**
     * A plain field, so a recreated dialog instance has no listener and falls back to the target
     * fragment.
     */
    private OkCancelListener listener;

    public OkCancelDialog() {
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A missing button text key gives null, which falls back to the ok or cancel string.
        String positiveButtonText =
                getArguments().getString("key.positive_button.text");
        String negativeButtonText =
                getArguments().getString("key.negative_button.text");
        builder.setTitle(getArguments().getString("key.title"))
                .setMessage(getArguments().getString("key.content"))
                .setPositiveButton(positiveButtonText == null ?
                        getString(R.string.ok) : positiveButtonText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            listener.onOk();
                        } else {
                            Fragment target = getTargetFragment();
                            if (target != null) {
                                // No intent data is sent, only the result code.
                                target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                            }
                        }
                    }
                })
                .setNegativeButton(negativeButtonText == null ?
                        getString(R.string.cancel) : negativeButtonText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            listener.onCancel();
                        } else {
                            Fragment target = getTargetFragment();
                            if (target != null) {
                                target.onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
                            }
                        }
                    }
                });

        return builder.create();
    }

    /**
     * A listener set here takes priority over the target fragment for both buttons.
     */
    public void setOkCancelListener(OkCancelListener listener) {
        this.listener = listener;
    }

    @Override
    protected String getDialogTag() {
        return "DialogOkCancel";
    }
}
