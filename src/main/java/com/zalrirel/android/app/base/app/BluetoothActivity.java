/*
 * Runs startup in a fixed order. onCreate creates the presenter, then either shows a splash whose
 * timeout calls onTimeout or calls onTimeout at once, and finally binds the BLE service. onTimeout
 * sets up the views. It then either starts auto-scan and asks to enable Bluetooth, or shows
 * OkDialog, whose OK sends the runtime permission request. The result comes back in
 * onRequestPermissionsResult. The presenter is the shared state: fragments get it through
 * getPresenter, and the service connection hands it the bound service.
 */
package com.zalrirel.android.app.base.app;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.core.app.ActivityCompat;

import com.zalrirel.android.app.base.service.BaseBleService;
import com.zalrirel.android.ble.advertising.BluetoothUtils;
import com.zalrirel.android.util.AppLog;

/**
 * Host activity that owns the DeviceManager presenter, binds the BLE service, asks for permissions and
 * finishes itself after idling in the background.
 */
public abstract class BluetoothActivity extends BaseActivity implements
        SplashFragment.TimeoutListener, OkDialog.OkListener {

    /**
     * Finishes the activity passed as msg.obj when a message with what 0 arrives; being static
     * with no fields, it reaches the activity only through pending messages, which onStart and
     * onDestroy remove.
     */
    private static class QuitHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                AppLog.logDebug("ActivityMain", "receive MSG_QUIT");
                BaseActivity activity = (BaseActivity) msg.obj;
                activity.finish();
            }
        }
    }

    /**
     * Set by onTimeout whether or not permissions were granted, so it is true even while the
     * permission dialog is still pending.
     */
    protected boolean bluetoothReady;

    protected DeviceManager presenter;

    /**
     * Records that bindService has been called, so binding happens once and unbindService runs
     * only for a binding made here.
     */
    private boolean serviceBound;
    private OkDialog permissionDialog;
    private Handler quitHandler = new QuitHandler();
    /**
     * onServiceConnected casts the binder to BaseBleService.LocalBinder, so the bound service must
     * return that binder type; the callback comes after onCreate returns, so setService reaches
     * the presenter later than createPresenter.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            BaseBleService s = ((BaseBleService.LocalBinder) binder).getService();
            presenter.setService(s);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The presenter is torn down when the service connection drops; onDestroy also calls
            // presenter.onDestroy.
            presenter.onDestroy();
        }
    };

    private void unbindBluetoothService() {
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    private void requestBluetoothPermissions() {
        // Before Android 10 (Q) coarse location is requested, and from Q on fine location; the set
        // matches hasBluetoothPermissions, and request code 1 is the one
        // onRequestPermissionsResult checks.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
            }, 1);
        } else {
            ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.ACCESS_FINE_LOCATION,
            }, 1);
        }
    }

    /**
     * Factory hook called once in onCreate; subclasses override it to supply a different
     * DeviceManager.
     */
    protected DeviceManager createPresenter(androidx.appcompat.app.AppCompatActivity activity) {
        return new DeviceManagerDefault(activity);
    }

    @Override
    protected String getActivityLogTag() {
        return "ActivityMain";
    }

    protected abstract boolean hasSplash();

    protected abstract void showSplash();

    @Override
    public void onTimeout() {
        // initViews runs before either branch, so the views exist whatever the permission state
        // is.
        initViews();
        if (hasBluetoothPermissions()) {
            presenter.setAutoScan(true);
            enableBluetoothIfNeeded();
        } else {
            showPermissionDialog();
        }
        bluetoothReady = true;
    }

    protected boolean hasBluetoothPermissions() {
        // Below Android 6 (M) permissions are granted at install time, so no check is needed;
        // otherwise all three must be granted, with the location permission matching the one
        // requested on that version.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        } else {
            return ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState means no saved fragment state is restored, so
        // every creation takes the splash or onTimeout path.
        super.onCreate(null);
        setContentView(R.layout.activity_main);
        // The presenter must exist before showSplash or onTimeout, because onTimeout calls it and
        // fragments fetch it through getPresenter.
        presenter = createPresenter(this);
        if (hasSplash()) {
            showSplash();
        } else {
            onTimeout();
        }
        // Binding comes last; the service reaches the presenter later, through serviceConnection.
        startBluetoothService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending quit messages are dropped, then the presenter is torn down, and only after that
        // is the service unbound.
        quitHandler.removeMessages(0);
        presenter.onDestroy();
        unbindBluetoothService();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            // An empty grant array, as when the request is interrupted, counts as refused.
            boolean permissionGranted = grantResults.length > 0;
            // A single refusal is enough: grants {GRANTED, DENIED, GRANTED} stop at the second
            // entry with permissionGranted false, and nothing else happens.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = false;
                    break;
                }
            }
            if (permissionGranted) {
                presenter.setAutoScan(true);
                onPermissionGranted();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Coming back to the foreground cancels any finish that onStop scheduled.
        quitHandler.removeMessages(0);
        presenter.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // With the default of 5 minutes the delay is 5 * 60 * 1000 = 300000 ms; 0 posts the finish
        // with no delay, and a negative value from an override schedules nothing.
        if (getQuitDelayMinutes() >= 0) {
            quitHandler.sendMessageDelayed(
                    quitHandler.obtainMessage(0, this),
                    getQuitDelayMinutes() * 60 * 1000);
        }
        presenter.onStop();
    }

    protected void showPermissionDialog() {
        // A new OkDialog is built on each call and kept in permissionDialog so onOk can dismiss
        // it; title and text are passed through the key.title and key.content arguments.
        permissionDialog = new OkDialog();
        Bundle args = new Bundle();
        args.putString("key.title",
                getString(R.string.request_ble_permission_title));
        args.putString("key.content",
                getString(R.string.request_ble_permission_description));
        permissionDialog.setArguments(args);
        permissionDialog.setOkListener(this);
        permissionDialog.show(getSupportFragmentManager(), "DialogOk");
    }

    @Override
    public void onOk() {
        // permissionDialog was set by showPermissionDialog, which also registered this activity as
        // the dialog's OK listener.
        permissionDialog.dismiss();
        requestBluetoothPermissions();
    }

    /**
     * Hook run once every permission in the request is granted; the default only asks to turn
     * Bluetooth on.
     */
    protected void onPermissionGranted() {
        enableBluetoothIfNeeded();
    }

    protected abstract void initViews();

    //----------------------------------------------------
    // Service
    //----------------------------------------------------
    protected void startBluetoothService() {
        // Starting means binding here; BIND_AUTO_CREATE creates the service if it is not running.
        bindBluetoothService();
    }

    protected void bindBluetoothService() {
        // serviceBound is set once bindService returns without throwing; an exception from
        // building the intent or from binding is rethrown unchecked, and serviceBound stays false.
        if (!serviceBound) {
            try {
                Intent intent = new Intent(this, getServiceClass());
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            serviceBound = true;
        }
    }

    /**
     * Service class to bind; its onBind must return a BaseBleService.LocalBinder for
     * serviceConnection's cast to succeed.
     */
    protected abstract Class getServiceClass();

    protected void enableBluetoothIfNeeded() {
        // If Bluetooth is off, the system enable dialog is launched with request code 0.
        if (!BluetoothUtils.isEnabled(this)) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 0);
        }
    }

    /**
     * Minutes the activity may stay stopped before it finishes itself; onStop treats a negative
     * override as turning auto-quit off.
     */
    protected int getQuitDelayMinutes() {
        return 5;
    }

    public DeviceManager getPresenter() {
        return presenter;
    }

}
