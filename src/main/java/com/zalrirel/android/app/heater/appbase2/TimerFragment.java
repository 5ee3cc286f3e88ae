/*
 * Lists the heaters in state 3 that are not in standard mode, each with a switch and its remaining
 * countdown. Turning a switch on records the device and opens a time picker. The picker's result
 * arrives in onActivityResult, is converted into the number of seconds until that clock time, and
 * is sent to the device. Turning a switch off sends 0 immediately. timerDevices is emptied on each
 * start and then filled only by device state events. Any open picker is closed on start or when
 * its device leaves the list.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.zalrirel.android.app.base.app.PresenterFragment;
import com.zalrirel.android.app.heater.service.Heater3Device;
import com.zalrirel.android.ble.connection.DeviceEngine;
import com.zalrirel.android.heater.HeaterDevice;
import com.zalrirel.android.app.base.app.DeviceListFragment;
import com.zalrirel.android.util.AndroidUtils;
import com.zalrirel.android.util.AppLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class TimerFragment extends PresenterFragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * Kept so the picker can be closed from outside the dialog; it is null when no picker is
     * showing.
     */
    private TimePickerDialogFragment timePickerDialog;
    /**
     * The device the open picker applies to; it is set in onCheckedChanged and read in
     * onActivityResult.
     */
    private HeaterDevice selectedDevice;

    private class TimerAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        /**
         * Rounds any partial minute up, then splits the total into hours and minutes. For 3661
         * seconds, that is 61 minutes plus 1, giving 62 minutes, which becomes 1 hour and 2
         * minutes. For 59 seconds, it gives 0 hours and 1 minute.
         */
        private String formatTimer(int timerSeconds) {
            AppLog.logDebug(getLogTag(), "getTimerString(" + timerSeconds + ")");
            int timerMinutes = timerSeconds / 60 + (timerSeconds % 60 > 0 ? 1 : 0);
            return getString(R.string.timer_value, timerMinutes / 60, timerMinutes % 60);
        }

        @Override
        public int getCount() {
            return timerDevices.size();
        }

        @Override
        public Object getItem(int position) {
            return timerDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            if (convertView == null) {
                v = getView(position, parent);
            } else {
                v = convertView;
            }
            TextView nameView = (TextView)v.findViewById(R.id.name);
            TextView timerTextView = (TextView)v.findViewById(R.id.timer_text);
            Switch timerSwitch = (Switch)v.findViewById(R.id.timer_switch);
            // The listener is detached while the switch is set from device state, so that
            // setChecked does not fire onCheckedChanged and open the picker or send 0. It is
            // reattached afterwards.
            timerSwitch.setOnCheckedChangeListener(null);
            HeaterDevice device = timerDevices.get(position);
            int timerSeconds = device.getHeaterTimerSeconds();
            int power = device.getPower();
            nameView.setText(device.getDeviceName());
            timerTextView.setText(timerSeconds == 0 ? "" : formatTimer(timerSeconds));
            // The switch is checked while a countdown is running. It is enabled if the countdown
            // is running or the power is nonzero, so with both at 0 it is shown off and disabled.
            timerSwitch.setChecked(timerSeconds > 0);
            timerSwitch.setEnabled(timerSeconds != 0 || power != 0);
            // Reset on every bind because rows are recycled; onCheckedChanged reads this tag to
            // know which device the switch belongs to.
            timerSwitch.setTag(device);
            timerSwitch.setOnCheckedChangeListener(TimerFragment.this);
            return v;
        }

        private View getView(int position, ViewGroup parent) {
            // The inflater is created from the activity on first use and then reused.
            if (inflater == null) {
                inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            View v = inflater.inflate(R.layout.list_item_timer, parent, false);
            return v;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean isChecked) {
        HeaterDevice device = (HeaterDevice)view.getTag();
        if (isChecked) {
            selectedDevice = device;
            showTimePicker();
        } else {
            device.setHeaterTimerSeconds(0);
        }
    }

    private void showTimePicker() {
        timePickerDialog = new TimePickerDialogFragment();
        // Request code 0 matches the check in onActivityResult, which receives the chosen time.
        timePickerDialog.setTargetFragment(this, 0);
        timePickerDialog.show(getFragmentManager(), "DialogTimePicker");
    }

    /**
     * The target date is set to today at the chosen hour and minute; its seconds and milliseconds
     * come from its own getInstance call. If now is 22:30 and 06:15 is chosen, the target is not
     * after now, so it moves to tomorrow and the device gets 27900 seconds. If 23:00 is chosen
     * instead, the device gets 1800 seconds.
     */
    private void setTimerFromTime(HeaterDevice device, int hourOfDay, int minute) {
        AppLog.logDebug(getLogTag(), "onTimeSet(..., " + hourOfDay + ", " + minute + ")");
        timePickerDialog = null;
        Calendar now = Calendar.getInstance();
        Calendar target = Calendar.getInstance();
        target.set(Calendar.YEAR, now.get(Calendar.YEAR));
        target.set(Calendar.MONTH, now.get(Calendar.MONTH));
        target.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));
        target.set(Calendar.HOUR_OF_DAY, hourOfDay);
        target.set(Calendar.MINUTE, minute);
        // check if the time has passed in the day
        if (!target.after(now)) {
            target.add(Calendar.DAY_OF_MONTH, 1);
        }
        AppLog.logDebug(getLogTag(), "target=" + target);
        device.setHeaterTimerSeconds((int)((target.getTimeInMillis() - now.getTimeInMillis()) / 1000));
    }

    private void dismissTimePicker() {
        if (timePickerDialog != null) {
            timePickerDialog.dismiss();
            timePickerDialog = null;
        }
    }

    private TimerAdapter timerAdapter;
    private List<HeaterDevice> timerDevices = new ArrayList<HeaterDevice>();

    /**
     * Acts only on listed devices. If the open picker was for this device, the picker is closed
     * too.
     */
    private void removeDevice(DeviceEngine device) {
        if (timerDevices.contains(device)) {
            timerDevices.remove(device);
            timerAdapter.notifyDataSetChanged();
            if (selectedDevice == device) {
                dismissTimePicker();
            }
        }
    }

    @Override
    public void onDeviceAdded(DeviceEngine device) {
    }

    @Override
    public void onDeviceUpdated(DeviceEngine device1, int what, Object obj) {
        HeaterDevice device = (HeaterDevice)device1;
        switch (what) {
        // A state-3 event adds the device unless it is already in the list.
        case 10000:
            // Any state other than 3 removes the device. The standard-mode check only blocks
            // adding, so a device that is already listed is not removed by it.
            if (device.getState() != 3) {
                removeDevice(device);
                return;
            }
            if (Heater3Device.isStandardMode(device)) {
                return;
            }
            if (!timerDevices.contains(device)) {
                timerDevices.add(device);
            }
            // The list is re-sorted after each add so that rows keep the comparator's order.
            Collections.sort(timerDevices, DeviceListFragment.deviceComparator);
            break;
        case 10001:
            // For what 10001, obj is an Integer code. Code 20703 also shows a toast with the
            // maximum countdown in whole hours; for example, 720 minutes gives 12.
            int code = (Integer)obj;
            if (code == 20702) {
                timerAdapter.notifyDataSetChanged();
            } else if (code == 20703) {
                timerAdapter.notifyDataSetChanged();
                AndroidUtils.showToast(getContext(), getString(R.string.timer_value_wrong, device.getCountdownMaxMinutes() / 60));
            }
            break;
        case 10003:
            Collections.sort(timerDevices, DeviceListFragment.deviceComparator);
            break;
        // These events fall through to the shared redraw below; any unlisted event returns without
        // redrawing.
        case 10701:
        case 10702:
            break;
        default:
            return;
        }
        timerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDeviceDeleted(DeviceEngine device) {
        removeDevice(device);
    }

    @Override
    protected String getLogTag() {
        return "FragmentTimer";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 0 comes from this fragment's picker. The extras default to -1 when
        // absent.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                int hourOfDay = data.getIntExtra("key.hour_of_day", -1);
                int minute = data.getIntExtra("key.minute", -1);
                setTimerFromTime(selectedDevice, hourOfDay, minute);
            } else {
                // cancelled, reset switch
                timerAdapter.notifyDataSetChanged();
            }
            dismissTimePicker();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_timer, container, false);
        ((TextView)view.findViewById(R.id.title)).setText(R.string.timer);
        ListView timerList = (ListView)view.findViewById(R.id.timer_list);
        timerList.setEmptyView(view.findViewById(R.id.empty_view));
        // Created here because onStart and the device callbacks call timerAdapter, so the view
        // must exist before them.
        timerAdapter = new TimerAdapter();
        timerList.setAdapter(timerAdapter);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Devices reappear in the list only through later state-3 events, because the list is
        // cleared here and never filled from the presenter directly.
        timerDevices.clear();
        timerAdapter.notifyDataSetChanged();
        dismissTimePicker();
    }
}
