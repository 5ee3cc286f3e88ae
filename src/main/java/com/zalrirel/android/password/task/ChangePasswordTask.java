/*
 * Changes the device password in four steps: it reads the admin password characteristic for its
 * salt, verifies the old password through a super password write, reads the feature flags, then
 * sets the new password and passes it to Security.savePassword. Each onDone branch starts the next
 * sub-task under the next state number. This lets onDone and onProgress switch on the step that
 * just finished.
 */
package com.zalrirel.android.password.task;

import com.zalroto.app.android.security.w318.Security;
import com.zalrirel.android.ble.gatt.proprietary.FlagsCharacteristic;
import com.zalrirel.android.ble.oad.task.TaskSequence;
import com.zalrirel.android.ble.task.password.PasswordAction;
import com.zalrirel.android.ble.task.password.ReadFeatureStateTask;

public class ChangePasswordTask extends TaskSequence {

	private String oldPassword;

	private String newPassword;

	private String changedPassword;

	private byte[] salt;

	public ChangePasswordTask(String oldPassword, String newPassword) {
		this.oldPassword = oldPassword;
		this.newPassword = newPassword;
	}

	@Override
	protected String getTaskName() {
		return "ChangePasswordTask";
	}

	@Override
	public void start() {
		executeSubTask(new ReadAdminPasswordTask(), 0);
	}

	@Override
	public void onProgress(int errorCode) {
		// Only the flag-check error 100113 in state 2 is passed through, and 100115 in state 3 is
		// mapped to 100112; every other error becomes 100110.
		switch (state) {
		case 0:
		case 1:
			listener.onProgress(100110);
			break;
		case 2:
			if (errorCode == 100113) {
				listener.onProgress(errorCode);
			} else {
				listener.onProgress(100110);
			}
			break;
		case 3:
			if (errorCode == 100115) {
				listener.onProgress(100112);
			} else {
				listener.onProgress(100110);
			}
			break;
		}
	}

	@Override
	public void onDone() {
		switch (state) {
		case 0:
			// The salt read here is reused for both the verify write and the final
			// SetPasswordTask.
			salt = ((ReadAdminPasswordTask)subTask).getResult().getPasswordData();
			executeSubTask(new WriteSuperPasswordTask(salt, PasswordAction.Mode.VERIFY,
					oldPassword.getBytes(), false), 1);
			break;
		case 1:
			executeSubTask(new ReadFeatureStateTask(), 2);
			break;
		case 2:
			FlagsCharacteristic flags = ((ReadFeatureStateTask)subTask).getFeatureState();
			// Proceeds only when hasFlag10 is clear and hasFlag40 is set. Otherwise it reports
			// 100113 itself, which the state-2 branch of onProgress passes on unchanged.
			if ((flags.hasFlag10()) || (!flags.hasFlag40())) {
				onProgress(100113);
			} else {
				executeSubTask(new SetPasswordTask(salt, newPassword.getBytes(), false), 3);
			}
			break;
		case 3:
			changedPassword = newPassword;
			Security.savePassword(host.getContext(), host.getAddress(), newPassword);
			listener.onDone();
		}
	}

	public String getChangedPassword() {
		return changedPassword;
	}
}
