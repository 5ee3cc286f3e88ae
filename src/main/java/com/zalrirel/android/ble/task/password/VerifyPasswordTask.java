/*
 * Logs in to the device with a password, trying a stored one first. When getReduceSecurityLevel is
 * on and a password is stored for this device address, that password is verified. Otherwise, or
 * after it is rejected, the task raises event 10101 and waits in SHOW_LOGIN_DIALOG for a type 1101
 * message carrying a typed password. Each verify write is followed by a feature-flag read:
 * super-password paths then run SetPasswordTask with the same string, while admin paths finish
 * directly. A stored password rejected by the flag check falls back to the dialog, and
 * typed-password rejections are reported to the listener.
 */
package com.zalrirel.android.ble.task.password;

import android.os.Message;

import com.zalrirel.android.device.core.password.PasswordPreferences;
import com.zalrirel.android.ble.gatt.proprietary.FlagsCharacteristic;
import com.zalrirel.android.ble.oad.task.TaskSequence;
import com.zalrirel.android.util.ValueStore;

/**
 * 如果有保存密码，校验保存的密码，否则保存正确的密码
 */
public class VerifyPasswordTask extends TaskSequence {

    private static final int SHOW_LOGIN_DIALOG = 0;

    private static final int VERIFY_SUPER_PASSWORD = 1;

    private static final int READ_FLAG_AFTER_VERIFY_SUPER_PASSWORD = 2;

    private static final int SET_PASSWORD = 3;

    private static final int VERIFY_ADMIN_PASSWORD = 4;

    private static final int READ_FLAG_AFTER_VERIFY_ADMIN_PASSWORD = 5;

    /**
     * Stored-password states start at 10, apart from the typed-password states 0 to 5, and share
     * the same SET_PASSWORD step.
     */
    private static final int VERIFY_STORED_ADMIN_PASSWORD = 10;

    private static final int READ_FLAG_AFTER_VERIFY_STORED_ADMIN_PASSWORD = 11;

    private static final int VERIFY_STORED_SUPER_PASSWORD = 12;

    private static final int READ_FLAG_AFTER_VERIFY_STORED_SUPER_PASSWORD = 13;

    /**
     * Chooses between the admin and super password characteristics for both stored and typed
     * verification. It is read by start and by processMessage, so it must be set before start.
     */
    private boolean useAdminPassword;

    /**
     * Holds the stored password first and is overwritten by any typed one. SetPasswordTask and
     * saveAndFinish use whichever value is current.
     */
    private String password;

    // 从Storage中读取密码
    private String readStoredPassword() {
        // The entry is keyed by the device address, so each device has its own stored value. Null
        // means nothing was saved.
        return PasswordPreferences.getPreferenceString(host.getContext(), host.getAddress());
    }

    // 保存密码
    private void saveAndFinish() {
        // The password is saved only when getReduceSecurityLevel is on, the same setting that lets
        // start try a stored one. Done is reported either way.
        if (PasswordPreferences.getReduceSecurityLevel(host.getContext())) {
            PasswordPreferences.setPreferenceString(host.getContext(), host.getAddress(), password);
        }
        listener.onDone();
    }

    @Override
    public void start() {
        if (PasswordPreferences.getReduceSecurityLevel(host.getContext())) {
            password = readStoredPassword();
            // A null stored value goes straight to the dialog. A stored value is verified without
            // user input, and the method returns before the dialog event.
            if (password != null) {
                if (useAdminPassword) {
                    executeSubTask(
                            new WriteAdminPasswordTask(PasswordAction.Mode.VERIFY, password),
                            VERIFY_STORED_ADMIN_PASSWORD);
                } else {
                    executeSubTask(
                            new WriteSuperPasswordTask(PasswordAction.Mode.VERIFY, password),
                            VERIFY_STORED_SUPER_PASSWORD);
                }
                return;
            }
        }
        state = SHOW_LOGIN_DIALOG;
        // No sub task is running in this state, so processMessage handles the dialog reply itself
        // instead of passing it to a child.
        host.notifyEvent(10101, null);
    }

    @Override
    public void onProgress(int errorCode) {
        // Most failures become 100108. A flag read after a typed password passes 100109 through
        // unchanged, which is the code onDone sends when the flags reject the password.
        switch (state) {
            case VERIFY_SUPER_PASSWORD:
                listener.onProgress(100108);
                break;
            case READ_FLAG_AFTER_VERIFY_SUPER_PASSWORD:
                if (errorCode == 100109) {
                    listener.onProgress(errorCode);
                } else {
                    listener.onProgress(100108);
                }
                break;
            case SET_PASSWORD:
            case VERIFY_ADMIN_PASSWORD:
                listener.onProgress(100108);
                break;
            case READ_FLAG_AFTER_VERIFY_ADMIN_PASSWORD:
                if (errorCode == 100109) {
                    listener.onProgress(errorCode);
                } else {
                    listener.onProgress(100108);
                }
                break;
            case VERIFY_STORED_ADMIN_PASSWORD:
            case READ_FLAG_AFTER_VERIFY_STORED_ADMIN_PASSWORD:
            case VERIFY_STORED_SUPER_PASSWORD:
            case READ_FLAG_AFTER_VERIFY_STORED_SUPER_PASSWORD:
                listener.onProgress(100108);
                break;
        }
        // Every failure returns to SHOW_LOGIN_DIALOG, so a later type 1101 message starts a new
        // attempt. This method itself does not raise event 10101.
        state = SHOW_LOGIN_DIALOG;
    }

    public void setUseAdminPassword(boolean useAdminPassword) {
        this.useAdminPassword = useAdminPassword;
    }

    @Override
    public boolean processMessage(Message msg) {
        // In the dialog state only type 1101 is consumed. In every other listed state the message
        // goes to the running sub task, and state -1, before start, returns false.
        switch (state) {
            case SHOW_LOGIN_DIALOG:
                switch(msg.what) {
                    case 1101:
                        ValueStore values = (ValueStore) msg.obj;
                        // The typed password replaces any stored one, so a later save records the
                        // string the device accepted.
                        password = (String) values.get("attachment.password");
                        if (useAdminPassword) {
                            executeSubTask(
                                    new WriteAdminPasswordTask(PasswordAction.Mode.VERIFY, password),
                                    VERIFY_ADMIN_PASSWORD);
                        } else {
                            executeSubTask(
                                    new WriteSuperPasswordTask(PasswordAction.Mode.VERIFY, password),
                                    VERIFY_SUPER_PASSWORD);
                        }
                        return true;
                }
                return false;
            case VERIFY_SUPER_PASSWORD:
            case READ_FLAG_AFTER_VERIFY_SUPER_PASSWORD:
            case SET_PASSWORD:
            case VERIFY_ADMIN_PASSWORD:
            case READ_FLAG_AFTER_VERIFY_ADMIN_PASSWORD:
            case VERIFY_STORED_ADMIN_PASSWORD:
            case READ_FLAG_AFTER_VERIFY_STORED_ADMIN_PASSWORD:
            case VERIFY_STORED_SUPER_PASSWORD:
            case READ_FLAG_AFTER_VERIFY_STORED_SUPER_PASSWORD:
                return subTask.processMessage(msg);
        }
        return false;
    }

    @Override
    protected String getTaskName() {
        return "VerifyPasswordTask";
    }

    @Override
    public void onDone() {
        switch (state) {
            case READ_FLAG_AFTER_VERIFY_SUPER_PASSWORD:
                FlagsCharacteristic flag = ((ReadFeatureStateTask) subTask).getFeatureState();
                // A super password passes when hasFlag10 is false and hasFlag40 is true.
                // SetPasswordTask then creates both passwords from that string, and any other flag
                // state fails with 100109.
                if (!flag.hasFlag10() && flag.hasFlag40()) {
                    executeSubTask(new SetPasswordTask(password), SET_PASSWORD);
                } else {
                    onProgress(100109);
                }
                break;
            case VERIFY_SUPER_PASSWORD:
                executeSubTask(new ReadFeatureStateTask(), READ_FLAG_AFTER_VERIFY_SUPER_PASSWORD);
                break;
            // SetPasswordTask sends its own codes, but onProgress maps any failure in SET_PASSWORD
            // to 100108.
            case SET_PASSWORD:
                saveAndFinish();
                break;
            case VERIFY_ADMIN_PASSWORD:
                executeSubTask(new ReadFeatureStateTask(), READ_FLAG_AFTER_VERIFY_ADMIN_PASSWORD);
                break;
            case READ_FLAG_AFTER_VERIFY_ADMIN_PASSWORD:
                flag = ((ReadFeatureStateTask) subTask).getFeatureState();
                // The admin path tests hasFlag20 instead of hasFlag40 and finishes without
                // creating passwords.
                if (!flag.hasFlag10() && flag.hasFlag20()) {
                    saveAndFinish();
                } else {
                    onProgress(100109);
                }
                break;
            case VERIFY_STORED_ADMIN_PASSWORD:
                executeSubTask(new ReadFeatureStateTask(),
                        READ_FLAG_AFTER_VERIFY_STORED_ADMIN_PASSWORD);
                break;
            case READ_FLAG_AFTER_VERIFY_STORED_ADMIN_PASSWORD:
                // Same flag test as the typed admin path, but a rejection reopens the dialog
                // instead of reporting an error code.
                flag = ((ReadFeatureStateTask) subTask).getFeatureState();
                if (!flag.hasFlag10() && flag.hasFlag20()) {
                    saveAndFinish();
                } else {
                    // 保存的密码校验失败，改为显示登录对话框
                    state = SHOW_LOGIN_DIALOG;
                    host.notifyEvent(10101, null);
                }
                break;
            case VERIFY_STORED_SUPER_PASSWORD:
                executeSubTask(new ReadFeatureStateTask(),
                        READ_FLAG_AFTER_VERIFY_STORED_SUPER_PASSWORD);
                break;
            case READ_FLAG_AFTER_VERIFY_STORED_SUPER_PASSWORD:
                flag = ((ReadFeatureStateTask) subTask).getFeatureState();
                // Same test as the typed super path: an accepted stored password still runs
                // SetPasswordTask before saving.
                if (!flag.hasFlag10() && flag.hasFlag40()) {
                    executeSubTask(new SetPasswordTask(password), SET_PASSWORD);
                } else {
                    // 保存的密码校验失败，改为显示登录对话框
                    state = SHOW_LOGIN_DIALOG;
                    host.notifyEvent(10101, null);
                }
        }
    }

}
