/*
 * Lists the heater devices that suit one settings action and opens that action's screen for the
 * device the user taps. The action comes from the "key.filter" argument: 0 is tilt sensitivity, 1
 * password change, 2 rename and 3 firmware feedback. addDevice applies the matching rule, and
 * onListItemClick opens the matching screen. onStart rebuilds and sorts the list from the
 * presenter's devices, and device callbacks then add, remove and re-sort entries. Each chosen
 * screen replaces the settings container and is put on the back stack.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrirel.android.app.base.app.DeviceListFragment;
import com.zalrirel.android.app.base.app.FeedbackFragment;
import com.zalrirel.android.app.heater.service.Heater3Device;
import com.zalrirel.android.ble.connection.DeviceEngine;
import com.zalrirel.android.heater.HeaterDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChooseDeviceFragment extends DeviceListFragment implements View.OnClickListener {

    private List<HeaterDevice> devices = new ArrayList<HeaterDevice>();
    /**
     * Stays -1 until onActivityCreated reads the argument. With -1 or any value outside 0 to 3,
     * addDevice accepts nothing and taps do nothing.
     */
    private int filterMode = -1;

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The position indexes the same list the adapter shows, so it always names the tapped row.
        HeaterDevice heater = devices.get(position);
        switch (filterMode) {
            case 0:
                showTiltSensitivityFragment(heater);
                break;
            case 1:
                showChangePasswordFragment(heater);
                break;
            case 2:
                showRenameFragment(heater);
                break;
            case 3:
                showFirmwareFeedback(heater);
                break;
        }
    }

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
        View root = inflater.inflate(R.layout.fragment_choose_device, container,
                false);

        root.findViewById(R.id.back).setOnClickListener(this);
        ((TextView) root.findViewById(R.id.title)).setText(R.string.choose_device);

        return root;
    }

    @Override
    public void onDeviceAdded(DeviceEngine device) {

    }

    @Override
    public void onDeviceUpdated(DeviceEngine device, int what, Object arg1) {
        switch (what) {
            case 10000:
                boolean added;
                // A device in any state other than 3 is removed. The list is refreshed only when
                // it actually changed, and an added device sits at the end until the next sort.
                if (device.getState() == 3) {
                    added = addDevice((HeaterDevice) device);
                } else {
                    added = devices.remove(device);
                }

                if (!added) {
                    break;
                }
                ((ChooseDeviceAdapter) getListAdapter()).notifyDataSetChanged();
                break;
            case 10003:
                Collections.sort(devices, deviceComparator);
                ((ChooseDeviceAdapter) getListAdapter()).notifyDataSetChanged();
                break;
        }
    }

    /**
     * Returns true only when the device is in state 3, passes the current mode's rule and is not
     * already listed; the device is then appended.
     */
    private boolean addDevice(HeaterDevice heater) {
        if (heater.getState() == 3) {
            switch (filterMode) {
                case 0:
                    // Mode 0 also requires a supported model. Reaching the break leads to the add;
                    // every other outcome rejects the device.
                    if (heater.isSupportedModel() && !devices.contains(heater)
                            && !Heater3Device.isStandardMode(heater)) {
                        break;
                    }
                    return false;
                case 1:
                case 2:
                    // Modes 1 and 2 share one rule: the device is not listed yet and is not in
                    // standard mode according to Heater3Device.
                    if (!devices.contains(heater) && !Heater3Device.isStandardMode(heater)) {
                        break;
                    }
                    return false;
                case 3:
                    // Mode 3 accepts any unlisted device in state 3, whatever its model or mode.
                    if (devices.contains(heater)) {
                        return false;
                    }
                    break;
                default:
                    return false;
            }
            devices.add(heater);
            return true;
        }
        return false;
    }

    @Override
    public void onDeviceDeleted(DeviceEngine device) {
        if (devices.remove(device)) {
            ((ChooseDeviceAdapter) getListAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setListAdapter(new ChooseDeviceAdapter(getActivity()));
        // Read here, before onStart fills the list, because addDevice depends on it. A missing
        // argument gives -1.
        filterMode = getArguments().getInt("key.filter", -1);
    }

    /**
     * Child screens receive the device address under "key.device.address".
     */
    private void showRenameFragment(HeaterDevice heater) {
        RenameFragment fragment = new RenameFragment();

        Bundle args = new Bundle();
        args.putString("key.device.address", heater.getAddress());
        fragment.setArguments(args);

        // Replacing the container and adding the transaction to the back stack lets the back
        // button return to this list.
        getFragmentManager().beginTransaction().replace(R.id.setting_content_container, fragment,
                "FragmentRename").addToBackStack("FragmentRename").commit();
    }

    private void showTiltSensitivityFragment(HeaterDevice heater) {
        TiltSensitivityFragment fragment = new TiltSensitivityFragment();

        Bundle args = new Bundle();
        args.putString("key.device.address", heater.getAddress());
        fragment.setArguments(args);

        getFragmentManager().beginTransaction().replace(R.id.setting_content_container, fragment,
                "FragmentTiltSensitivity").addToBackStack("FragmentTiltSensitivity").commit();
    }

    private void showFirmwareFeedback(HeaterDevice heater) {
        FeedbackFragment fragment = new FeedbackFragment();

        Bundle args = new Bundle();

        // The firmware text is formatted from the three version parts of the device's matched
        // compatibility rule. The feedback screen gets this detail and the device name rather than
        // an address.
        String detail = getString(
                R.string.firmware_version,
                heater.getCompatibilityProfile().getMatchedRule().getFirstVersion(),
                heater.getCompatibilityProfile().getMatchedRule().getSecondVersion(),
                heater.getCompatibilityProfile().getMatchedRule().getThirdVersion());

        String title = heater.getDeviceName();

        args.putString("key.device.detail", detail);
        args.putString("key.device.title", title);
        fragment.setArguments(args);

        getFragmentManager().beginTransaction().replace(R.id.setting_content_container, fragment,
                "FragmentFeedback").addToBackStack("FragmentFeedback").commit();
    }

    private void showChangePasswordFragment(HeaterDevice heater) {
        ChangePasswordFragment fragment = new ChangePasswordFragment();

        Bundle args = new Bundle();
        args.putString("key.device.address", heater.getAddress());
        fragment.setArguments(args);

        getFragmentManager().beginTransaction().replace(R.id.setting_content_container, fragment,
                "FragmentChangePassword").addToBackStack("FragmentChangePassword").commit();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Clearing first means each start lists only the presenter's current devices that pass the
        // filter.
        devices.clear();
        for (DeviceEngine device : presenter.getDevices().values()) {
            addDevice((HeaterDevice) device);
        }
        Collections.sort(devices, deviceComparator);

        ((ChooseDeviceAdapter) getListAdapter()).notifyDataSetChanged();
    }

    @Override
    protected String getLogTag() {
        return "FragmentChooseDevice";
    }

    private class ChooseDeviceAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public ChooseDeviceAdapter(Context context) {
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView != null) {
                view = convertView;
            } else {
                // Rows are inflated without a parent and reused through convertView; only the
                // device name is shown.
                view = inflater.inflate(android.R.layout.simple_list_item_1, null);
            }
            ((TextView) view.findViewById(android.R.id.text1)).setText(devices.get(position).getDeviceName());
            return view;
        }
    }
}
