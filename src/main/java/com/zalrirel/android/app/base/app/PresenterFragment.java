/*
 * Fragment that takes the presenter from its host BluetoothActivity in onCreate and listens to its
 * device events only while started; any other host activity fails the cast.
 */
package com.zalrirel.android.app.base.app;

import android.os.Bundle;

public abstract class PresenterFragment extends BaseFragment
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
