/*
 * Verifies a password along one of two paths chosen by isSuper. When true, it writes the admin
 * password in VERIFY mode and then requires hasFlag20 (states 3 and 4). When false, it writes the
 * super password in VERIFY mode, requires hasFlag40, and then rewrites the password through
 * SetPasswordTask (states 0 to 2). Without an explicit password, the writes load the stored one
 * through Security and get force set to true.
 */
package com.zalrirel.android.password.task;

import com.zalroto.app.android.security.w318.Security;
import com.zalrirel.android.ble.gatt.proprietary.FlagsCharacteristic;
import com.zalrirel.android.ble.oad.task.TaskSequence;
import com.zalrirel.android.ble.oad.task.WriteCharacteristicTask;
import com.zalrirel.android.ble.task.password.PasswordAction;
import com.zalrirel.android.ble.task.password.ReadFeatureStateTask;

public class VerifyPasswordTask extends TaskSequence {

	private boolean isSuper;

	private byte[] salt;

	private String password;

	VerifyPasswordTask(boolean isSuper, byte[] salt) {
		this.isSuper = isSuper;
		this.salt = salt;
	}

	VerifyPasswordTask(boolean isSuper, byte[] salt, String password) {
		this(isSuper, salt);
		this.password = password;
	}

	/**
	 * Runs for each write, so on the false path the stored password is loaded twice.
	 */
	private byte[] getPasswordBytes() {
		if (password == null) {
			return Security.loadPassword(host.getContext(), host.getAddress());
		}
		return password.getBytes();
	}

	private boolean usesDefaultPassword() {
		return password == null;
	}

	@Override
	protected String getTaskName() {
		return "VerifyPasswordTask";
	}

	private void finish() {
		listener.onDone();
	}

	@Override
	public void start() {
		WriteCharacteristicTask nextTask;
		int nextState;
		if (isSuper) {
			nextTask = new WriteAdminPasswordTask(salt, PasswordAction.Mode.VERIFY,
					getPasswordBytes(), usesDefaultPassword());
			nextState = 3;
		} else {
			nextTask = new WriteSuperPasswordTask(salt, PasswordAction.Mode.VERIFY,
					getPasswordBytes(), usesDefaultPassword());
			nextState = 0;
		}
		executeSubTask(nextTask, nextState);
	}

	@Override
	public void onDone() {
		switch (state) {
		case 0:
			executeSubTask(new ReadFeatureStateTask(), 1);
			break;
		case 1:
			FlagsCharacteristic flags = ((ReadFeatureStateTask)subTask).getFeatureState();
			if ((flags.hasFlag10()) || (!flags.hasFlag40())) {
				onProgress(100109);
			} else {
				executeSubTask(new SetPasswordTask(salt, getPasswordBytes(),
						usesDefaultPassword()), 2);
			}
			break;
		case 2:
			finish();
			break;
		case 3:
			executeSubTask(new ReadFeatureStateTask(), 4);
			break;
		case 4:
			flags = ((ReadFeatureStateTask)subTask).getFeatureState();
			if ((flags.hasFlag10()) || (!flags.hasFlag20())) {
				onProgress(100109);
			} else {
				finish();
			}
			break;
		}
	}

	@Override
	public void onProgress(int errorCode) {
		// Only the flag checks in states 1 and 4 report 100109. Every other failure becomes
		// 100108, including codes from SetPasswordTask in state 2. State 1 falls through to the
		// shared branch when the code is not 100109.
		switch (state) {
		case 4:
			if (errorCode == 100109) {
				listener.onProgress(errorCode);
			} else {
				listener.onProgress(100108);
			}
			break;
		case 1:
			if (errorCode == 100109) {
				listener.onProgress(errorCode);
				break;
			}
		case 0:
		case 2:
		case 3:
			listener.onProgress(100108);
		}
	}
}
