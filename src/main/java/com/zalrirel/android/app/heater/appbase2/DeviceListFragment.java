/*
 * Keeps a name-sorted list of DeviceEngine objects taken from the presenter and drives a ListView
 * through an inner adapter that reads that same list. onStart rebuilds the list from
 * presenter.getDevices(), and the onDeviceAdded, onDeviceUpdated and onDeviceDeleted callbacks
 * then keep it current, usually ending in notifyDataSetChanged. Each row's views carry their
 * device as a tag, so the fragment's own click, long-click and switch listeners find the device
 * without a position lookup. Turning a switch calls connect or disconnect on the heater, and the
 * one-item popup on a saved row's name hands that device to presenter.removeDevice.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.zalrirel.android.app.base.app.OkDialog;
import com.zalrirel.android.app.base.app.PresenterFragment;
import com.zalrirel.android.app.base.service.FirmwareUpdateHelper;
import com.zalrirel.android.app.heater.service.Heater3Device;
import com.zalrirel.android.ble.connection.DeviceEngine;
import com.zalrirel.android.heater.HeaterDevice;
import com.zalrirel.android.util.AppLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists known heaters with a connect switch for each, shows a firmware warning icon where needed,
 * and offers a long-press delete for saved devices.
 */
public class DeviceListFragment extends PresenterFragment implements
        View.OnClickListener,
        View.OnLongClickListener,
        CompoundButton.OnCheckedChangeListener,
        PopupMenu.OnMenuItemClickListener {

    /**
     * Backing list read directly by DeviceListAdapter, so ListView positions are indexes into it
     * and every change here must be followed by notifyDataSetChanged.
     */
    private List<DeviceEngine> devices = new ArrayList<DeviceEngine>();
    private DeviceListAdapter adapter;
    /**
     * Device of the name last long-pressed, read by onMenuItemClick to know which device to
     * delete.
     */
    private HeaterDevice selectedDevice;

    @Override
    protected String getLogTag() {
        return "FragmentList";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_list, container, false);

        TextView titleTextView = (TextView) rootView.findViewById(R.id.title);
        titleTextView.setText(R.string.heaters);

        ListView listView = (ListView) rootView.findViewById(R.id.device_list);
        // ListView shows this view by itself whenever the adapter count is 0, so nothing extra
        // runs when the last device leaves.
        listView.setEmptyView(rootView.findViewById(R.id.empty_view));
        // Created here because onStart, which runs after onCreateView, calls refreshList and needs
        // a non-null adapter.
        adapter = new DeviceListAdapter();
        listView.setAdapter(adapter);

        // The fragment's onClick serves both this button and the warning icons, and tells them
        // apart by view id.
        rootView.findViewById(R.id.action_fail_to_find_device).setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebuilt on each start so devices that appeared or vanished while the fragment was
        // stopped are picked up.
        loadDevices();
        refreshList();
    }

    private void loadDevices() {
        AppLog.logDebug("FragmentList", "initDeviceList()");
        // Clearing first keeps a second onStart from listing every device twice.
        devices.clear();
        for (DeviceEngine device : presenter.getDevices().values())
            addDeviceIfNeeded(device);
    }

    private void refreshList() {
        // The list is sorted only here, so removals keep name order without a new sort.
        sortDevices();
        adapter.notifyDataSetChanged();
    }

    private boolean addDeviceIfNeeded(DeviceEngine device) {
        AppLog.logDebug("FragmentList", "addDeviceIfNeed(" + device.getAddress() + ")");
        // A device is listed if its state is 1 to 5 or it reports isSaved(). There is no
        // duplicate check, so callers test contains() first.
        if (isAvailable(device) || device.isSaved()) {
            AppLog.logDebug("FragmentList", "add device " + device.getAddress());
            devices.add(device);
            return true;
        }
        return false;
    }

    private void sortDevices() {
        // String.compareTo is case-sensitive: "Zeta" sorts before "alpha" because uppercase
        // letters have lower code values.
        Collections.sort(devices, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareDevices((DeviceEngine) lhs, (DeviceEngine) rhs);
            }

            public int compareDevices(DeviceEngine lhs, DeviceEngine rhs) {
                return lhs.getDeviceName().compareTo(rhs.getDeviceName());
            }
        });
    }

    private boolean isAvailable(DeviceEngine device) {
        // States 0, 6 and any other value fail, so for example a state-6 device is listed only
        // when it is saved.
        int state = device.getState();
        AppLog.logDebug("FragmentList", "isAvailable(" + state + ")");
        return state == 1 ||
                state == 2 ||
                state == 3 ||
                state == 4 ||
                state == 5;
    }

    @Override
    public void onDeviceAdded(DeviceEngine device) {
        // A refresh, which also sorts, runs only when the device was actually appended.
        if (!devices.contains(device) && addDeviceIfNeeded(device))
            refreshList();
    }

    @Override
    public void onDeviceUpdated(DeviceEngine device, int what, Object value) {
        AppLog.logDebug("FragmentList", "onDeviceUpdated(" + device.getAddress() + ", " + what + ", " + value + ")");
        // Only code 10000, whose value is the new state as an Integer, and code 10003 can lead to
        // a redraw; every other code returns with no change.
        switch (what) {
            case 10000:
                int state = (Integer) value;
                // A break in this inner switch falls through into case 10003's break and so
                // reaches the redraw at the end, while a return skips it.
                switch (state) {
                    case 0:
                        // On state 0 a listed device is dropped only if it is not
                        // saved. An unlisted device returns without a redraw.
                        if (devices.contains(device)) {
                            if (!device.isSaved())
                                devices.remove(device);
                        } else
                            return;
                        break;
                    case 1:
                        // State 1 appends an unlisted device and refreshes at once, returning so
                        // the final notify does not run again; an already listed device is just
                        // redrawn.
                        if (!devices.contains(device)) {
                            if (addDeviceIfNeeded(device))
                                refreshList();
                            return;
                        }
                        break;
                    // States 2 and 3 change only how the row looks, so it is redrawn without a
                    // change in membership; any other state, including 4 and 5, returns without a
                    // redraw.
                    case 2:
                    case 3:
                        break;
                    default:
                        return;
                }
            // Also reached by fall-through from the state cases; code 10003 redraws every row
            // without reading value.
            case 10003:
                break;
            default:
                return;
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDeviceDeleted(DeviceEngine device) {
        // An unlisted device is ignored, with no redraw.
        if (devices.contains(device)) {
            devices.remove(device);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The tag holds the row's device, set in getView. A checked switch calls connectDevice(), and
        // an unchecked one calls disconnectDevice().
        HeaterDevice heater = (HeaterDevice) buttonView.getTag();
        if (buttonView.isChecked())
            heater.connectDevice();
        else
            heater.disconnectDevice();
    }

    @Override
    public boolean onLongClick(View v) {
        if (v instanceof TextView) {
            // Only saved rows get this tag and listener. selectedDevice stays set after the
            // menu closes.
            selectedDevice = (HeaterDevice) v.getTag();
            showPopupMenu(v);
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        }
        return false;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The popup holds a single Delete item, so any item click means delete; the row itself
        // leaves the list only through onDeviceDeleted, not here.
        if (selectedDevice != null) {
            presenter.removeDevice(selectedDevice);
            return true;
        }
        return false;
    }

    private void showPopupMenu(View view) {
        // Anchored to the long-pressed name view, so the menu opens beside that row.
        PopupMenu popupMenu = new PopupMenu(getActivity(), view);
        popupMenu.getMenu().add(0, 0, 0, R.string.delete);
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.show();
    }

    @Override
    public void onClick(View v) {
        // The warning branch casts the tag to Heater3Device; getView sets that tag only on rows
        // whose warning icon it shows.
        if (v.getId() == R.id.action_fail_to_find_device)
            showFindDeviceFailedDialog();
        else if (v.getId() == R.id.warning) {
            Heater3Device heater3Device = (Heater3Device) v.getTag();
            // A heater this app can update gets warning_ota, any other warning_ota_update_app_first.
            showMessageDialog(heater3Device, FirmwareUpdateHelper.canForceUpdate(heater3Device) ? R.string.warning_ota : R.string.warning_ota_update_app_first);
        }
    }

    /**
     * Passes the device name as the dialog title and the chosen string as its text, under
     * key.title and key.content.
     */
    private void showMessageDialog(DeviceEngine device, int stringID) {
        OkDialog dialog = new OkDialog();
        Bundle args = new Bundle();
        args.putString("key.title", device.getDeviceName());
        args.putString("key.content", getActivity().getString(stringID));
        dialog.setArguments(args);
        // Uses the same DialogOk tag as the failed-search dialog.
        dialog.show(getActivity().getSupportFragmentManager(), "DialogOk");
    }

    private void showFindDeviceFailedDialog() {
        OkDialog dialog = new OkDialog();
        Bundle args = new Bundle();
        args.putString("key.title", getActivity().getString(R.string.note));
        args.putString("key.content", getActivity().getString(R.string.desc_fail_to_find_device));
        dialog.setArguments(args);
        dialog.show(getActivity().getSupportFragmentManager(), "DialogOk");
    }

    /**
     * Holds no copy of the data; count, items and rows all read the fragment's devices list.
     */
    private class DeviceListAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        /**
         * Default name colour taken from the first row inflated, used to undo the grey set on a
         * disabled row when its view is recycled for another device.
         */
        private int textColor;

        DeviceListAdapter() {
            inflater = LayoutInflater.from(getActivity());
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
            // Position doubles as id, so a device's id changes whenever a sort moves it.
            return position;
        }

        /**
         * Detaches the switch listener before setChecked, so showing a state from data does not
         * call onCheckedChanged and connect or disconnect the device.
         */
        private void applyItemState(View convertView, int nameColor, boolean isCheck, boolean isEnable) {
            TextView nameTextView = (TextView) convertView.findViewById(R.id.name);
            Switch onOffSwitch = (Switch) convertView.findViewById(R.id.connect_switch);
            onOffSwitch.setOnCheckedChangeListener(null);
            nameTextView.setTextColor(nameColor);
            onOffSwitch.setChecked(isCheck);
            onOffSwitch.setEnabled(isEnable);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            DeviceEngine device;

            // Only new rows are inflated; a recycled convertView keeps the previous device's
            // colour, switch, tags and listeners, so each of them is set again below.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_device_list, parent, false);
                TextView nameTextView = (TextView) convertView.findViewById(R.id.name);
                textColor = nameTextView.getCurrentTextColor();
            }

            device = devices.get(position);

            TextView nameTextView = (TextView) convertView.findViewById(R.id.name);
            nameTextView.setText(device.getDeviceName());
            if (device.isSaved()) {
                nameTextView.setTag(device);
                nameTextView.setOnLongClickListener(DeviceListFragment.this);
            } else {
                // A recycled row may still carry the listener of a saved device shown before.
                nameTextView.setOnLongClickListener(null);
            }

            Switch onOffSwitch = (Switch) convertView.findViewById(R.id.connect_switch);
            onOffSwitch.setOnCheckedChangeListener(null);
            onOffSwitch.setTag(device);

            // State 1 shows an enabled, unchecked switch, and states 2 and 3 an enabled, checked
            // one. States 0, 4 and 6 get grey text (Color.GRAY) and a disabled
            // switch. State 5 keeps normal text with a disabled switch.
            switch (device.getState()) {
                case 1:
                    applyItemState(convertView, textColor, false, true);
                    break;
                case 2:
                case 3:
                    applyItemState(convertView, textColor, true, true);
                    break;
                case 0:
                case 4:
                case 6:
                    applyItemState(convertView, Color.GRAY, false, false);
                    break;
                case 5:
                    applyItemState(convertView, textColor, false, false);
                    break;
                // Any other state leaves colour and switch as the reused view had them.
                default:
                    break;
            }

            ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.state_progress_bar);
            // Hidden first so a recycled row from a state-2 or state-5 device does not keep its
            // spinner; only states 2 and 5 show it.
            progressBar.setVisibility(View.GONE);
            switch (device.getState()) {
                case 2:
                case 5:
                    progressBar.setVisibility(View.VISIBLE);
            }

            // Attached again only after setChecked has run, so user taps reach onCheckedChanged
            // and the data-driven update above did not.
            onOffSwitch.setOnCheckedChangeListener(DeviceListFragment.this);

            // The warning icon appears for connected heaters still in standard mode, and a tap opens
            // the firmware message.
            boolean isFirmwareNeedToUpdate = device.isConnected() && Heater3Device.isStandardMode((HeaterDevice) device);
            View warningIconView = convertView.findViewById(R.id.warning);
            if (isFirmwareNeedToUpdate) {
                warningIconView.setTag(device);
                warningIconView.setOnClickListener(DeviceListFragment.this);
                warningIconView.setVisibility(View.VISIBLE);
            } else
                warningIconView.setVisibility(View.GONE);

            return convertView;
        }
    }
}
