/*
 * Reads the container id from the key.container.id argument in onCreate; arguments must be set, or
 * onCreate throws.
 */
package com.zalrirel.android.app.base.app;

import android.os.Bundle;

public abstract class ContainerFragment extends BaseFragment {
    protected int containerId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        containerId = args.getInt("key.container.id");
    }
}
