/*
 * Decides which password task comes next by reading the admin and super password characteristics.
 * If either flag is set and Security holds a password for this host, it verifies that password in
 * place. Otherwise it picks VerifyUserPasswordTask or CreateUserPasswordTask. The choice is kept
 * in taskClass, and getNextTask turns it into an instance with the flag and salt injected.
 */
package com.zalrirel.android.password.task;

import com.zalroto.app.android.security.w318.Security;
import com.zalrirel.android.ble.oad.task.OadTask;
import com.zalrirel.android.ble.oad.task.TaskSequence;
import com.zalrirel.android.util.AppLog;

public class CheckPasswordTask extends TaskSequence {

	private boolean flag;

	private byte[] salt;

	private boolean checkPassword() {
		return Security.hasPassword(host.getContext(), host.getAddress());
	}

	private void clearPassword() {
		Security.removePassword(host.getContext(), host.getAddress());
	}

	@Override
	protected String getTaskName() {
		return "CheckPasswordTask";
	}

	@Override
	public void start() {
		executeSubTask(new ReadAdminPasswordTask(), 0);
	}

	@Override
	public void onDone() {
		switch (state) {
		case 0:
			flag = ((ReadAdminPasswordTask)subTask).getResult().isPasswordFlag();
			salt = ((ReadAdminPasswordTask)subTask).getResult().getPasswordData();
			executeSubTask(new ReadSuperPasswordTask(), 1);
			break;
		case 1:
			boolean superFlag = ((ReadSuperPasswordTask)subTask).getResult().isPasswordFlag();
			// Example: admin flag false, super flag true and nothing stored, so taskClass becomes
			// VerifyUserPasswordTask and the sequence reports done without any write.
			if ((flag) || (superFlag)) {
				if (checkPassword()) {
					executeSubTask(new VerifyPasswordTask(flag, salt), 2);
					break;
				}
				taskClass = VerifyUserPasswordTask.class;
			} else {
				taskClass = CreateUserPasswordTask.class;
			}
			listener.onDone();
			break;
		case 2:
			listener.onDone();
		}
	}

	@Override
	public OadTask getNextTask() {
		if (taskClass != null) {
			try {
				// newInstance relies on the implicit public no-argument constructor of both target
				// classes. Any failure is logged and null is returned.
				OadTask nextTask = (OadTask)taskClass.newInstance();
				if ((nextTask instanceof VerifyUserPasswordTask)) {
					((VerifyUserPasswordTask)nextTask).setCredentials(flag, salt);
				} else if ((nextTask instanceof CreateUserPasswordTask)) {
					((CreateUserPasswordTask)nextTask).setSalt(salt);
				}
				return nextTask;
			} catch (Exception e) {
				AppLog.logError(getTaskName(), "", e);
			}
		}
		return null;
	}

	@Override
	public void onProgress(int errorCode) {
		// 100109 from any state clears the stored password and hands over to user verification
		// instead of failing.
		if (errorCode == 100109) {
			clearPassword();
			taskClass = VerifyUserPasswordTask.class;
			listener.onDone();
		} else {
			listener.onProgress(100117);
		}
	}
}
