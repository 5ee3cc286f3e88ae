/*
 * Manages heater devices through a per-device holder that shows and dismisses a tilt warning
 * dialog and adjusts the firmware update notice. It also resumes and pauses the host's devices
 * together with the activity's start and stop. A warning requested while the holder is not started
 * is remembered in warningPending and shown on the next refresh. The warning is triggered by event
 * 10700 with a Boolean parameter, or when password dialogs are dismissed in state 3 while the
 * heater reports tilt.
 */
package com.zalrirel.android.app.heater.appbase;

import android.os.Bundle;

import com.zalrirel.android.app.base.app.DeviceManagerDefault;
import com.zalrirel.android.app.base.app.OkDialog;
import com.zalrirel.android.app.base.service.FirmwareUpdateHelper;
import com.zalrirel.android.ble.connection.DeviceEngine;
import com.zalrirel.android.app.heater.service.Heater3Device;
import com.zalrirel.android.heater.HeaterDevice;
import com.zalrirel.android.util.AndroidUtils;

public class HeaterTiltController extends DeviceManagerDefault {

	private class TiltWarningHandler extends DeviceHolder {

		private OkDialog tiltWarningDialog;
		/**
		 * Set when a warning is requested before the holder has started, so that refresh can show
		 * it later.
		 */
		private boolean warningPending;

		TiltWarningHandler(final DeviceEngine device) {
			super(device);
		}

		private void showTiltWarning() {
			if (!started)
				warningPending = true;
			else {
				warningPending = false;
				// Each holder has at most one dialog, so repeated requests while it is showing do
				// nothing.
				if (tiltWarningDialog == null) {
					tiltWarningDialog = new OkDialog();
					Bundle args = new Bundle();
					args.putString("key.title", device.getDeviceName());
					args.putString("key.content", activity.getString(R.string.tilt_warning));
					tiltWarningDialog.setArguments(args);
					tiltWarningDialog.setOkListener(new OkDialog.OkListener() {

						@Override
						public void onOk() {
							// The tilt is reset on the device only in state 3; in any other state
							// the dialog simply closes.
							if (device.getState() == 3)
								((HeaterDevice) device).resetTilt();
							dismissTiltWarning();
						}
					});
					// The tag includes the device address so that each device's dialog is distinct
					// in the fragment manager.
					tiltWarningDialog.show(activity.getSupportFragmentManager(), "DialogOk" + device.getAddress());
				}
			}
		}

		private void dismissTiltWarning() {
			// While the holder is not started, the dialog is left untouched, but the pending flag
			// is still cleared so a queued warning is not shown later.
			if (started) {
				if (tiltWarningDialog != null) {
					tiltWarningDialog.dismiss();
					tiltWarningDialog = null;
				}
			}
			warningPending = false;
		}

		@Override
		public void refresh() {
			super.refresh();
			if (warningPending)
				showTiltWarning();
		}

		@Override
		protected void dismissPasswordDialogs(final int state) {
			super.dismissPasswordDialogs(state);
			if (state == 3 && ((HeaterDevice) device).isTiltOn())
				showTiltWarning();
		}

		@Override
		public void onDeviceStateChanged(final int event, final Object param) {
			super.onDeviceStateChanged(event, param);
			// Tilt event: the parameter tells whether the warning is to be shown
			if (event == 10700)
				if ((Boolean) param)
					showTiltWarning();
				else
					dismissTiltWarning();
		}

		@Override
		protected void showFirmwareNotice() {
			if (activity.getResources().getBoolean(R.bool.support_firmware_update)) {
				if (FirmwareUpdateHelper.hasUpdate(device)) {
					// The update toast is suppressed for Heater3Device when its work mode is 1.
					if (device instanceof Heater3Device
							&& ((Heater3Device) device).getHeaterStatus().getWorkMode() == 1)
						return;
					else
						AndroidUtils.showToast(activity, activity.getString(R.string.firmware_update_notification,
								device.getDeviceName()), 1);
				}
			}
		}

	}

	public HeaterTiltController(final androidx.appcompat.app.AppCompatActivity activity) {
		super(activity);
	}

	@Override
	protected DeviceHolder createDeviceHolder(final DeviceEngine device) {
		return new TiltWarningHandler(device);
	}

	@Override
	public void onStart() {
		super.onStart();
		// host may be null, so resuming and pausing devices are both guarded.
		if (host != null)
			host.resumeDevices();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (host != null)
			host.pauseDevices();
	}

}
