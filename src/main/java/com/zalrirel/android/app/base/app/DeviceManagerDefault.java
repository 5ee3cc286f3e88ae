/*
 * Keeps one DeviceHolder per device address, filled from the bound BaseBleService in setService
 * and then kept current by the service's add, update and remove callbacks, which are posted to the
 * activity's UI thread. Each holder turns device event codes into password, notice and
 * compatibility dialogs or toasts, and adds, deletes and updates for known devices are passed on
 * to the registered DeviceManager listeners. The host's onStart and onStop toggle started; dialogs
 * asked for while stopped are remembered and shown on the next onStart. A scan runs on the service
 * only when it has been requested, auto scan is enabled and a service is bound.
 */
package com.zalrirel.android.app.base.app;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrirel.android.ble.connection.DeviceEngine;
import com.zalrirel.android.device.core.password.PasswordDevice;
import com.zalrirel.android.device.core.password.PasswordPreferences;
import com.zalrirel.android.app.base.service.BaseBleService;
import com.zalrirel.android.app.base.service.FirmwareUpdateHelper;
import com.zalrirel.android.util.AndroidUtils;
import com.zalrirel.android.util.AppLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class provides basic functions for device management.
 */
public class DeviceManagerDefault implements com.zalrirel.android.app.base.service.DeviceListener, DeviceManager {

    /**
     * Used to post callbacks to the UI thread, build toasts and strings, and show dialogs through
     * its support fragment manager.
     */
    protected AppCompatActivity activity;
    /**
     * Null until the first setService and again after onDestroy; the scan methods check it, but
     * removeDevice does not, so that one needs a bound service.
     */
    protected BaseBleService host;
    /**
     * Checked in addListener and removeListener so each listener appears at most once.
     */
    protected List<DeviceListener> listeners = new ArrayList<>();
    /**
     * Keyed by device address. Callback changes happen on the UI thread; loadDevices fills it on
     * whatever thread calls setService.
     */
    protected Map<String, DeviceHolder> deviceHolders = new HashMap<>();
    /**
     * True between onStart and onStop; dialogs are shown only while it is true and are otherwise
     * marked pending.
     */
    protected boolean started;
    private boolean scanEnabled;
    /**
     * Whether a caller wants a scan, kept even when the scan cannot start yet so setService or
     * setAutoScan can start it later.
     */
    private boolean scanRequested;
    /**
     * Whether this manager has started a scan on the service and not stopped it; it keeps
     * startScan from calling host.startScan twice.
     */
    private boolean scanning;

    public DeviceManagerDefault(AppCompatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void setService(BaseBleService service) {
        AppLog.logDebug("DeviceManagerDefault", "onCreate(...)");
        // Only the first service is bound; later calls, even with a different service, are ignored
        // until onDestroy clears host.
        if (host == null) {
            host = service;
            host.addListener(this);
            loadDevices();
            // Replays a scan asked for before binding. For example, setAutoScan(true) then
            // startScan() with no service leaves scanRequested true and scanning false; binding
            // here starts the scan.
            if (scanRequested && scanEnabled) {
                startScan();
            }
        }
    }

    /**
     * Factory used by both loadDevices and onDeviceAdded, so a subclass can return its own
     * DeviceHolder subtype.
     */
    protected DeviceHolder createDeviceHolder(DeviceEngine device) {
        return new DeviceHolder(device);
    }

    @Override
    public void onDeviceAdded(final DeviceEngine device) {
        // Posted to the activity's UI thread so map changes and dialog work run there, whatever
        // thread the service calls from.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppLog.logVerbose("DeviceManagerDefault", "onDeviceAdded(...)");
                // Devices are keyed by address. A second device with the same address replaces
                // the earlier holder, and its dialog state is lost.
                deviceHolders.put(device.getAddress(), createDeviceHolder(device));
                deviceHolders.get(device.getAddress()).notifyDeviceAdded();
            }
        });
    }

    @Override
    public void onUpdate(final DeviceEngine device, final int code, final Object obj) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppLog.logVerbose("DeviceManagerDefault", "onDeviceUpdated(...)");
                // Updates for an address with no holder are dropped and never reach the listeners,
                // since forwarding happens inside the holder.
                DeviceHolder holder = deviceHolders.get(device.getAddress());
                if (holder != null) {
                    holder.onDeviceStateChanged(code, obj);
                }
            }
        });
    }

    @Override
    public void onDeviceRemoved(final DeviceEngine device) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppLog.logVerbose("DeviceManagerDefault", "onDeviceDeleted(...)");
                // Removing an unknown address is a no-op and sends no notification.
                DeviceHolder holder = deviceHolders.remove(device.getAddress());
                if (holder != null) {
                    holder.notifyDeviceDeleted();
                }
            }
        });
    }

    @Override
    public void onStart() {
        AppLog.logDebug("DeviceManagerDefault", "onStart()");
        // Repeated onStart calls do nothing; on the first one each holder shows the dialogs
        // deferred while stopped.
        if (!started) {
            started = true;
            for (String key : deviceHolders.keySet()) {
                deviceHolders.get(key).refresh();
            }
        }
    }

    @Override
    public void onStop() {
        AppLog.logDebug("DeviceManagerDefault", "onStop()");
        if (started) {
            started = false;
            for (String key : deviceHolders.keySet()) {
                // The base onStopped does nothing, so open dialogs stay up; subclasses can
                // override it.
                deviceHolders.get(key).onStopped();
            }
        }
    }

    @Override
    public void onDestroy() {
        AppLog.logDebug("DeviceManagerDefault", "onDestroy(...)");
        if (host != null) {
            // stopScan must run before host is cleared, because it only calls host.stopScan while
            // host is set; in the other order scanning would stay true.
            stopScan();
            host.removeListener(this);
            host = null;
        }
    }

    @Override
    public void addListener(DeviceListener listener) {
        AppLog.logDebug("DeviceManagerDefault", "registerListener(" + listener + ")");
        // Adding the same listener twice throws, as does removing one that was never added.
        if (listeners.contains(listener)) {
            throw new RuntimeException("duplicate listener " + listener);
        }
        listeners.add(listener);
    }

    protected void notifyListenersAdded(DeviceEngine device) {
        // The list is iterated directly, so a listener must not add or remove listeners from
        // inside its callback.
        for (DeviceListener listener : listeners) {
            listener.onDeviceAdded(device);
        }
    }

    protected void notifyListenersUpdated(DeviceEngine device, int code, Object obj) {
        for (DeviceListener listener : listeners) {
            listener.onDeviceUpdated(device, code, obj);
        }
    }

    protected void notifyListenersDeleted(DeviceEngine device) {
        for (DeviceListener listener : listeners) {
            listener.onDeviceDeleted(device);
        }
    }

    @Override
    public void removeListener(DeviceListener listener) {
        AppLog.logDebug("DeviceManagerDefault", "unregisterListener(" + listener + ")");
        if (!listeners.contains(listener)) {
            throw new RuntimeException("inexistent listener " + listener);
        }
        listeners.remove(listener);
    }

    @Override
    public DeviceEngine getDevice(String address) {
        DeviceHolder holder = deviceHolders.get(address);
        // Returns null for an unknown address.
        return holder != null ? holder.getDevice() : null;
    }

    @Override
    public Map<String, DeviceEngine> getDevices() {
        // Builds a new map on each call; changing it does not change the holders.
        HashMap<String, DeviceEngine> devices = new HashMap<>();
        for (String key : deviceHolders.keySet()) {
            devices.put(key, deviceHolders.get(key).getDevice());
        }
        return devices;
    }

    @Override
    public void removeDevice(DeviceEngine device) {
        // Only asks the service to delete the device; the holder leaves the map when
        // onDeviceRemoved arrives.
        host.deleteDevice(device);
    }

    @Override
    public void setAutoScan(boolean enabled) {
        // Disabling only blocks later starts; a scan already running keeps going until stopScan.
        // Enabling starts an earlier requested scan if a service is bound.
        scanEnabled = enabled;
        if (scanRequested && host != null) {
            startScan();
        }
    }

    @Override
    public void startScan() {
        AppLog.logDebug("DeviceManagerDefault", "startScan()");
        scanRequested = true;
        // Needs all three: not already scanning, auto scan enabled and a bound service; otherwise
        // only the request is recorded.
        if (!scanning && scanEnabled && host != null) {
            host.startScan();
            scanning = true;
        }
    }

    @Override
    public void stopScan() {
        AppLog.logDebug("DeviceManagerDefault", "stopScan()");
        // The request is cleared even when no scan is running, so a later setAutoScan or
        // setService will not start one.
        scanRequested = false;
        if (scanning && host != null) {
            host.stopScan();
            scanning = false;
        }
    }

    protected void loadDevices() {
        // Adds a holder for each device the service already has and tells listeners directly,
        // replacing any holder with the same address.
        List<DeviceEngine> deviceList = host.getDeviceList();
        for (DeviceEngine device : deviceList) {
            deviceHolders.put(device.getAddress(), createDeviceHolder(device));
            notifyListenersAdded(device);
        }
    }

    /**
     * Holder to handle password input and error handling.
     */
    protected class DeviceHolder {

        /**
         * Each dialog has a reference that is non-null while it is showing and a pending flag set
         * when it was asked for while the manager was stopped.
         */
        protected DeviceEngine device;
        private PasswordCreateDialog passwordCreateDialog;
        private boolean passwordCreatePending;
        private PasswordVerifyDialog passwordVerifyDialog;
        private boolean passwordVerifyPending;
        private OkDialog okDialog;
        private boolean okPending;
        private OkCancelDialog okCancelDialog;
        private boolean okCancelPending;
        /**
         * Shared by both password dialogs, so a later pending request for either one replaces the
         * error id the other saved.
         */
        private int pendingErrorCode;
        /**
         * Holds the string resource id for a pending OK dialog.
         */
        private int okErrorCode;

        public DeviceHolder(DeviceEngine device) {
            this.device = device;
        }

        /**
         * First closes any password dialog whose device is no longer in state 2, then shows each
         * pending dialog with its saved argument. For example, error 20104 arriving in state 2
         * while stopped saves R.string.password_wrong as pending; the next onStart shows the
         * verify dialog with that message.
         */
        public void refresh() {
            if (passwordCreateDialog != null && device.getState() != 2) {
                dismissPasswordCreate();
            }
            if (passwordVerifyDialog != null && device.getState() != 2) {
                dismissPasswordVerify();
            }
            if (passwordCreatePending) {
                showPasswordCreateDialog(pendingErrorCode);
            }
            if (passwordVerifyPending) {
                showPasswordVerifyDialog(pendingErrorCode);
            }
            if (okPending) {
                showOkDialog(okErrorCode);
            }
            if (okCancelPending) {
                showOkCancelDialog();
            }
        }

        public void onStopped() {

        }

        public void onDeviceStateChanged(int code, Object obj) {
            AppLog.logVerbose("DeviceManagerDefault", "["
                    + device.getAddress() + "].onDeviceUpdated(" + code + ", " + obj + ")");

            // Every code, handled here or not, is forwarded to the listeners after the switch.
            switch (code) {
                case 10100:
                    if (device.getState() == 2) {
                        showPasswordCreateError();
                    }
                    break;
                case 10000:
                    // obj must be an Integer here; see dismissPasswordDialogs for which values
                    // close the dialogs.
                    dismissPasswordDialogs((Integer) obj);
                    break;
                case 10101:
                    if (device.getState() == 2) {
                        showPasswordVerifyError();
                    }
                    break;

                case 10001:
                    int errorCode = (int) obj;
                    // obj holds an int error code; codes not listed here show nothing but are
                    // still forwarded.
                    switch (errorCode) {
                        case 20000:
                            AndroidUtils.showToast(activity, R.string.connect_error, Toast.LENGTH_LONG);
                            break;
                        case 20003:
                            AndroidUtils.showToast(activity, activity.getString(R.string.device_recognition_error));
                            break;
                        case 20004:
                            showOkDialog(R.string.device_compatibility_issue_when_connect);
                            break;
                        case 20111:
                        case 20114:
                            showOkCancelDialog();
                            break;
                        case 20100:
                        case 20102:
                            // 20100 shows the create dialog with R.string.password_create_error
                            // and 20102 with R.string.password_wrong; unlike the verify case, this
                            // is not limited to state 2.
                            showPasswordCreateDialog(
                                    errorCode == 20100 ?
                                            R.string.password_create_error : R.string.password_wrong);
                            break;
                        case 20103:
                        case 20104:
                            if (device.getState() == 2) {
                                showPasswordVerifyDialog(
                                        errorCode == 20103 ?
                                                R.string.password_verify_error : R.string.password_wrong);
                            }
                            break;
                        case 20101:
                            AndroidUtils.showToast(activity, R.string.password_create_error_partial);
                            break;
                    }
                    break;
                case 10007:
                    showFirmwareNotice();
                    break;
            }
            notifyListenersUpdated(getDevice(), code, obj);
        }

        protected void showFirmwareNotice() {
            // The toast appears only when FirmwareUpdateHelper reports an update for this device.
            if (FirmwareUpdateHelper.hasUpdate(device)) {
                AndroidUtils.showToast(activity,
                        activity.getString(R.string.firmware_update_notification, device.getDeviceName()), Toast.LENGTH_LONG);
            }
        }

        private void showPasswordCreateError() {
            // -1 means no error message: the errorId >= 0 check leaves key.error out of the
            // arguments.
            showPasswordCreateDialog(-1);
        }

        private void showPasswordCreateDialog(int errorId) {
            if (started) {
                passwordCreatePending = false;
                // A request while this dialog is already showing does nothing, so a new error id
                // is not applied to it.
                if (passwordCreateDialog == null) {
                    passwordCreateDialog = new PasswordCreateDialog();
                    Bundle extras = new Bundle();
                    extras.putString("key.title", device.getDeviceName());
                    if (errorId >= 0) {
                        extras.putInt("key.error", errorId);
                    }
                    passwordCreateDialog.setArguments(extras);
                    // Cancel closes the dialog and disconnects the device; confirm closes it and
                    // sends the password, which needs the device to implement PasswordDevice or
                    // the cast throws ClassCastException.
                    passwordCreateDialog.setListener(new PasswordCreateDialog.PasswordCreateCallback() {
                        @Override
                        public void onCancel() {
                            dismissPasswordCreate();
                            device.disconnectDevice();
                        }

                        @Override
                        public void onConfirm(String password) {
                            dismissPasswordCreate();
                            ((PasswordDevice) device).createPassword(password);
                        }
                    });
                    passwordCreateDialog.show(activity.getSupportFragmentManager(), "DialogPasswordCreate");
                }
            } else {
                // While stopped, only the request and its error id are saved; refresh shows the
                // dialog on the next onStart.
                passwordCreatePending = true;
                this.pendingErrorCode = errorId;
            }
        }

        private void dismissPasswordCreate() {
            // While stopped, an open dialog stays showing and referenced; only the pending flag is
            // cleared, so refresh will not show it again.
            if (started && passwordCreateDialog != null) {
                passwordCreateDialog.dismiss();
                passwordCreateDialog = null;
            }
            passwordCreatePending = false;
        }

        protected void dismissPasswordDialogs(int result) {
            // A result of 2 keeps both password dialogs; any other value closes them.
            if (result != 2) {
                dismissPasswordCreate();
                dismissPasswordVerify();
            }
        }

        private void showPasswordVerifyError() {
            showPasswordVerifyDialog(-1);
        }

        private void dismissPasswordVerify() {
            if (started && passwordVerifyDialog != null) {
                passwordVerifyDialog.dismiss();
                passwordVerifyDialog = null;
            }
            passwordVerifyPending = false;
        }

        private void showPasswordVerifyDialog(int errorId) {
            if (started) {
                passwordVerifyPending = false;
                if (passwordVerifyDialog == null) {
                    passwordVerifyDialog = new PasswordVerifyDialog();
                    Bundle extras = new Bundle();
                    extras.putString("key.title", device.getDeviceName());
                    if (errorId >= 0) {
                        extras.putInt("key.error", errorId);
                    }
                    passwordVerifyDialog.setArguments(extras);
                    // As with the create dialog: cancel disconnects, and confirm sends the
                    // password through PasswordDevice.verifyPassword.
                    passwordVerifyDialog.setListener(new PasswordVerifyDialog.PasswordVerifyCallback() {
                        @Override
                        public void onCancel() {
                            dismissPasswordVerify();
                            device.disconnectDevice();
                        }

                        @Override
                        public void onConfirm(String password) {
                            dismissPasswordVerify();
                            ((PasswordDevice) device).verifyPassword(password);
                        }
                    });
                    passwordVerifyDialog.show(activity.getSupportFragmentManager(), "DialogPasswordVerify");
                }
            } else {
                passwordVerifyPending = true;
                this.pendingErrorCode = errorId;
            }
        }

        private void showOkDialog(int errorId) {
            if (started) {
                okPending = false;
                if (okDialog == null) {
                    okDialog = new OkDialog();
                    Bundle extras = new Bundle();
                    extras.putString("key.title", device.getDeviceName());
                    // errorId is a string resource id, resolved here into the message text.
                    extras.putString("key.content", activity.getString(errorId));
                    okDialog.setArguments(extras);
                    okDialog.setOkListener(new OkDialog.OkListener() {
                        @Override
                        public void onOk() {
                            dismissOkDialog();
                        }
                    });
                    okDialog.show(activity.getSupportFragmentManager(), "DialogOk");
                }
            } else {
                okPending = true;
                okErrorCode = errorId;
            }
        }

        private void dismissOkDialog() {
            if (started && okDialog != null) {
                okDialog.dismiss();
                okDialog = null;
            }
        }

        private void showOkCancelDialog() {
            if (started) {
                okCancelPending = false;
                if (okCancelDialog == null) {
                    okCancelDialog = new OkCancelDialog();
                    Bundle extras = new Bundle();
                    extras.putCharSequence("key.title", device.getDeviceName());
                    extras.putCharSequence("key.content",
                            activity.getString(R.string.device_compatibility_issue_reduce_security_level));
                    okCancelDialog.setArguments(extras);
                    // OK stores true for the reduce-security-level preference before closing;
                    // cancel only closes.
                    okCancelDialog.setOkCancelListener(new OkCancelDialog.OkCancelListener() {
                        @Override
                        public void onOk() {
                            PasswordPreferences.setReduceSecurityLevel(activity, true);
                            dismissOkCancelDialog();
                        }

                        @Override
                        public void onCancel() {
                            dismissOkCancelDialog();
                        }
                    });
                    okCancelDialog.show(activity.getSupportFragmentManager(), "DialogOkCancel");
                }
            } else {
                // There is no argument to save, so only the flag is set.
                okCancelPending = true;
            }
        }

        private void dismissOkCancelDialog() {
            if (started && okCancelDialog != null) {
                okCancelDialog.dismiss();
                okCancelDialog = null;
            }
        }

        public DeviceEngine getDevice() {
            return device;
        }

        /**
         * Called after the holder is in the map, so listeners can already find the device with
         * getDevice.
         */
        public void notifyDeviceAdded() {
            AppLog.logVerbose("DeviceManagerDefault", "[" + device.getAddress() + "].onDeviceAdded()");
            notifyListenersAdded(device);
        }

        /**
         * Called after the holder has left the map, so listeners no longer see the device in
         * getDevices.
         */
        public void notifyDeviceDeleted() {
            AppLog.logVerbose("DeviceManagerDefault", "[" + device.getAddress() + "].onDeviceDeleted()");
            notifyListenersDeleted(getDevice());
        }
    }
}
