/*
 * Shows a fullscreen welcome layout and, after getDelay milliseconds of being started, calls
 * onTimeout on its activity through a Handler message. onStop removes the pending message and
 * leaves fullscreen, so the timeout fires only if the fragment stays started for the whole delay.
 */
package com.zalrirel.android.app.base.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * Full-screen welcome fragment that notifies its activity, a {@link TimeoutListener},
 * once {@link #getDelay()} has passed.
 */
public abstract class SplashFragment extends BaseFragment {

    private Handler handler;

    public interface TimeoutListener {

        void onTimeout();
    }

    protected abstract long getDelay();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity must implement TimeoutListener or this cast throws ClassCastException.
        handler = new WelcomeHandler((TimeoutListener) getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_welcome, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The delay restarts on each start: stopped after 1 s of a 3 s delay, a restarted fragment
        // waits the full 3 s again.
        handler.sendEmptyMessageDelayed(0, getDelay());
        setFullscreen();
    }

    @Override
    public void onStop() {
        super.onStop();
        exitFullscreen();
        // Drops the pending timeout so no callback follows the stop.
        handler.removeMessages(0);
    }

    private void setFullscreen() {
        // FORCE_NOT_FULLSCREEN, added by exitFullscreen, would override FULLSCREEN.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getActivity().getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void exitFullscreen() {
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    /**
     * Static, so it holds only the listener and no reference to the fragment.
     */
    private static class WelcomeHandler extends Handler {

        private TimeoutListener listener;

        WelcomeHandler(TimeoutListener listener) {
            this.listener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            // Only message 0 triggers the timeout.
            if (msg.what == 0) {
                listener.onTimeout();
            }
        }
    }
}
