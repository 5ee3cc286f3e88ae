/*
 * Writes each message to logcat and, once enabled, to a log file through a Logback file appender
 * on the SLF4J root logger. Debug and verbose messages reach logcat only when not quiet, while
 * info, warn and error always reach it. Any level reaches the file only while file logging is on.
 * A muted tag blocks the file at every level but blocks logcat only for debug and verbose. Turning
 * file logging on resets Logback, deletes the old file and attaches a new appender, which also
 * sets the logger used for file writes.
 */
package com.zalrirel.android.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FileLogger {

    /**
     * Built once from tag and subTag, with null shown as empty; tag "App" and no subTag give
     * "[App][]". It serves as the logcat tag and the first value of each file line.
     */
    private final String tagPrefix;
    private List<String> mutedTags = new ArrayList<>();
    private final File logFile;
    /**
     * Null until attachFileAppender runs; file writes are guarded by logToFile, which only becomes
     * true after that.
     */
    private Logger logger;
    private boolean logToFile;
    // when set, debug and verbose messages are not written to logcat
    private final boolean quiet;

    FileLogger(Context context, String tag, String subTag, boolean quiet) {
        // Below Android N the file goes in the external storage root; from N on it goes under the
        // app's files directory, in a logs subfolder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            this.logFile = new File(Environment.getExternalStorageDirectory(), "app.heater.log");
        } else {
            this.logFile = new File(context.getFilesDir(), "logs/app.heater.log");
        }
        this.tagPrefix = "[" + (tag == null ? "" : tag) + "][" + (subTag == null ? "" : subTag) + "]";
        this.quiet = quiet;
        // logToFile is still false here, so this message can only reach logcat.
        this.logDebug("MyLog", "The path of log file is " + this.logFile.getAbsolutePath());
    }

    private boolean shouldLogToFile(String tag) {
        return logToFile && !mutedTags.contains(tag);
    }

    private void resetLogback() {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Resetting drops the appenders added earlier, so turning file logging on again does not
        // stack a second appender on the same file.
        context.reset();
    }

    private boolean shouldLogToLogcat(String tag) {
        return !quiet && !mutedTags.contains(tag);
    }

    private void attachFileAppender() {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        PatternLayoutEncoder pattern = new PatternLayoutEncoder();
        pattern.setContext(context);
        pattern.setPattern("%d{HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n");
        pattern.start();
        FileAppender<ILoggingEvent> fileAppender = new FileAppender<>();
        fileAppender.setContext(context);
        fileAppender.setFile(logFile.getAbsolutePath());
        fileAppender.setEncoder(pattern);
        fileAppender.start();
        // Attaching to the root logger lets the logger obtained below, named after AppLog, inherit
        // the appender.
        ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("ROOT");
        rootLogger.addAppender(fileAppender);
        this.logger = LoggerFactory.getLogger(AppLog.class);
    }

    private void clearLog() {
        this.logDebug("MyLog", "clearLog()");
        this.resetLogback();
        if (logFile.exists()) {
            logFile.delete();
        }
        // Attaching after the delete makes the appender start a fresh file.
        this.attachFileAppender();
    }

    public void addMutedTag(String tag) {
        this.mutedTags.add(tag);
    }

    public void logDebug(String tag, String message) {
        if (shouldLogToFile(tag)) {
            logger.debug("{} - [{}]{}", tagPrefix, tag, message);
        }
        if (!shouldLogToLogcat(tag)) return;
        Log.i(tagPrefix, "[" + tag + "]" + message);
    }

    public void logDebug(String tag, String message, Throwable t) {
        if (shouldLogToFile(tag)) {
            logger.debug("{} - [{}]{}", tagPrefix, tag, message, t);
        }
        if (!shouldLogToLogcat(tag)) return;
        Log.i(tagPrefix, "[" + tag + "]" + message, t);
    }

    void setLogToFile(boolean v) {
        // Logged before the flag changes, so enabling is not recorded in the file, while disabling
        // is.
        this.logDebug("MyLog", "logToFile(" + v + ")");
        // Only an off-to-on change clears the file. Setting true twice keeps the file, and setting
        // false leaves the appender attached but stops writes through the flag check.
        if (!this.logToFile && v) {
            this.clearLog();
        }
        this.logToFile = v;
    }

    boolean isLogToFile() {
        return this.logToFile;
    }

    public File getLogFile() {
        return logFile;
    }

    public void logInfo(String tag, String message) {
        if (shouldLogToFile(tag)) {
            logger.info("{} - [{}]{}", tagPrefix, tag, message);
        }
        Log.i(tagPrefix, "[" + tag + "]" + message);
    }

    public void logWarn(String tag, String message, Throwable t) {
        if (shouldLogToFile(tag)) {
            logger.warn("{} - [{}]{}", tagPrefix, tag, message, t);
        }
        Log.w(tagPrefix, "[" + tag + "]" + message, t);
    }

    public void logWarn(String tag, String message) {
        if (shouldLogToFile(tag)) {
            logger.warn("{} - [{}]{}", tagPrefix, tag, message);
        }
        Log.w(tagPrefix, "[" + tag + "]" + message);
    }

    public void logError(String tag, String message, Throwable t) {
        if (shouldLogToFile(tag)) {
            logger.error("{} - [{}]{}", tagPrefix, tag, message, t);
        }
        Log.e(tagPrefix, "[" + tag + "]" + message, t);
    }

    public void logError(String tag, String message) {
        if (shouldLogToFile(tag)) {
            logger.error("{} - [{}]{}", tagPrefix, tag, message);
        }
        Log.e(tagPrefix, "[" + tag + "]" + message);
    }

    public void logVerbose(String tag, String message) {
        if (shouldLogToFile(tag)) {
            // Verbose messages go to the file at debug level; only the logcat call uses the
            // verbose level.
            logger.debug("{} - [{}]{}", tagPrefix, tag, message);
        }
        if (!shouldLogToLogcat(tag)) return;
        Log.v(tagPrefix, "[" + tag + "]" + message);
    }

}
