/*
 * Non-cancelable dialog that starts a firmware update for its device once onDeviceConnected runs,
 * then follows that device's events to show progress and close. Progress events move a percentage
 * bar and text; reaching 1, a state change to any value other than 3, or error 20002 shows at most
 * one OkDialog with the outcome and dismisses this dialog. The cancel button cancels the update on
 * the device. The screen is kept on from connection until onStop.
 */
package com.zalrirel.android.app.base.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrirel.android.ble.connection.DeviceEngine;
import com.zalrirel.android.app.base.service.FirmwareUpdateHelper;
import com.zalrirel.android.util.AppLog;

/**
 * This class triggers the firmware update and shows its progress.
 */
public class FirmwareUpdateDialog extends DeviceDialogFragment implements DialogInterface.OnClickListener {

    private ProgressBar progressBar;
    private TextView statusText;
    /**
     * Read from the arguments in onCreate; when null, the file name comes from
     * FirmwareUpdateHelper instead.
     */
    private Uri firmwareUri;
    /**
     * Makes repeated onDeviceConnected calls start the update only once per dialog instance.
     */
    private boolean updateStarted;
    /**
     * Last reported fraction, shown times 100: 0.456 sets the bar to 45 after truncation and
     * passes 45.6 to the percent string.
     */
    private float progress;
    private OkDialog resultDialog;

    public FirmwareUpdateDialog() {
        setCancelable(false);
    }

    private void showResultDialog(int message) {
        AppLog.logDebug("DialogFirmwareUpdate", "showFirmwareUpdateResultDialog()");
        // Only the first result creates a dialog; resultDialog is never cleared, so later results
        // from this instance show nothing.
        if (resultDialog == null) {
            resultDialog = new OkDialog();
            Bundle extras = new Bundle();
            extras.putCharSequence("key.title", device.getDeviceName());
            extras.putCharSequence("key.content", getActivity().getString(message));
            resultDialog.setArguments(extras);
            resultDialog.setOkListener(new OkDialog.OkListener() {
                @Override
                public void onOk() {
                    resultDialog.dismiss();
                }
            });
            resultDialog.show(getFragmentManager(), "DialogOk");
        }
    }

    @Override
    public void onDeviceAdded(DeviceEngine device) {

    }

    @Override
    public void onDeviceUpdated(DeviceEngine device, int code, Object obj) {
        AppLog.logDebug("DialogFirmwareUpdate", "onDeviceUpdated(" + device.getAddress() + ", " + code + ", " + obj + ")");
        // Events from other devices are ignored; addresses are compared with equals, not by
        // reference.
        if (!device.getAddress().equals(this.device.getAddress())) {
            return;
        }
        switch (code) {
            case 10005:
                // obj must be a Float for this code.
                progress = (float) obj;
                progressBar.setProgress((int) (progress * 100));
                statusText.setText(getActivity().getString(R.string.firmware_update_percent, progress * 100));
                // Needs exactly 1 here; the code 10000 path below accepts within 0.01, so progress
                // 0.995 gets firmware_update_success_2 there when the state changes.
                if (progress == 1) {
                    showResultDialog(R.string.firmware_update_success);
                    dismissDialog();
                }
                break;
            case 10000:
                // A value of 3 keeps the dialog open; any other value closes it.
                if ((int) obj != 3) {
                    if (Math.abs(1 - progress) < 0.01f) {
                        showResultDialog(R.string.firmware_update_success_2);
                    }
                    // The dialog closes whether or not the update finished.
                    dismissDialog();
                }
                break;
            case 10001:
                // Other error codes leave the dialog open.
                if ((int) obj == 20002) {
                    showResultDialog(R.string.firmware_update_fail);
                    dismissDialog();
                }
                break;
        }
    }

    @Override
    public void onDeviceDeleted(DeviceEngine device) {

    }

    @Override
    protected String getDialogTag() {
        return "DialogFirmwareUpdate";
    }

    @Override
    protected void onDeviceConnected() {
        // Keep the screen on while updating.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (!updateStarted) {
            updateStarted = true;
            if (firmwareUri == null) {
                device.startFirmwareUpdate(FirmwareUpdateHelper.getNewFirmwareFileName(device));
            } else {
                device.startFirmwareUpdate(firmwareUri);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View updateLayout = inflater.inflate(R.layout.dialog_firmware_update, null);
        // Kept in fields so onDeviceUpdated can write progress into them.
        progressBar = (ProgressBar) updateLayout.findViewById(R.id.firmware_update_progress_bar);
        statusText = (TextView) updateLayout.findViewById(R.id.firmware_update_text);
        return builder.setTitle(device.getDeviceName())
                .setView(updateLayout)
                .setNegativeButton(R.string.cancel, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The only button is cancel: the firmware update is cancelled, then the dialog closes.
        device.cancelFirmwareUpdate();
        dismissDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set; a missing key gives null and selects the helper's file name.
        firmwareUri = getArguments().getParcelable("firmware_file_uri");
    }

    @Override
    public void onStop() {
        super.onStop();

        // Let the screen turn off again.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
