/*
 * Runs a firmware update on the dialog's device and shows its progress. When the device connects,
 * onDeviceConnected keeps the screen on and starts the update once, using the Uri from the
 * arguments or, if there is none, the helper's file name for the device. onDeviceUpdated moves
 * through UpdateState as events arrive: a preparing event enters ENTERING_OTA_MODE, progress
 * events move to UPGRADING and disable cancel, and full progress or error 20002 shows a result
 * dialog and sets END. Connection-state events are handled according to the current state. Every
 * path that breaks out of the outer switch ends by dismissing this dialog.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrirel.android.app.base.app.DeviceDialogFragment;
import com.zalrirel.android.app.base.app.OkDialog;
import com.zalrirel.android.app.base.service.FirmwareUpdateHelper;
import com.zalrirel.android.ble.connection.DeviceEngine;
import com.zalrirel.android.util.AppLog;

public class FirmwareUpdateDialog extends DeviceDialogFragment implements DialogInterface.OnClickListener {
    private ProgressBar progressBar;
    private TextView statusText;
    private Uri firmwareUri;

    /**
     * Created at most once. showResultDialog does nothing while this is non-null, so only the
     * first result message appears.
     */
    private OkDialog resultDialog;
    /**
     * Last reported completion fraction from 0 to 1, checked when the connection changes during
     * UPGRADING.
     */
    private float progress;
    /**
     * Keeps disableCancelButton from looking up the button again once it has been disabled.
     */
    private boolean buttonDisabled;
    private UpdateState state=UpdateState.START;
    /**
     * Ensures onDeviceConnected starts the update only on the first call. Later starts come only
     * from the ENTERING_OTA_MODE path.
     */
    private boolean started;


    public FirmwareUpdateDialog() {
        setCancelable(false);
    }

    private void showResultDialog(int successResult) {
        AppLog.logDebug("DialogFirmwareUpdate2", "showFirmwareUpdateResultDialog()");
        if (resultDialog == null) {
            resultDialog = new OkDialog();

            Bundle args = new Bundle();
            args.putCharSequence("key.title", device.getDeviceName());
            args.putCharSequence("key.content", getActivity().getString
                    (successResult));
            resultDialog.setArguments(args);
            resultDialog.setOkListener(new OkDialog.OkListener() {
                @Override
                public void onOk() {
                    resultDialog.dismiss();
                }
            });
            resultDialog.show(getFragmentManager(), "DialogOk");
        }
    }

    private void setState(UpdateState newState){
        state=newState;
    }

    private enum UpdateState{
        START,ENTERING_OTA_MODE,UPGRADING,END
    }

    private void startUpdate(){
        // A null Uri means no firmware file was passed in the arguments.
        if (firmwareUri == null) {
            device.startFirmwareUpdate(FirmwareUpdateHelper.getNewFirmwareFileName(device));
        } else {
            device.startFirmwareUpdate(firmwareUri);
        }
    }

    private void disableCancelButton(){
        if (buttonDisabled) return;
        Dialog dialog=getDialog();
        if (dialog instanceof AlertDialog){
            Button cancelButton = ((AlertDialog)dialog)
                    .getButton(DialogInterface.BUTTON_NEGATIVE);
            // If getButton returns null, the flag stays false, so the next progress event tries
            // again.
            if (cancelButton!=null) {
                cancelButton.setEnabled(false);
                buttonDisabled=true;
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
        View view=getActivity().getLayoutInflater()
                .inflate(com.zalrirel.android.app.base.app.R.layout.dialog_firmware_update,null);
        progressBar=view.findViewById(com.zalrirel.android.app.base.app.R.id.firmware_update_progress_bar);
        statusText=view.findViewById(com.zalrirel.android.app.base.app.R.id.firmware_update_text);

        return builder
                .setTitle(device.getDeviceName())
                .setView(view)
                .setNegativeButton(com.zalrirel.android.app.base.app.R.string.cancel, this)
                .create();
    }

    @Override
    public void onDeviceAdded(DeviceEngine device) {
    }

    @Override
    public void onDeviceUpdated(DeviceEngine device, int message, Object param) {
        AppLog.logDebug("DialogFirmwareUpdate2",  "onDeviceUpdated(" + device.getAddress() + ", " + message +
                ", " + param + ")");
        // Events are matched by address because the engine may be a different object for the
        // same device.
        if (!device.getAddress().equals(this.device.getAddress())) return;

        switch (message){
            case 10000:
                switch (state){
                    case START:
                        // While starting, state 3 is ignored; other states fall through to
                        // dismissDialog.
                        if (((Integer)param)==3){
                            return;
                        }
                        break;
                    case ENTERING_OTA_MODE:
                        int connectState=(Integer)param;
                        switch (connectState){
                            // Connect state 1 reconnects and state 3 starts the update. Every
                            // connection event in this state returns without dismissing.
                            case 1:
                                this.device.connectDevice();
                                return;
                            case 3:
                                startUpdate();
                                return;
                        }
                        return;
                    case UPGRADING:
                        if (((Integer)param)==3){
                            return;
                        }
                        // A connection change within 0.01 of completion shows the second success
                        // message. The dialog is then dismissed either way.
                        if (Math.abs(1.0f-progress)<0.01f){
                            showResultDialog(com.zalrirel.android.app.base.app.R.string.firmware_update_success_2);
                        }
                        break;
                    default:
                        return;
                }
                break;
            case 10005:
                setState(UpdateState.UPGRADING);
                disableCancelButton();
                // Example: a param of 0.42f sets the bar to 42 and formats 42 into the percent
                // text. Only exactly 1.0f shows success and sets END.
                progress=(Float) param;
                progressBar.setProgress((int)(progress*100));
                statusText.setText(getActivity()
                        .getString(com.zalrirel.android.app.base.app.R.string.firmware_update_percent,progress*100));
                if (progress!=1.0f) return;
                showResultDialog(com.zalrirel.android.app.base.app.R.string.firmware_update_success);
                setState(UpdateState.END);
                break;
            case 10001:
                int errorCode=((Integer)param);
                // Any other error code returns early and keeps the dialog open.
                if (errorCode!=20002) return;
                showResultDialog(com.zalrirel.android.app.base.app.R.string.firmware_update_fail);
                setState(UpdateState.END);
                break;
            case 10212:
                // Returns directly so that entering OTA mode does not reach dismissDialog.
                statusText.setText(getActivity().getString(R.string.preparing_upgrade));
                setState(UpdateState.ENTERING_OTA_MODE);
                return;
            default:
                return;
        }

        dismissDialog();
    }

    @Override
    public void onDeviceDeleted(DeviceEngine device) {

    }

    @Override
    protected String getDialogTag() {
        return "DialogFirmwareUpdate2";
    }

    @Override
    protected void onDeviceConnected() {
        // Cleared again in onStop.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (!started){
            started=true;
            startUpdate();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Cancel stops the firmware update and closes the dialog.
        device.cancelFirmwareUpdate();
        dismissDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // May be null, in which case startUpdate uses the helper's file name.
        firmwareUri = getArguments().getParcelable("firmware_file_uri");
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
