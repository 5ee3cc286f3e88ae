package com.zalrirel.android.util;

import android.content.Context;

import java.io.File;

public class AppLog {

    private static FileLogger logger;
    private static Context appContext;
    private static String tag;
    private static String subTag;
    private static boolean logToFile = true;

    private AppLog() {
    }

    /**
     * Lazily creates one shared FileLogger; the arguments only matter on the first call, so
     * configure must run before any log call to take effect.
     */
    private static FileLogger getLogger(String tag, String subTag, boolean logToFile) {
        synchronized (AppLog.class) {
            if (AppLog.logger == null) {
                // The fourth constructor parameter is named quiet, so the logToFile flag given
                // here is passed in as quiet.
                AppLog.logger = new FileLogger(appContext, tag, subTag, logToFile);
            }
        }
        return AppLog.logger;
    }

    /**
     * Changing settings after the first log call does not affect the already created logger.
     */
    public static void configure(Context context, String tag, String subTag, boolean logToFile) {
        appContext = context;
        AppLog.tag = tag;
        AppLog.subTag = subTag;
        AppLog.logToFile = logToFile;
    }

    public static void addMutedTag(String tag) {
        getLogger(AppLog.tag, AppLog.subTag, AppLog.logToFile).addMutedTag(tag);
    }

    public static void logVerbose(String tag, String message) {
        getLogger(AppLog.tag, AppLog.subTag, AppLog.logToFile).logVerbose(tag, message);
    }

    public static void logDebug(String tag, String message, Throwable t) {
        getLogger(AppLog.tag, AppLog.subTag, AppLog.logToFile).logDebug(tag, message, t);
    }

    /**
     * These accessors use the logger field directly and throw NullPointerException if no log call
     * has created it yet.
     */
    public static void setLogToFile(boolean v) {
        logger.setLogToFile(v);
    }

    public static boolean isLogToFile() {
        return logger.isLogToFile();
    }

    public static File getLogFile() {
        return logger.getLogFile();
    }

    public static void logDebug(String tag, String message) {
        getLogger(AppLog.tag, AppLog.subTag, AppLog.logToFile).logDebug(tag, message);
    }

    public static void logWarn(String tag, String message, Throwable t) {
        getLogger(AppLog.tag, AppLog.subTag, AppLog.logToFile).logWarn(tag, message, t);
    }

    public static void logInfo(String tag, String message) {
        getLogger(AppLog.tag, AppLog.subTag, AppLog.logToFile).logInfo(tag, message);
    }

    public static void logError(String tag, String message, Throwable t) {
        getLogger(AppLog.tag, AppLog.subTag, AppLog.logToFile).logError(tag, message, t);
    }

    public static void logWarn(String tag, String message) {
        getLogger(AppLog.tag, AppLog.subTag, AppLog.logToFile).logWarn(tag, message);
    }

    public static void logError(String tag, String message) {
        getLogger(AppLog.tag, AppLog.subTag, AppLog.logToFile).logError(tag, message);
    }

}
