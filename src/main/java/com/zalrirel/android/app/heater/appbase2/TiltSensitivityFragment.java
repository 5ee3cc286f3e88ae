/*
 * Shows the current tilt sensitivity of the bound heater and lets the user pick a new value on a
 * seek bar, which is sent to the device when Save is pressed. onCreateView wires the buttons and
 * the seek bar listener. The values are filled in once onDeviceConnected fires. Later events for
 * this heater update the current-value text, show an error toast, or close the screen when the
 * heater's state becomes 5 or the device is deleted.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrirel.android.app.heater.appbase.BaseHeaterActivity;
import com.zalrirel.android.ble.connection.DeviceEngine;
import com.zalrirel.android.util.AndroidUtils;

public class TiltSensitivityFragment extends BaseHeaterActivity implements View.OnClickListener {

    /**
     * Mirrors every progress change into the value label. This includes changes made by
     * setProgress in showCurrentValue, so the label also follows the device value.
     */
    private class SeekBarValueListener implements SeekBar.OnSeekBarChangeListener {

        private TextView valueView;

        public SeekBarValueListener(TextView valueView) {
            this.valueView = valueView;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            valueView.setText(getString(R.string.int_value, progress));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    private void refreshView(View view) {
        showCurrentValue(view);
    }

    /**
     * Writes the device value into both the current-value text and the seek bar. For a sensitivity
     * of 4, the text is tilt_sensitivity_current_value formatted with 4 and the bar moves to 4. If
     * that changes the progress, the value label is updated through the listener as well.
     */
    private void showCurrentValue(View view) {
        int tiltSensitivity = heater.getTiltSensitivity();
        TextView currentTiltSensitivityView = (TextView)view.findViewById(R.id.current_tilt_sensitivity);
        SeekBar seekBar = (SeekBar)view.findViewById(R.id.tilt_sensitivity_seekbar);
        currentTiltSensitivityView.setText(getActivity().getResources().getString(R.string.tilt_sensitivity_current_value, tiltSensitivity));
        seekBar.setProgress(tiltSensitivity);
    }

    @Override
    public void onDeviceAdded(DeviceEngine device) {
    }

    @Override
    public void onDeviceUpdated(final DeviceEngine device, final int what, final Object obj) {
        // Events from any other device are ignored.
        if (heater != device) {
            return;
        }
        switch(what) {
        case 10000:
            if (heater.getState() == 5) {
                dismissFragment();
            }
            break;
        case 10001:
            AndroidUtils.showToast(getContext(), R.string.tilt_sensitivity_set_error, Toast.LENGTH_LONG);
            break;
        case 10703:
            ((TextView)getActivity().findViewById(R.id.current_tilt_sensitivity)).setText(getActivity().getResources().getString(R.string.tilt_sensitivity_current_value, heater.getTiltSensitivity()));
            break;
        }
    }

    @Override
    public void onDeviceDeleted(DeviceEngine device) {
        if (this.device == device) {
            dismissFragment();
        }
    }

    @Override
    protected void onDeviceConnected() {
        // The views exist by now because onCreateView has run, so the device's value can be shown.
        refreshView(getView());
    }

    @Override
    protected String getLogTag() {
        return "FragmentTiltSensitivity";
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back) {
            dismissFragment();
        } else if (id == R.id.action) {
            SeekBar seekBar = (SeekBar)getActivity().findViewById(R.id.tilt_sensitivity_seekbar);
            // Sends only a changed value. With a current value of 3, a bar at 3 sends nothing,
            // while a bar at 5 calls setTiltSensitivity(5).
            if (seekBar.getProgress() != heater.getTiltSensitivity()) {
                heater.setTiltSensitivity(seekBar.getProgress());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tilt_sensitivity, container, false);
        view.findViewById(R.id.back).setOnClickListener(this);
        ((TextView)view.findViewById(R.id.title)).setText(R.string.tilt_sensitivity);
        TextView actionView = (TextView)view.findViewById(R.id.action);
        actionView.setText(R.string.save);
        actionView.setOnClickListener(this);

        SeekBar seekBar = (SeekBar)view.findViewById(R.id.tilt_sensitivity_seekbar);
        TextView valueView = (TextView)view.findViewById(R.id.tilt_sensitivity_seekbar_value);
        // The listener receives the value label so it can show the bar's position while the user
        // drags.
        seekBar.setOnSeekBarChangeListener(new SeekBarValueListener(valueView));
        return view;
    }
}
