/*
 * Creates a first password. start raises host event 10100, and a message with what 1100 then
 * carries the new password in a ValueStore, which starts SetPasswordTask with the salt from
 * setSalt. Once the sub-task succeeds the password is passed to Security.savePassword. setSalt has
 * to run before that message arrives, or a null salt is used.
 */
package com.zalrirel.android.password.task;

import android.os.Message;

import com.zalroto.app.android.security.w318.Security;
import com.zalrirel.android.ble.oad.task.TaskSequence;
import com.zalrirel.android.util.ValueStore;

public class CreateUserPasswordTask extends TaskSequence {

	private String newPassword;

	private byte[] salt;

	private void savePassword() {
		Security.savePassword(host.getContext(), host.getAddress(), newPassword);
	}

	@Override
	protected String getTaskName() {
		return "CreateUserPasswordTask";
	}

	@Override
	public void start() {
		state = 0;
		host.notifyEvent(10100, null);
	}

	@Override
	public void onProgress(int errorCode) {
		if (state == 1) {
			// 100114 from SetPasswordTask resets to state 0 so a later 1100 message can retry, and
			// it is reported as 100106. 100115 becomes 100107, and other codes pass unchanged.
			if (errorCode == 100114) {
				state = 0;
				errorCode = 100106;
			} else if (errorCode == 100115) {
				errorCode = 100107;
			}
			listener.onProgress(errorCode);
		}
	}

	@Override
	public void onDone() {
		if (state == 1) {
			savePassword();
			listener.onDone();
		}
	}

	void setSalt(byte[] salt) {
		this.salt = salt;
	}

	@Override
	public boolean processMessage(Message message) {
		switch (state) {
		case 0:
			if (message.what != 1100) {
				return false;
			}
			newPassword = (String)((ValueStore)message.obj).get("attachment.password.new");
			executeSubTask(new SetPasswordTask(salt, newPassword.getBytes(), false), 1);
			return true;
		case 1:
			return subTask.processMessage(message);
		}
		return false;
	}
}
