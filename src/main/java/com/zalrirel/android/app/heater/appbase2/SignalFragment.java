/*
 * Lists the heater devices whose state is 3 or 1 and labels each with a signal-strength word
 * derived from its RSSI. On start, the list is rebuilt from the presenter's devices and sorted,
 * and RSSI refresh is switched on for each listed device; on stop, it is switched off again.
 * Between those points, device events add, remove or redraw entries in selectedDevices, which
 * SignalAdapter reads directly.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrirel.android.app.base.app.DeviceListFragment;
import com.zalrirel.android.ble.connection.DeviceEngine;
import com.zalrirel.android.heater.HeaterDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SignalFragment extends DeviceListFragment implements View.OnClickListener {

    /**
     * Holds no duplicates, because addSignalDevice checks contains before adding. Only onStart
     * sorts it, so devices added later by events are appended at the end.
     */
    private List<HeaterDevice> selectedDevices = new ArrayList<HeaterDevice>();

    /**
     * Returns true only when the device was actually added, so callers redraw the list only when
     * it changed.
     */
    private boolean addSignalDevice(HeaterDevice device) {
        if ((device.getState() == 3 || device.getState() == 1) && !selectedDevices.contains(device)) {
            selectedDevices.add(device);
            return true;
        }
        return false;
    }

    private class SignalAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public SignalAdapter(Context context) {
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return selectedDevices.size();
        }

        @Override
        public Object getItem(int position) {
            return selectedDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            if (convertView == null) {
                v = inflater.inflate(R.layout.list_item_signal, parent, false);
            } else {
                v = convertView;
            }
            TextView nameView = (TextView)v.findViewById(R.id.heater_name);
            HeaterDevice device = selectedDevices.get(position);
            nameView.setText(device.getDeviceName());
            TextView signalStrengthView = (TextView)v.findViewById(R.id.signal_strength);
            // An RSSI of -75 gives good. An RSSI of -80 gives fair, because the test is strictly
            // greater than -80. An RSSI of -90 gives bad.
            int rssi = device.getRssi();
            int strength;
            // 10000 means no signal value yet
            if (rssi == 10000) {
                strength = R.string.waiting;
            } else {
                if (rssi > -80) {
                    strength = R.string.good;
                } else if (rssi > -90) {
                    strength = R.string.fair;
                } else {
                    strength = R.string.bad;
                }
            }
            signalStrengthView.setText(strength);
            return v;
        }
    }

    @Override
    protected String getLogTag() {
        return "FragmentSignal";
    }

    @Override
    public void onDeviceAdded(DeviceEngine device) {
    }

    @Override
    public void onDeviceUpdated(DeviceEngine device, int what, Object obj) {
        // For what 10000, obj holds the new state as an Integer. addSignalDevice checks
        // device.getState() itself, so an event carrying state 2 adds the device only if its
        // current state is 3 or 1. Any other state removes the device.
        switch (what) {
        case 10000:
            int state = (Integer)obj;
            switch (state) {
            case 3:
            case 1:
            case 2:
                if (addSignalDevice((HeaterDevice)device)) {
                    ((SignalAdapter)getListAdapter()).notifyDataSetChanged();
                }
                // Refresh is switched on for every state-3 event, even when the device was already
                // listed.
                if (state == 3) {
                    device.setRefreshRssi(true);
                }
                break;
            default:
                if (selectedDevices.remove(device)) {
                    ((SignalAdapter)getListAdapter()).notifyDataSetChanged();
                }
                break;
            }
            break;
        case 10002:
            ((SignalAdapter) getListAdapter()).notifyDataSetChanged();
            break;
        }
    }

    @Override
    public void onDeviceDeleted(DeviceEngine device) {
        if (selectedDevices.remove(device)) {
            ((SignalAdapter) getListAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set here because the event callbacks and onStart all cast getListAdapter to
        // SignalAdapter.
        setListAdapter(new SignalAdapter(getActivity()));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signal, container, false);
        view.findViewById(R.id.back).setOnClickListener(this);
        ((TextView)view.findViewById(R.id.title)).setText(R.string.signal_strength);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starts from an empty list so that devices left over from a previous start do not linger.
        selectedDevices.clear();
        Iterator<DeviceEngine> it = presenter.getDevices().values().iterator();
        while (it.hasNext()) {
            HeaterDevice device = (HeaterDevice)it.next();
            addSignalDevice(device);
        }
        Collections.sort(selectedDevices, deviceComparator);
        ((SignalAdapter)getListAdapter()).notifyDataSetChanged();
        // RSSI refresh is switched on only after the list is built, so only devices that passed
        // addSignalDevice are refreshed.
        Iterator<HeaterDevice> it2 = selectedDevices.iterator();
        while (it2.hasNext()) {
            it2.next().setRefreshRssi(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Switches refresh off for every device still in the list, mirroring onStart.
        Iterator<HeaterDevice> it2 = selectedDevices.iterator();
        while (it2.hasNext()) {
            it2.next().setRefreshRssi(false);
        }
    }
}
