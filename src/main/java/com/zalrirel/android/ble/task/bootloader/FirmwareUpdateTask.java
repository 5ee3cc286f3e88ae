/*
 * Runs a firmware update as a chain of subtasks, each started from onDone of the one before. The
 * steps are: parse the file, enable notifications, enter the bootloader and check its name and
 * version, check the flash range, program each row, verify the flash and exit. The field state
 * names the running step (0, 1, then 3 to 8). updatePackage is set in step 1 and used by every
 * later step. A failed check calls onProgress with an error code and starts nothing further.
 */
package com.zalrirel.android.ble.task.bootloader;

import android.net.Uri;

import com.zalrirel.android.config.device.DeviceConfigManager;
import com.zalrirel.android.update.file.command.ReadInfoResponse;
import com.zalrirel.android.update.file.command.ReadRangeResponse;
import com.zalrirel.android.device.task.WriteWorkModeTask;
import com.zalrirel.android.ble.oad.task.BleTask;
import com.zalrirel.android.ble.oad.task.TaskSequence;

public class FirmwareUpdateTask extends TaskSequence {
    /**
     * Only one of filePath and fileUri is set. The Uri constructor leaves filePath null, and
     * ReadUpdateFileTask uses the Uri when it is present.
     */
    private final String filePath;
    private Uri fileUri;
    private UpdateFileData updatePackage;

    public FirmwareUpdateTask(String filePath) {
        this.filePath = filePath;
    }

    public FirmwareUpdateTask(Uri fileUri) {
        this((String) null);
        this.fileUri = fileUri;
    }

    @Override
    public void start() {
        // State 0 means the work mode is being written first. In that state onProgress stays
        // silent, and onDone ends the task: the heater restarts into its bootloader, and the
        // update is started again once it is connected (FirmwareUpdateDialog).
        int state = 1;
        BleTask task;
        // The host must be a DeviceConfigManager. Any work mode other than 1 runs only
        // WriteWorkModeTask instead of the update steps.
        if (((DeviceConfigManager) host).getWorkMode() != 1) {
            host.notifyEvent(10212, null);
            task = new WriteWorkModeTask();
            state = 0;
        } else {
            task = new ReadUpdateFileTask(filePath, fileUri);
        }

        executeSubTask(task, state);
    }

    @Override
    public void onProgress(int status) {
        // Validation failures raised from onDone also pass through here.
        if (state != 0) {
            listener.onProgress(status);
        }
    }

    @Override
    protected String getTaskName() {
        return "FirmwareUpdateTask";
    }

    @Override
    public void onDone() {
        int state;
        BleTask task;
        switch (this.state) {
            case 0://WriteWorkModeTask
                listener.onDone();
                return;
            case 1://ReadUpdateFileTask
                host.notifyEvent(10005, 0.02f);

                updatePackage = ((ReadUpdateFileTask) subTask).getUpdateFile();
                task = new EnableUpdateNotificationTask();
                state = 3;
                break;
            case 3://EnableUpdateNotificationTask
                host.notifyEvent(10005, 0.04f);

                task = new EnterBootloaderTask(updatePackage.getHeader().getSequence());
                state = 4;
                break;
            case 4://EnterBootloaderTask
                host.notifyEvent(10005, 0.06f);

                ReadInfoResponse info = ((EnterBootloaderTask) subTask).getInfo();
                if (info == null) {
                    onProgress(101202);
                    return;
                }

                if (!info.getName().equalsIgnoreCase(updatePackage.getHeader().getName()) ||
                        !info.getVersion().equalsIgnoreCase(updatePackage.getHeader().getVersion())) {
                    onProgress(101202);
                    return;
                }

                // The file needs at least one record, since get(0) would throw on an empty list.
                // The first record's id is passed as the address.
                task = new GetFlashSizeTask(updatePackage.getRecords().get(0).getId(),
                        updatePackage.getHeader().getSequence());
                state = 5;
                break;
            case 5://GetFlashSizeTask
                host.notifyEvent(10005, 0.08f);

                ReadRangeResponse range = ((GetFlashSizeTask) subTask).getRange();
                if (range == null) {
                    onProgress(101205);
                    return;
                }

                // The device range must match exactly: low must equal the first record's address
                // and high the last record's. Otherwise the update stops before any row is
                // written.
                if ((range.getLow() != updatePackage.getRecords().get(0).getAddress()) ||
                        (range.getHigh() != updatePackage.getRecords().get(updatePackage.getRecords().size() - 1).getAddress())) {
                    onProgress(101205);
                    return;
                }

                task = new ProgramRowTask(0, updatePackage.getRecords().get(0),
                        updatePackage.getHeader().getSequence());
                state = 6;
                break;
            case 6://ProgramRowTask

                int index = ((ProgramRowTask) subTask).getRowIndex();//Current index

                // Rows fill progress from 0.08 to 0.98. With 10 records, index 0 gives (90 * 1 /
                // 10 + 8) / 100 = 0.17 and index 9 gives 0.98.
                host.notifyEvent(10005,
                        (90f * (index + 1) / updatePackage.getRecords().size() + 8) / 100);

                // Rows are programmed one at a time in list order, and the flash verify starts
                // only after the last row.
                if (index < (updatePackage.getRecords().size() - 1)) {
                    task = new ProgramRowTask(index + 1, updatePackage.getRecords().get(index + 1),
                            updatePackage.getHeader().getSequence());
                    state = 6;
                    break;
                }

                task = new VerifyFlashTask(updatePackage.getHeader().getSequence());
                state = 7;
                break;
            case 7://VerifyFlashTask
                host.notifyEvent(10005, 1.0f);

                // Progress reaches 1.0 before the verify result is checked, so a null status still
                // ends in an error.
                if (((VerifyFlashTask) subTask).getVerifyStatus() == null) {
                    onProgress(101209);
                    return;
                }

                task = new ExitBootloaderTask(updatePackage.getHeader().getSequence());
                state = 8;
                break;
            case 8:
                listener.onDone();
                return;
            default:
                return;
        }

        executeSubTask(task, state);
    }
}
