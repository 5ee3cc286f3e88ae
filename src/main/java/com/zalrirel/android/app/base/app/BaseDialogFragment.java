/*
 * Logs each overridden lifecycle step under getDialogTag, then defers to DialogFragment. It also
 * adds two behaviours subclasses rely on. hideKeyboard closes the soft keyboard for whichever view
 * has focus inside the dialog window. onCreateView returns no view unless it is overridden, so by
 * default the dialog built in onCreateDialog has no content of its own.
 */
package com.zalrirel.android.app.base.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.zalrirel.android.util.AppLog;

public abstract class BaseDialogFragment extends androidx.fragment.app.DialogFragment {

    /**
     * Tag for this dialog's log lines; it is first used in onAttach, before the subclass's own
     * onCreate body runs, so it should not depend on fields set there.
     */
    protected abstract String getDialogTag();

    protected void hideKeyboard() {
        AppLog.logDebug(getDialogTag(), "hideKeyboard()");
        Dialog d = getDialog();
        // Before onCreateDialog, or after teardown, there is no dialog; with no focused view there
        // is no window token. Either way there is nothing to hide, so the call does nothing.
        if (d == null) {
            return;
        }
        View focus = d.getCurrentFocus();
        if (focus == null) {
            return;
        }
        // getActivity is assumed non-null, which holds while the fragment is attached; the token
        // comes from the focused view, so the dialog's own window is used rather than the
        // activity's.
        InputMethodManager imm = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves on screen a keyboard that was shown with SHOW_FORCED.
        imm.hideSoftInputFromWindow(focus.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AppLog.logDebug(getDialogTag(), "onCreateDialog(" + savedInstanceState + ")");
        // Returns DialogFragment's default Dialog, which onCreateView below fills with no content
        // view.
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        AppLog.logDebug(getDialogTag(), "onActivityCreated(" + savedInstanceState + ")");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        AppLog.logDebug(getDialogTag(), "onAttach(" + activity + ")");
        super.onAttach(activity);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        AppLog.logDebug(getDialogTag(), "onCancel(" + dialog + ")");
        super.onCancel(dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.logDebug(getDialogTag(), "onCreate(" + savedInstanceState + ")");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        AppLog.logDebug(getDialogTag(), "onCreateView(" + inflater + ", " + container + ", " +
                savedInstanceState + ")");
        // Returning null gives the dialog no content view; a subclass that wants a layout must
        // override this and inflate it itself.
        return null;
    }

    @Override
    public void onDestroy() {
        AppLog.logDebug(getDialogTag(), "onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        AppLog.logDebug(getDialogTag(), "onDestroyView()");
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        AppLog.logDebug(getDialogTag(), "onDetach()");
        super.onDetach();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        AppLog.logDebug(getDialogTag(), "onDismiss(" + dialog + ")");
        super.onDismiss(dialog);
    }

    @Override
    public void onPause() {
        AppLog.logDebug(getDialogTag(), "onPause()");
        super.onPause();
    }

    @Override
    public void onResume() {
        AppLog.logDebug(getDialogTag(), "onResume()");
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Logs under getTag, the fragment tag, instead of getDialogTag, unlike the other
        // lifecycle steps.
        AppLog.logDebug(getTag(), "onSaveInstanceState(" + outState + ")");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        AppLog.logDebug(getDialogTag(), "onStart()");
        super.onStart();
    }

    @Override
    public void onStop() {
        AppLog.logDebug(getDialogTag(), "onStop()");
        super.onStop();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        AppLog.logDebug(getDialogTag(), "onViewStateRestored(" + savedInstanceState + ")");
        super.onViewStateRestored(savedInstanceState);
    }
}
