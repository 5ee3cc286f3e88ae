/*
 * On process start, configures AppLog with the package name and version name, installs the updater
 * from createFirmwareUpdater into FirmwareUpdateHelper, then sets a process-wide handler for
 * uncaught exceptions. Subclasses supply their own updater by overriding createFirmwareUpdater.
 */
package com.zalrirel.android.app.base.app;

import android.app.Application;
import android.content.pm.PackageManager;

import com.zalrirel.android.ble.connection.DeviceEngine;
import com.zalrirel.android.app.base.service.FirmwareUpdateHelper;
import com.zalrirel.android.util.AppLog;

public class AppApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Init logger.
        initLogger();

        // Init firmware updater.
        initFirmwareUpdater();

        // Handle uncaught exception in threads.
        try {
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable ex) {
                    // Any uncaught exception on any thread is logged and then ends the process
                    // with status 1, in place of the platform's default handling.
                    AppLog.logDebug("ApplicationMain", "uncaughtException()", ex);
                    System.exit(1);
                }
            });
        } catch (Exception e) {
            AppLog.logWarn("ApplicationMain", "", e);
        }
    }

    private void initLogger() {
        try {
            // The last argument is the negation of the DEBUG boolean resource. If the package
            // lookup throws, configure is never called and only an error is logged.
            AppLog.configure(getApplicationContext(), getPackageName(), getPackageManager().getPackageInfo(
                    getPackageName(), 0).versionName, !getResources().getBoolean(R.bool.DEBUG));
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.logError("ApplicationMain", "", e);
        }
    }

    private void initFirmwareUpdater() {
        FirmwareUpdateHelper.setUpdater(createFirmwareUpdater());
    }

    /**
     * The default updater reports no update and no forced update for every device and gives a null
     * file name.
     */
    protected FirmwareUpdateHelper.FirmwareUpdater createFirmwareUpdater() {
        return new FirmwareUpdateHelper.FirmwareUpdater() {
            @Override
            public boolean hasUpdate(DeviceEngine device) {
                return false;
            }

            @Override
            public boolean canForceUpdate(DeviceEngine device) {
                return false;
            }

            @Override
            public String getNewFirmwareFileName(DeviceEngine device) {
                return null;
            }
        };
    }

}
