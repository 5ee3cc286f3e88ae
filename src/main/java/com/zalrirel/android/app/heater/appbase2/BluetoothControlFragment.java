/*
 * Lists heater devices that are in state 3 and report light support, with a switch on each row
 * that reads and writes the Bluetooth-control flag of the device's connection. onStart rebuilds
 * the list from the presenter's devices and sorts it. Device callbacks then keep it current: a
 * state change adds or removes a device, a deletion drops it, and event 10003 re-sorts it. The
 * private adapter renders the shared devices list directly, so every change to that list must be
 * followed by notifyDataSetChanged.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.zalrirel.android.app.base.app.DeviceListFragment;
import com.zalrirel.android.app.heater.service.Heater2Device;
import com.zalrirel.android.ble.connection.DeviceEngine;
import com.zalrirel.android.heater.HeaterDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BluetoothControlFragment extends DeviceListFragment implements
        View.OnClickListener {

    /**
     * Backing list shared with the adapter. addDevice keeps it free of duplicates, and it is
     * ordered by deviceComparator only in onStart and on event 10003.
     */
    private List<HeaterDevice> devices = new ArrayList<HeaterDevice>();

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.back) {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_bluetooth_control, container,
                false);

        root.findViewById(R.id.back).setOnClickListener(this);
        ((TextView) root.findViewById(R.id.title)).setText(R.string.device_bluetooth_control);

        return root;
    }

    @Override
    public void onDeviceAdded(DeviceEngine device) {

    }

    /**
     * Assumes every device reported here is a HeaterDevice, since the add path casts without
     * checking.
     */
    @Override
    public void onDeviceUpdated(DeviceEngine device, int what, Object arg1) {
        switch (what) {
            case 10000:
                boolean added;
                // A device entering state 3 is offered to addDevice, which may still reject it.
                // Any other state removes the device, and "added" then means the list shrank.
                if (device.getState() == 3) {
                    added = addDevice((HeaterDevice) device);
                } else {
                    added = devices.remove(device);
                }

                // When nothing changed, the refresh is skipped; otherwise control falls into the
                // 10603 case. A newly added device stays at the end until the next sort.
                if (!added) {
                    break;
                }
                // the list changed: fall through to refresh it
            case 10603:
                ((BluetoothControlAdapter) getListAdapter()).notifyDataSetChanged();
                break;
            case 10003:
                Collections.sort(devices, deviceComparator);
                ((BluetoothControlAdapter) getListAdapter()).notifyDataSetChanged();
                break;
        }
    }

    /**
     * Accepts a device only if it is in state 3, supports light and is not already listed. Returns
     * whether the list grew, so callers know whether to refresh.
     */
    private boolean addDevice(HeaterDevice heater) {
        if (heater.getState() == 3
                && heater.isLightSupported() && !devices.contains(heater)) {
            devices.add(heater);
            return true;
        }
        return false;
    }

    @Override
    public void onDeviceDeleted(DeviceEngine device) {
        if (devices.remove(device)) {
            ((BluetoothControlAdapter) getListAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is installed here, before onStart runs, because onStart and the device
        // callbacks cast getListAdapter() to it.
        setListAdapter(new BluetoothControlAdapter(getActivity()));
    }

    @Override
    public void onStart() {
        super.onStart();

        // Clearing first means each start reflects the presenter's current devices, not ones kept
        // from an earlier visit.
        devices.clear();
        for (DeviceEngine device : presenter.getDevices().values()) {
            addDevice((HeaterDevice) device);
        }
        Collections.sort(devices, deviceComparator);

        ((BluetoothControlAdapter) getListAdapter()).notifyDataSetChanged();
    }

    private class BluetoothControlAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public BluetoothControlAdapter(Context context) {
            inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just the position, so ids change whenever the list is re-sorted.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView != null) {
                view = convertView;
            } else {
                view = inflater.inflate(R.layout.list_item_bluetooth_control, parent, false);
            }
            TextView nameView = (TextView) view.findViewById(R.id.name);
            Switch bluetoothSwitch =
                    (Switch) view.findViewById(R.id.bluetooth_control_switch);
            // Detaching the old listener first matters on recycled rows. Otherwise setChecked
            // below would fire the previous row's listener and write this row's value to another
            // device.
            bluetoothSwitch.setOnCheckedChangeListener(null);
            TextView descView = (TextView) view.findViewById(R.id.desc_bluetooth_control);

            HeaterDevice device = devices.get(position);
            nameView.setText(device.getDeviceName());
            // Assumes each listed device is a Heater2Device. The switch and the description read
            // the same flag, so they agree when the row is drawn.
            bluetoothSwitch.setChecked(((Heater2Device) device).getConnection().getBluetoothControl());
            bluetoothSwitch.setOnCheckedChangeListener(new CheckedChangeListener(device));
            descView.setText(((Heater2Device) device).getConnection().getBluetoothControl() ? R.string.desc_bluetooth_control_enabled
                    : R.string.desc_bluetooth_control_disabled);
            return view;
        }

        private class CheckedChangeListener implements
                CompoundButton.OnCheckedChangeListener {
            /**
             * A new listener is bound on every getView call, so a toggle always reaches the device
             * shown in that row.
             */
            private HeaterDevice device;

            CheckedChangeListener(HeaterDevice device) {
                this.device = device;
            }

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((Heater2Device) device).getConnection().setBluetoothControl(isChecked);
            }
        }
    }

    @Override
    protected String getLogTag() {
        return "FragmentBluetoothControl";
    }
}
