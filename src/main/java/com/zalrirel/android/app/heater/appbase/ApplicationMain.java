/*
 * Application entry point that supplies DeviceCompatibilityChecker as the firmware updater for the
 * base application.
 */
package com.zalrirel.android.app.heater.appbase;

import com.zalrirel.android.app.base.app.AppApplication;
import com.zalrirel.android.app.base.service.FirmwareUpdateHelper.FirmwareUpdater;

public class ApplicationMain extends AppApplication {

	@Override
	protected FirmwareUpdater createFirmwareUpdater() {
		return new DeviceCompatibilityChecker();
	}

}
