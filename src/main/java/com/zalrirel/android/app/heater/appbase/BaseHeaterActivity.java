/*
 * Fragment base that, once the superclass onCreate has run, keeps the presented device cast to
 * HeaterDevice in heater for subclasses.
 */
package com.zalrirel.android.app.heater.appbase;

import android.os.Bundle;

import com.zalrirel.android.app.base.app.DevicePresenterFragment;
import com.zalrirel.android.heater.HeaterDevice;

public abstract class BaseHeaterActivity extends DevicePresenterFragment {

	protected HeaterDevice heater;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		heater = (HeaterDevice) device;
	}

}
