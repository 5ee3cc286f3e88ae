/*
 * Logs each overridden lifecycle step under getLogTag and adds two helpers for subclasses.
 * hideKeyboard closes the soft keyboard for the view focused in the host activity. forceShowIcon
 * uses reflection to make a PopupMenu draw its item icons. onCreateView returns null, so a
 * fragment that shows anything must override it.
 */
package com.zalrirel.android.app.base.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupMenu;

import com.zalrirel.android.util.AppLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public abstract class BaseFragment extends androidx.fragment.app.Fragment {

    /**
     * Tag for lifecycle and helper log lines; it is logged before each super call, including in
     * onAttach, so it must not rely on state set up later.
     */
    protected abstract String getLogTag();

    protected void hideKeyboard() {
        AppLog.logDebug(getLogTag(), "hideKeyboard()");
        Activity activity = getActivity();
        // A detached fragment has no activity, and with no focused view there is no window token,
        // so both cases return without doing anything.
        if (activity == null) {
            return;
        }
        View focus = activity.getCurrentFocus();
        if (focus == null) {
            return;
        }
        // Hides the keyboard through the focused view's window token; HIDE_NOT_ALWAYS keeps a
        // keyboard that was shown with SHOW_FORCED.
        InputMethodManager imm = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(focus.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    protected void forceShowIcon(PopupMenu popupMenu) {
        AppLog.logDebug(getLogTag(), "forceShowIcon(" + popupMenu + ")");
        try {
            // Reads PopupMenu's private mPopup field; getDeclaredField searches only the exact
            // runtime class, so the field must be declared there and not inherited.
            Field mPopup = popupMenu.getClass().getDeclaredField("mPopup");
            mPopup.setAccessible(true);
            Object menuPopupHelper = mPopup.get(popupMenu);
            // The helper's runtime class is looked up by name, then searched with getMethod, which
            // finds only public methods, for setForceShowIcon(boolean).
            Class<?> classPopupHelper = Class.forName(menuPopupHelper
                    .getClass().getName());
            Method setForceIcons = classPopupHelper.getMethod(
                    "setForceShowIcon", boolean.class);
            setForceIcons.invoke(menuPopupHelper, true);
        } catch (Exception e) {
            AppLog.logWarn(getTag(), e.getMessage(), e);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        AppLog.logDebug(getLogTag(), "onActivityCreated(" + savedInstanceState + ")");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        AppLog.logDebug(getLogTag(), "onAttach(" + activity + ")");
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.logDebug(getLogTag(), "onCreate(" + savedInstanceState + ")");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        AppLog.logDebug(getLogTag(), "onCreateView(" + inflater + ", " + container + ", " +
                savedInstanceState + ")");
        // Null means this fragment has no view of its own; subclasses with a layout override this
        // and inflate it.
        return null;
    }

    @Override
    public void onDestroy() {
        AppLog.logDebug(getLogTag(), "onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        AppLog.logDebug(getLogTag(), "onDestroyView()");
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        AppLog.logDebug(getLogTag(), "onDetach()");
        super.onDetach();
    }

    @Override
    public void onPause() {
        AppLog.logDebug(getLogTag(), "onPause()");
        super.onPause();
    }

    @Override
    public void onResume() {
        AppLog.logDebug(getLogTag(), "onResume()");
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Logs under getTag, the fragment tag, rather than getLogTag as the other steps do; getTag
        // is null when the fragment was added without a tag.
        AppLog.logDebug(getTag(), "onSaveInstanceState(" + outState + ")");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        AppLog.logDebug(getLogTag(), "onStart()");
        super.onStart();
    }

    @Override
    public void onStop() {
        AppLog.logDebug(getLogTag(), "onStop()");
        super.onStop();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        AppLog.logDebug(getLogTag(), "onViewStateRestored(" + savedInstanceState + ")");
        super.onViewStateRestored(savedInstanceState);
    }
}
