/*
 * ListFragment base that logs each overridden lifecycle step under getLogTag and then defers to
 * ListFragment. Unlike BaseFragment, onCreateView keeps ListFragment's default view. onAttach also
 * prefixes its log line with the fragment's own toString, so separate instances can be told apart.
 */
package com.zalrirel.android.app.base.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrirel.android.util.AppLog;

public abstract class LoggingFragment extends androidx.fragment.app.ListFragment {
    /**
     * Tag for every log line; it is first called in onAttach, before the subclass's onCreate has
     * run, so it should return a fixed value.
     */
    protected abstract String getLogTag();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        AppLog.logDebug(getLogTag(), "onActivityCreated(" + savedInstanceState + ")");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        AppLog.logDebug(getLogTag(), this + ".onAttach(" + activity + ")");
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
        // Returns ListFragment's built-in list layout, so subclasses get a list view without
        // overriding this.
        return super.onCreateView(inflater, container, savedInstanceState);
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
        // Logs only the call and not the bundle contents, unlike BaseFragment and
        // BaseDialogFragment, which print outState under getTag.
        AppLog.logDebug(getLogTag(), "onSaveInstanceState()");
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
