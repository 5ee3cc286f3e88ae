/*
 * Asks for a password through host event 10101 and takes it from a message with what 1101. It
 * checks the password with VerifyPasswordTask, using the admin flag and salt given by
 * setCredentials. A successful check passes the entered password to Security.savePassword.
 */
package com.zalrirel.android.password.task;

import android.os.Message;

import com.zalroto.app.android.security.w318.Security;
import com.zalrirel.android.ble.oad.task.TaskSequence;
import com.zalrirel.android.util.ValueStore;

public class VerifyUserPasswordTask extends TaskSequence {

	private String password;

	private boolean admin;

	private byte[] salt;

	@Override
	protected String getTaskName() {
		return "VerifyUserPasswordTask";
	}

	private void savePassword() {
		Security.savePassword(host.getContext(), host.getAddress(), password);
	}

	@Override
	public void start() {
		state = 0;
		host.notifyEvent(10101, null);
	}

	@Override
	public void onDone() {
		if (state == 1) {
			savePassword();
			listener.onDone();
		}
	}

	@Override
	public void onProgress(int errorCode) {
		if (state == 1) {
			if (errorCode == 100109)
				listener.onProgress(errorCode);
			else {
				listener.onProgress(100108);
			}
		}
		// Resetting to state 0 after any error lets the next 1101 message start a new attempt.
		// 100109 passes through, and other state-1 errors become 100108.
		state = 0;
	}

	void setCredentials(boolean admin, byte[] salt) {
		this.admin = admin;
		this.salt = salt;
	}

	@Override
	public boolean processMessage(Message message) {
		switch (state) {
		case 0:
			if (message.what != 1101) {
				return false;
			}
			password = (String)((ValueStore)message.obj).get("attachment.password");
			executeSubTask(new VerifyPasswordTask(admin, salt, password), 1);
			return true;
		default:
			return subTask.processMessage(message);
		}
	}
}
