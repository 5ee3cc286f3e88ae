/*
 * Dialog fragment that takes the presenter from its host BluetoothActivity in onCreate and is
 * registered as its device listener only while started, between onStart and onStop.
 */
package com.zalrirel.android.app.base.app;

import android.os.Bundle;

public abstract class PresenterDialogFragment extends BaseDialogFragment
        implements DeviceManager.DeviceListener {

    protected DeviceManager presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BluetoothActivity activity = (BluetoothActivity) getActivity();
        presenter = activity.getPresenter();
    }

    @Override
    public void onStart() {
        super.onStart();
        presenter.addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        presenter.removeListener(this);
    }
}
