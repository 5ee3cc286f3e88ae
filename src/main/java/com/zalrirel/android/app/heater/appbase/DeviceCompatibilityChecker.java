/*
 * Makes firmware update decisions for a connected device from the versions of its matched
 * compatibility rule. The first version selects a hardware case, which fixes an expected app
 * version and firmware version and, in getNewFirmwareFileName, an image file name. canForceUpdate
 * accepts when the current versions are at or below the expected ones. hasUpdate also requires at
 * least one of them to be strictly below. Hardware 8.2 and 8.3 are handled only when the second
 * version is 3.7, and unknown hardware gives false or null. All three methods repeat the same
 * branch table, so a new hardware case has to be added to each one.
 */
package com.zalrirel.android.app.heater.appbase;

import com.zalrirel.android.app.base.service.FirmwareUpdateHelper.FirmwareUpdater;
import com.zalrirel.android.ble.connection.DeviceEngine;

class DeviceCompatibilityChecker implements FirmwareUpdater {

	@Override
	public boolean canForceUpdate(final DeviceEngine heaterConnection) {
		// Every branch that falls through assigns both expected values, and unmatched hardware
		// returns false.
		float expectedAppVersion = 3.8f, expectedFwVersion = 3.1f;
		// The cases use exact float equality against float literals, so the rule's first version
		// must equal one of them exactly; 4.0f and 4.1f share one case.
		if (heaterConnection.getCompatibilityProfile()
				.getMatchedRule().getFirstVersion() == 3.0f) {
			expectedAppVersion = 3.3f;
			expectedFwVersion = 3.1f;
		} else if (heaterConnection.getCompatibilityProfile()
				.getMatchedRule().getFirstVersion() == 5.0f) {
			expectedAppVersion = 3.4f;
			expectedFwVersion = 3.1f;
		} else if (heaterConnection.getCompatibilityProfile()
				.getMatchedRule().getFirstVersion() == 3.1f) {
			expectedAppVersion = 3.3f;
			expectedFwVersion = 3.1f;
		} else if (heaterConnection.getCompatibilityProfile()
				.getMatchedRule().getFirstVersion() == 3.2f) {
			expectedAppVersion = 3.2f;
			expectedFwVersion = 3.1f;
		} else if (heaterConnection.getCompatibilityProfile()
				.getMatchedRule().getFirstVersion() == 4.0f || heaterConnection.getCompatibilityProfile()
				.getMatchedRule().getFirstVersion() == 4.1f) {
			expectedAppVersion = 3.7f;
			expectedFwVersion = 3.1f;
		} else if (heaterConnection.getCompatibilityProfile()
				.getMatchedRule().getFirstVersion() == 8.1f) {
			expectedAppVersion = 3.6f;
			expectedFwVersion = 3.6f;
		} else if (heaterConnection.getCompatibilityProfile()
				.getMatchedRule().getFirstVersion() == 8.2f) {
			// For hardware 8.2 the current firmware, which is the second version, must be exactly
			// 3.7, or no forced update is offered.
			if (heaterConnection.getCompatibilityProfile()
					.getMatchedRule().getSecondVersion() == 3.7f) {
				expectedAppVersion = 3.8f;
				expectedFwVersion = 3.7f;
			} else {
				return false;
			}
		} else if (heaterConnection.getCompatibilityProfile()
				.getMatchedRule().getFirstVersion() == 8.3f) {
			if (heaterConnection.getCompatibilityProfile()
					.getMatchedRule().getSecondVersion() == 3.7f) {
				expectedAppVersion = 3.8f;
				expectedFwVersion = 3.7f;
			} else {
				return false;
			}
		} else {
			return false;
		}
		// The rule's second version is taken as the current firmware and its third as the current
		// app version.
		float curFwVersion = heaterConnection.getCompatibilityProfile().getMatchedRule().getSecondVersion();
		float curAppVersion = heaterConnection.getCompatibilityProfile().getMatchedRule().getThirdVersion();
		// Equal versions pass, e.g. hardware 3.0 with firmware 3.1 and app 3.3 gives 3.3 >= 3.3
		// and 3.1 >= 3.1, which is true. App 3.4 on the same hardware gives false.
		return expectedAppVersion >= curAppVersion && expectedFwVersion >= curFwVersion;
	}

	@Override
	public String getNewFirmwareFileName(final DeviceEngine heaterConnection) {
		// Hardware 4.0 and 4.1 get separate files even though they share expectations in the other
		// methods. The result is null for unknown hardware, or for 8.2 and 8.3 when the firmware
		// is not 3.7, so callers must handle null.
		if (heaterConnection.getCompatibilityProfile()
				.getMatchedRule().getFirstVersion() == 3.0f) {
			return "W310_v3.3_HW3.0_20161125";
		}
		if (heaterConnection.getCompatibilityProfile().getMatchedRule()
				.getFirstVersion() == 5.0f) {
			return "W311T_v3.4_HW5.0_20170410";
		}
		if (heaterConnection.getCompatibilityProfile()
				.getMatchedRule().getFirstVersion() == 3.1f) {
			return "W312_v3.3_HW3.1_20161125";
		}
		if (heaterConnection.getCompatibilityProfile()
				.getMatchedRule().getFirstVersion() == 3.2f) {
			return "W314_v3.2_HW3.2_20160512";
		}
		if (heaterConnection.getCompatibilityProfile()
				.getMatchedRule().getFirstVersion() == 4.0f) {
			return "W315-01_v3.7_20171123";
		}
		if (heaterConnection.getCompatibilityProfile()
				.getMatchedRule().getFirstVersion() == 4.1f) {
			return "W315-04_v3.7_20171123";
		}
		if (heaterConnection.getCompatibilityProfile()
				.getMatchedRule().getFirstVersion() == 8.1f) {
			return "w318_3.6_20180309_01.cyacd";
		}
		if (heaterConnection.getCompatibilityProfile()
				.getMatchedRule().getFirstVersion() == 8.2f) {
			if (heaterConnection.getCompatibilityProfile()
					.getMatchedRule().getSecondVersion() == 3.7f) {
				return "w318_HW8.2_FW3.7_AP3.8.cyacd";
			}
			return null;
		}
		if (heaterConnection.getCompatibilityProfile()
				.getMatchedRule().getFirstVersion() == 8.3f) {
			if (heaterConnection.getCompatibilityProfile()
					.getMatchedRule().getSecondVersion() == 3.7f) {
				return "w318_HW8.3_FW3.7_AP3.8.cyacd";
			}
			return null;
		}
		return null;
	}

	@Override
	public boolean hasUpdate(final DeviceEngine heaterConnection) {
		float expectedAppVersion = 3.8f, expectedFwVersion = 3.1f;
		// Same hardware table as canForceUpdate, so the expected versions must stay in step with
		// it.
		if (heaterConnection.getCompatibilityProfile()
				.getMatchedRule().getFirstVersion() == 3.0f) {
			expectedAppVersion = 3.3f;
			expectedFwVersion = 3.1f;
		} else if (heaterConnection.getCompatibilityProfile()
				.getMatchedRule().getFirstVersion() == 5.0f) {
			expectedAppVersion = 3.4f;
			expectedFwVersion = 3.1f;
		} else if (heaterConnection.getCompatibilityProfile()
				.getMatchedRule().getFirstVersion() == 3.1f) {
			expectedAppVersion = 3.3f;
			expectedFwVersion = 3.1f;
		} else if (heaterConnection.getCompatibilityProfile()
				.getMatchedRule().getFirstVersion() == 3.2f) {
			expectedAppVersion = 3.2f;
			expectedFwVersion = 3.1f;
		} else if (heaterConnection.getCompatibilityProfile()
				.getMatchedRule().getFirstVersion() == 4.0f || heaterConnection.getCompatibilityProfile()
				.getMatchedRule().getFirstVersion() == 4.1f) {
			expectedAppVersion = 3.7f;
			expectedFwVersion = 3.1f;
		} else if (heaterConnection.getCompatibilityProfile()
				.getMatchedRule().getFirstVersion() == 8.1f) {
			expectedAppVersion = 3.6f;
			expectedFwVersion = 3.6f;
		} else if (heaterConnection.getCompatibilityProfile()
				.getMatchedRule().getFirstVersion() == 8.2f) {
			if (heaterConnection.getCompatibilityProfile()
					.getMatchedRule().getSecondVersion() == 3.7f) {
				expectedAppVersion = 3.8f;
				expectedFwVersion = 3.7f;
			} else {
				return false;
			}
		} else if (heaterConnection.getCompatibilityProfile()
				.getMatchedRule().getFirstVersion() == 8.3f) {
			if (heaterConnection.getCompatibilityProfile()
					.getMatchedRule().getSecondVersion() == 3.7f) {
				expectedAppVersion = 3.8f;
				expectedFwVersion = 3.7f;
			} else {
				return false;
			}
		} else {
			return false;
		}
		float curFwVersion = heaterConnection.getCompatibilityProfile().getMatchedRule().getSecondVersion();
		float curAppVersion = heaterConnection.getCompatibilityProfile().getMatchedRule().getThirdVersion();
		// Requires that neither current version is above its expected value and that at least one
		// is strictly below. E.g. hardware 8.1 with firmware 3.6 and app 3.5 gives true, app 3.6
		// gives false as it is up to date, and app 3.7 gives false as it is newer than expected.
		return expectedAppVersion >= curAppVersion && expectedFwVersion >= curFwVersion
				&& (expectedAppVersion > curAppVersion || expectedFwVersion > curFwVersion);
	}

}
