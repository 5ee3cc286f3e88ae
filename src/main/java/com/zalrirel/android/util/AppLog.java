/*
 * Routes static logging calls to one shared FileLogger, created on the first call that goes
 * through getLogger. The context, tag, subTag and quiet values set by configure are read only at
 * that creation. So configure must run before any logging, and later calls to it change the stored
 * fields but not the existing logger.
 */
package com.zalrirel.android.util;

import android.content.Context;

import java.io.File;

public class AppLog {

    private static FileLogger logger;
    private static Context appContext;
    private static String tag;
    private static String subTag;
    /**
     * Until configure is called, the logger would be built quiet, with a null context, tag and
     * subTag.
     */
    private static boolean quiet = true;

    private AppLog() {
    }

    private static FileLogger getLogger(String tag, String subTag, boolean quiet) {
        // Locking on the class keeps two threads from each building a FileLogger on the first
        // call.
        synchronized (AppLog.class) {
            if (AppLog.logger == null) {
                AppLog.logger = new FileLogger(appContext, tag, subTag, quiet);
            }
        }
        return AppLog.logger;
    }

    public static void configure(Context context, String tag, String subTag, boolean quiet) {
        appContext = context;
        AppLog.tag = tag;
        AppLog.subTag = subTag;
        AppLog.quiet = quiet;
    }

    public static void addMutedTag(String tag) {
        getLogger(AppLog.tag, AppLog.subTag, AppLog.quiet).addMutedTag(tag);
    }

    public static void logVerbose(String tag, String message) {
        getLogger(AppLog.tag, AppLog.subTag, AppLog.quiet).logVerbose(tag, message);
    }

    public static void logDebug(String tag, String message, Throwable t) {
        getLogger(AppLog.tag, AppLog.subTag, AppLog.quiet).logDebug(tag, message, t);
    }

    public static void setLogToFile(boolean v) {
        // These read the field directly instead of going through getLogger, so an earlier logging
        // or addMutedTag call must have created the logger, or a NullPointerException results.
        logger.setLogToFile(v);
    }

    public static boolean isLogToFile() {
        return logger.isLogToFile();
    }

    public static File getLogFile() {
        return logger.getLogFile();
    }

    public static void logDebug(String tag, String message) {
        getLogger(AppLog.tag, AppLog.subTag, AppLog.quiet).logDebug(tag, message);
    }

    public static void logWarn(String tag, String message, Throwable t) {
        getLogger(AppLog.tag, AppLog.subTag, AppLog.quiet).logWarn(tag, message, t);
    }

    public static void logInfo(String tag, String message) {
        getLogger(AppLog.tag, AppLog.subTag, AppLog.quiet).logInfo(tag, message);
    }

    public static void logError(String tag, String message, Throwable t) {
        getLogger(AppLog.tag, AppLog.subTag, AppLog.quiet).logError(tag, message, t);
    }

    public static void logWarn(String tag, String message) {
        getLogger(AppLog.tag, AppLog.subTag, AppLog.quiet).logWarn(tag, message);
    }

    public static void logError(String tag, String message) {
        getLogger(AppLog.tag, AppLog.subTag, AppLog.quiet).logError(tag, message);
    }

}
