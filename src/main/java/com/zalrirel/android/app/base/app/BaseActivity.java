/*
 * Writes a debug log line under the subclass's tag in each overridden lifecycle callback, then
 * hands the call on to AppCompatActivity. It also lets one registered listener see key-down events
 * before the default handling does.
 */
package com.zalrirel.android.app.base.app;

import android.os.Bundle;
import android.view.KeyEvent;

import com.zalrirel.android.util.AppLog;

public abstract class BaseActivity extends androidx.appcompat.app.AppCompatActivity {
    /**
     * Gets each key-down event first; returning true consumes it, so AppCompatActivity never sees
     * that event.
     */
    public interface KeyEventListener {
        boolean handleKeyEvent(int keyCode, KeyEvent event);
    }

    /**
     * Single slot: each call to setKeyEventListener replaces the previous listener, and passing
     * null switches the hook off.
     */
    private KeyEventListener keyEventListener;

    protected void setKeyEventListener(KeyEventListener listener) {
        keyEventListener = listener;
    }

    /**
     * Tag for every lifecycle log line; it is first called before super.onCreate, so it must not
     * depend on state the subclass sets up in onCreate.
     */
    protected abstract String getActivityLogTag();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLog.logDebug(getActivityLogTag(), "onCreate(" + savedInstanceState + ")");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        AppLog.logDebug(getActivityLogTag(), "onDestroy()");
        super.onDestroy();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With no listener, or a listener that returns false, the event falls through to the
        // default handling in AppCompatActivity.
        if (keyEventListener != null) {
            if (keyEventListener.handleKeyEvent(keyCode, event)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        AppLog.logDebug(getActivityLogTag(), "onPause()");
        super.onPause();
    }

    @Override
    protected void onRestart() {
        AppLog.logDebug(getActivityLogTag(), "onRestart()");
        super.onRestart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        AppLog.logDebug(getActivityLogTag(), "onRestoreInstanceState(" + savedInstanceState + ")");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        AppLog.logDebug(getActivityLogTag(), "onResume()");
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        AppLog.logDebug(getActivityLogTag(), "onSaveInstanceState(" + outState + ")");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        AppLog.logDebug(getActivityLogTag(), "onStart()");
        super.onStart();
    }

    @Override
    protected void onStop() {
        AppLog.logDebug(getActivityLogTag(), "onStop()");
        super.onStop();
    }
}
