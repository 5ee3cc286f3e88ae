/*
 * Adds password, name and engineer-mode handling to a BLE connection. Public calls such as
 * createPassword, changePassword, setName and verifyPassword check lengths against integer
 * resources loaded at construction. A valid call posts a message carrying a ValueStore to the
 * device handler for task code to pick up; a bad length reports an error instead. When tasks
 * finish, handleTaskEvent turns their results into password, name and engineer-mode events.
 * handleTaskError maps task codes to device error codes, some with disconnect.
 */
package com.zalrirel.android.device.core.password;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;
import android.os.Message;

import com.zalrirel.android.ble.gatt.proprietary.FlagsCharacteristic;
import com.zalrirel.android.ble.connection.BleConnection;
import com.zalrirel.android.ble.task.password.ChangePasswordTask;
import com.zalrirel.android.ble.task.password.CheckFeatureStateTask;
import com.zalrirel.android.ble.task.password.CloseEngineerModeIfNeedTask;
import com.zalrirel.android.ble.task.password.DisconnectTaskHandler;
import com.zalrirel.android.ble.task.password.ReadFeatureStateTask;
import com.zalrirel.android.ble.task.password.WriteNameTask;
import com.zalrirel.android.ble.oad.task.OadTask;
import com.zalrirel.android.ble.oad.task.OadTaskController;
import com.zalrirel.android.util.AppLog;
import com.zalrirel.android.util.ValueStore;

public abstract class PasswordDevice extends BleConnection {

    /**
     * Created on the first createDisconnectingTasks call and reused after that.
     */
    private DisconnectTaskHandler disconnectHandler;

    /**
     * initStates is not called here, so all four length limits stay 0, and only empty strings pass
     * the checks.
     */
    protected PasswordDevice() {
    }

    /**
     * Inclusive bounds: a length equal to min or max is accepted.
     */
    private int minPasswordLength;
    private int maxPasswordLength;
    private int minNameLength;
    private int maxNameLength;

    public PasswordDevice(Context context, String name, String address, Looper bluetoothLooper,
                          boolean quitBluetoothLooperOnDestroy) {
        super(context, name, address, bluetoothLooper,
                quitBluetoothLooperOnDestroy);
        initStates();
    }

    public PasswordDevice(Context context, BluetoothDevice bleDevice, int rssi, boolean enabled, Looper bluetoothLooper,
                          boolean quitLooper) {
        super(context, bleDevice, rssi, enabled, bluetoothLooper, quitLooper);
        initStates();
    }

    /**
     * Last known engineer-mode flag; it starts false, and events fire only when it changes.
     */
    private boolean engineerMode;


    public void createPassword(String password) {
        AppLog.logDebug(getTag(), "createPassword(...)");
        // Any pending 1100 message is removed before validation, so a newer call replaces it, and
        // a rejected call also drops it. Example: with limits 4 and 8, "abc" reports 20102.
        handler.removeMessages(1100);
        if (password == null || password.length() < minPasswordLength
                || password.length() > maxPasswordLength) {
            notifyError(20102, false);
            return;
        }
        ValueStore attachments = new ValueStore();
        attachments.put("attachment.password.new", password);
        Message msg = handler.obtainMessage(1100, attachments);
        handler.sendMessage(msg);
    }

    public void changePassword(String oldPwd, String newPwd) {
        AppLog.logDebug(getTag(), "changePassword(...)");
        // The old password is checked first, so when both are out of range only 20107 is reported.
        handler.removeMessages(1102);
        if (oldPwd == null || oldPwd.length() < minPasswordLength
                || oldPwd.length() > maxPasswordLength) {
            notifyError(20107, false);
            return;
        }
        if (newPwd == null || newPwd.length() < minPasswordLength
                || newPwd.length() > maxPasswordLength) {
            notifyError(20108, false);
            return;
        }
        ValueStore attachments = new ValueStore();
        attachments.put("attachment.password", oldPwd);
        attachments.put("attachment.password.new", newPwd);
        Message msg = handler.obtainMessage(1102, attachments);
        handler.sendMessage(msg);
    }


    public void setName(String name) {
        AppLog.logDebug(getTag(), "setName(" + name + ")");
        handler.removeMessages(1103);
        if (name == null || name.length() < minNameLength
                || name.length() > maxNameLength) {
            notifyError(20110, false);
            return;
        }
        // A name equal to the current device name is reported at once as event 10003, with no
        // write queued.
        if(name.equals(getDeviceName())){
            notifyEvent(10003, name);
        }else {
            ValueStore attachment = new ValueStore();
            attachment.put("attachments.key.string", name);
            Message msg = handler.obtainMessage(1103, attachment);
            handler.sendMessage(msg);
        }

    }

    protected void updatePassword(String password, boolean silent) {
        AppLog.logDebug(getTag(), "updatePasswordInternal(..., " + silent + ")");
        // The password is not stored here; only the 10102 event carries it, and a silent update
        // suppresses even that.
        if (!silent) {
            notifyEvent(10102, password);
        }
    }

    public void verifyPassword(String password) {
        AppLog.logDebug(getTag(), "verifyPassword(...)");
        // As in the other requests, a pending 1101 is dropped first; an out-of-range password
        // reports 20104.
        handler.removeMessages(1101);
        if (password == null || password.length() < minPasswordLength
                || password.length() > maxPasswordLength) {
            notifyError(20104, false);
            return;
        }
        ValueStore attachments = new ValueStore();
        attachments.put("attachment.password", password);
        Message msg = handler.obtainMessage(1101, attachments);
        handler.sendMessage(msg);
    }


    private void updateEngineerMode(boolean flag, boolean silentUpdate) {
        AppLog.logDebug(getTag(), "updateEngineerModeInternal(" + flag + ", " + silentUpdate
                + ")");
        // A repeated value does nothing. So a silent update to true followed by a non-silent
        // update to true emits no event.
        if (engineerMode != flag) {
            engineerMode = flag;
            if (!silentUpdate) {
                notifyEvent(10103, Boolean.valueOf(flag));
            }
        } else {
            AppLog.logDebug(getTag(), "no change, do nothing");
        }
    }

    @Override
    protected OadTaskController createDisconnectingTasks() {
        if (disconnectHandler == null) {
            disconnectHandler = new DisconnectTaskHandler(this);
        }
        return disconnectHandler;
    }

    private void initStates() {
        // Each limit is looked up by resource name in the app's own package at runtime.
        // getIdentifier returns 0 for a missing name, and getInteger then throws
        // Resources.NotFoundException.
        minPasswordLength = context.getResources().getInteger(
                context.getResources().getIdentifier("password_min_length", "integer",
                        context.getPackageName())
        );
        maxPasswordLength = context.getResources().getInteger(
                context.getResources().getIdentifier("password_max_length", "integer",
                        context.getPackageName())
        );
        minNameLength = context.getResources().getInteger(
                context.getResources().getIdentifier("name_min_length", "integer",
                        context.getPackageName())
        );
        maxNameLength = context.getResources().getInteger(
                context.getResources().getIdentifier("name_max_length", "integer",
                        context.getPackageName())
        );
    }

    public boolean isFirmwareNewer() {
        // Example: a matched rule whose second version is 2.1 counts as newer; exactly 2.0 does
        // not.
        return getCompatibilityProfile().getMatchedRule().getSecondVersion() > 2.0f;
    }

    @Override
    protected void handleTaskEvent(OadTaskController task, OadTask completedTask) {
        // Updates are silent while task.isDone() is false; only a completion that finds the
        // controller done emits events.
        boolean changesSilent = !task.isDone();
        if (completedTask instanceof ChangePasswordTask) {
            ChangePasswordTask t = (ChangePasswordTask) completedTask;
            updatePassword(t.getConfirmedPassword(), changesSilent);
        }else if(completedTask instanceof WriteNameTask){
            WriteNameTask t = (WriteNameTask) completedTask;
            String name = t.getCommand().getName();
            updateName(name, changesSilent);
        } else if (completedTask instanceof CheckFeatureStateTask) {
            CheckFeatureStateTask t = (CheckFeatureStateTask) completedTask;
            FlagsCharacteristic flags = t.getFeatureState();
            updateEngineerMode(flags.hasFlag80(), changesSilent);
        } else if (completedTask instanceof ReadFeatureStateTask) {
            ReadFeatureStateTask t = (ReadFeatureStateTask) completedTask;
            FlagsCharacteristic flags = t.getFeatureState();
            updateEngineerMode(flags.hasFlag80(), changesSilent);
        } else if (completedTask instanceof CloseEngineerModeIfNeedTask) {
            updateEngineerMode(false, changesSilent);
        } else {
            super.handleTaskEvent(task, completedTask);
        }
    }

    @Override
    protected void handleTaskError(OadTaskController task, OadTask completedTask, int error) {
        // Example: a failed old-password check during a change arrives as 100110 and becomes 20105
        // without disconnect, while a verify timeout (100126) becomes 20114 and disconnects. Codes
        // not listed go to BleConnection.
        switch (error) {
            case 100113:
                notifyError(20107, false);
                break;
            case 100112:
                notifyError(20106, false);
                break;
            case 100110:
                notifyError(20105,  false);
                break;
            case 100105:
                notifyError(20109, false);
                break;
            case 100123:
                notifyError(20111, true);
                break;
            case 100124:
                notifyError(20113, true);
                break;
            case 100125:
                notifyError(20112, true);
                break;
            case 100126:
                notifyError(20114, true);
                break;
            case 100121:
                notifyError(20115, true);
                break;
            default:
                super.handleTaskError(task, completedTask, error);
                break;
        }
    }
}
