/*
 * Controls a heater's speaker through channels of the device's W31x connection: a music on/off
 * switch, a pairing button and a volume seek bar. onCreate takes the connection. onCreateDialog
 * finds the music, pairing and volume channels and sizes the seek bar for the hardware version.
 * The click and seek handlers write to those channels. Device events then refresh the views or
 * close the dialog, and musicOn is re-read from the music channel on event 10200.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalrirel.android.app.base.app.DeviceDialogFragment;
import com.zalrirel.android.app.base.app.OkCancelDialog;
import com.zalrirel.android.app.base.app.OkCancelDialog.OkCancelListener;
import com.zalrirel.android.app.heater.service.Heater2Device;
import com.zalrirel.android.ble.connection.DeviceEngine;
import com.zalrirel.android.device.control.AbstractDeviceController.Channel;
import com.zalrirel.android.device.base.AbstractW31xDevice;
import com.zalrirel.android.device.base.AbstractW31xDevice.ChannelValueNode;
import com.zalrirel.android.device.base.AbstractW31xDevice.FixedNode;

public class SpeakerSettingDialog extends DeviceDialogFragment implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {

    private AbstractW31xDevice connection;
    private FixedNode musicSetting;
    private FixedNode pairingSetting;
    private ChannelValueNode volumeSetting;
    /**
     * Added to the seek bar progress to get the device's volume value; it is set in
     * onCreateDialog.
     */
    private int volumeOffset;

    private boolean musicOn;

    private SeekBar volumeSeekBar;
    private View dialogView;

    @Override
    protected String getDialogTag() {
        return "DialogMusicSetting";
    }

    @Override
    protected void onDeviceConnected() {
        updateViews(dialogView);
    }

    /**
     * The power text shows power_off while music is on and power_on while it is off. The bar
     * position is the device value minus the offset: for example, 60 on hardware version 1 gives
     * progress 12.
     */
    private void updateViews(View dv) {
        ((ImageView) dv.findViewById(R.id.power_icon)).setImageResource(
                musicOn ? R.drawable.bt_speaker_switch_on_2_ic : R.drawable.bt_speaker_switch_off_2_ic);
        ((TextView) dv.findViewById(R.id.power_text)).setText(musicOn ?
                R.string.power_off : R.string.power_on);

        volumeSeekBar.setProgress(volumeSetting.getScreenValue() - volumeOffset);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.cancel_dialog) {
            dismiss();
        } else if (viewId == R.id.pairing) {
            // The pairing relay is switched on only when it is not already active, but the guide
            // is shown on every tap.
            if (!pairingSetting.isActive()) {
                pairingSetting.setRelay(true);
            }
            showPairingGuide();
        } else if (viewId == R.id.music_on_off) {
            // The local flag flips and is sent at once. The views are redrawn only when event
            // 10200 reports the channel state.
            musicOn = !musicOn;
            musicSetting.setRelay(musicOn);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater)
                getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialogView = inflater.inflate(R.layout.dialog_bt_speaker_setting_2, null);
        ImageView cancelView = (ImageView) dialogView.findViewById(R.id.cancel_dialog);

        dialogView.findViewById(R.id.music_on_off).setOnClickListener(this);
        dialogView.findViewById(R.id.pairing).setOnClickListener(this);
        volumeSeekBar = (SeekBar) dialogView.findViewById(R.id.volume_seekbar);

        // Must run before the seek bar is used, since updateViews and the volume handlers read the
        // channels it finds.
        loadSettings();

        // volume range and offset depend on the hardware version
        int volumeMax;
        // Version 1 maps progress 0..36 to values 48..84, and version 2 maps 0..15 to 0..15. Any
        // other version throws, so the dialog is not built.
        switch (connection.getHardwareVersion()) {
            case 1:
                volumeMax = 36;
                volumeOffset = 48;
                break;
            case 2:
                volumeMax = 15;
                volumeOffset = 0;
                break;
            default:
                throw new RuntimeException();
        }

        volumeSeekBar.setMax(volumeMax);
        volumeSeekBar.setOnSeekBarChangeListener(this);
        cancelView.setOnClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        return builder.setView(dialogView).create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getConnection() supplies the W31x view of the device. onCreateDialog depends on it already
        // being set.
        connection = ((Heater2Device) device).getConnection();
    }

    /**
     * Picks channels by type and index: fixed node 1 is music, fixed node 2 is pairing and value
     * node 1 is volume. Other channels are ignored.
     */
    private void loadSettings() {
        for (Channel channel : connection.getChannelList()) {
            if (channel instanceof FixedNode) {
                switch (channel.getIndex()) {
                    case 1:
                        musicSetting = (FixedNode) channel;
                        musicOn = musicSetting.isActive();
                        break;
                    case 2:
                        pairingSetting = (FixedNode) channel;
                        break;
                }
            } else if (channel instanceof ChannelValueNode) {
                if (channel.getIndex() == 1) {
                    volumeSetting = (ChannelValueNode) channel;
                }
            }
        }
    }

    private void showPairingGuide() {
        OkCancelDialog dialog = new OkCancelDialog();

        Bundle args = new Bundle();
        args.putCharSequence("key.title", device.getDeviceName());
        args.putCharSequence("key.content", getString(R.string.pairing_guide));
        args.putCharSequence("key.positive_button.text",
                getString(R.string.setting));
        args.putCharSequence("key.negative_button.text",
                getString(R.string.exit));
        dialog.setArguments(args);

        dialog.setOkCancelListener(new OkCancelListener() {
            @Override
            public void onOk() {
                // Opens the system Bluetooth settings so the user can pair the speaker there.
                startActivity(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS), null);
                dismiss();
            }

            @Override
            public void onCancel() {
                dismiss();
            }
        });
        dialog.show(getFragmentManager(), "DialogOkCancel");
    }

    /**
     * Holds the latest device value from the seek bar until the touch ends.
     */
    private int seekProgress;

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // This also runs when updateViews sets the progress. Only onStopTrackingTouch sends a
        // value, so those refreshes never write to the device.
        seekProgress = progress + volumeOffset;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // One write per drag, at release: for example, progress 20 on version 1 sends 68.
        volumeSetting.setScreenValue(seekProgress);
    }

    @Override
    public void onDeviceAdded(DeviceEngine device) {

    }

    @Override
    public void onDeviceUpdated(DeviceEngine device, int what, Object arg1) {
        if (device != this.device) {
            return;
        }

        switch (what) {
            case 10000:
                // Connection event 10000 with state 5 closes the dialog.
                if ((Integer) arg1 == 5) {
                    dismissDialog();
                }
                break;
            case 10200:
                // Re-reading musicOn from the channel keeps the icon and text matched to the
                // device after a toggle.
                musicOn = musicSetting.isActive();
                updateViews(dialogView);
                break;
        }
    }

    @Override
    public void onDeviceDeleted(DeviceEngine device) {

    }
}
