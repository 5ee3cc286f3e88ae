/*
 * Loads and parses the update file with no Bluetooth traffic. start reads the file at once and
 * either finishes or reports a fixed error code within the same call. After a successful start,
 * getUpdateFile returns the parsed file.
 */
package com.zalrirel.android.ble.task.bootloader;

import android.net.Uri;
import android.os.Message;

import com.zalrirel.android.ble.oad.task.BleTask;
import com.zalrirel.android.util.AppLog;

import java.io.IOException;
import java.io.InputStream;

class ReadUpdateFileTask extends BleTask {
    private final String filePath;
    private final Uri fileUri;
    private UpdateFileData updateFile;

    ReadUpdateFileTask(String filePath, Uri fileUri) {
        super();

        this.filePath = filePath;
        this.fileUri = fileUri;
    }

    /**
     * Opens the Uri when one is given, else the path from the app assets. An I/O error or a null parse
     * result returns false, and the stream is closed in every case.
     */
    private boolean readUpdateFile(String filePath) {
        InputStream is = null;
        try {
            is = fileUri != null ? host.getContext().getContentResolver().openInputStream(fileUri)
                    : host.getContext().getAssets().open(filePath);

            updateFile = UpdateFileData.parse(is);

            return updateFile != null;
        } catch (IOException ex) {
            AppLog.logDebug("ReadUpdateFileTask", "", ex);
            return false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    AppLog.logDebug("ReadUpdateFileTask", ex.getMessage(), ex);
                }
            }
        }
    }

    @Override
    public void start() {
        // After a failure getUpdateFile returns null, so FirmwareUpdateTask reads it only after
        // onDone.
        if (readUpdateFile(filePath)) {
            listener.onDone();
        } else {
            listener.onProgress(101201);
        }
    }

    /**
     * No device message belongs to this task, so each message is left for other handlers.
     */
    @Override
    public boolean processMessage(Message msg) {
        return false;
    }

    @Override
    public void cancel() {
    }

    UpdateFileData getUpdateFile() {
        return updateFile;
    }

    @Override
    protected String getTaskName() {
        return "ReadUpdateFileTask";
    }
}
