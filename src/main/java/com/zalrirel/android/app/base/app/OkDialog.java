/*
 * Non-cancelable one-button AlertDialog filled from key.title and key.content. Pressing OK calls
 * the OkListener when set; otherwise it sends RESULT_OK to the target fragment's onActivityResult,
 * or does nothing without a target.
 */
package com.zalrirel.android.app.base.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * This class implements a prompt dialog with one button.
 *
 * This dialog accept below arguments as inputs:
 * "key.title" - Dialog title.
 * "key.content" - Dialog message.
 */
public class OkDialog extends BaseDialogFragment {

    /**
     * A plain field, so it is not kept when the dialog instance is recreated.
     */
    private OkListener listener;

    public interface OkListener {

        void onOk();
    }

    public OkDialog() {
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getArguments().getString("key.title"))
                .setMessage(getArguments().getString("key.content"))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            listener.onOk();
                        } else {
                            Fragment target = getTargetFragment();
                            if (target != null) {
                                target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                            }
                        }
                    }
                });

        return builder.create();
    }

    /**
     * A listener set here takes priority over the target fragment.
     */
    public void setOkListener(OkListener listener) {
        this.listener = listener;
    }

    @Override
    protected String getDialogTag() {
        return "DialogOk";
    }
}
