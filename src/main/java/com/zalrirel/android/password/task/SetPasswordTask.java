/*
 * Sets a password by writing the super password in CREATE mode, checking the feature flags,
 * writing the admin password in CREATE mode and checking the flags again, as states 0 to 3. Salt,
 * password and force reach both writes unchanged.
 */
package com.zalrirel.android.password.task;

import com.zalrirel.android.ble.oad.task.TaskSequence;
import com.zalrirel.android.ble.task.password.PasswordAction;
import com.zalrirel.android.ble.task.password.ReadFeatureStateTask;
import com.zalrirel.android.ble.gatt.proprietary.FlagsCharacteristic;

public class SetPasswordTask extends TaskSequence {

	private final byte[] password;

	private final byte[] salt;

	private final boolean force;

	SetPasswordTask(byte[] salt, byte[] password, boolean force) {
		this.salt = salt;
		this.password = password;
		this.force = force;
	}

	@Override
	protected String getTaskName() {
		return "SetPasswordTask";
	}

	@Override
	public void start() {
		executeSubTask(
				new WriteSuperPasswordTask(salt, PasswordAction.Mode.CREATE, password, force), 0);
	}

	@Override
	public void onProgress(int errorCode) {
		// Failures reduce to two codes. 100114 covers any state-0 failure and the state-1 flag
		// check (100104); 100115 covers everything else. CreateUserPasswordTask and
		// ChangePasswordTask map these further.
		switch (state) {
		case 0:
		case 1:
			if (state == 0 || errorCode == 100104)
				listener.onProgress(100114);
			else
				listener.onProgress(100115);
			return;
		case 2:
		case 3:
			listener.onProgress(100115);
		}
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
				onProgress(100104);
			} else {
				executeSubTask(new WriteAdminPasswordTask(salt, PasswordAction.Mode.CREATE,
						password, force), 2);
			}
			break;
		case 2:
			executeSubTask(new ReadFeatureStateTask(), 3);
			break;
		case 3:
			flags = ((ReadFeatureStateTask)subTask).getFeatureState();
			// After the admin write hasFlag20 must be set, where the first check needed hasFlag40.
			// A failure returns through onProgress as 100115.
			if ((flags.hasFlag10()) || (!flags.hasFlag20())) {
				onProgress(100103);
			} else {
				listener.onDone();
			}
			break;
		}
	}
}
