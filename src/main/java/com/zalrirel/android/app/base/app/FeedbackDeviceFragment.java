/*
 * Lists the devices that report state 3 so the user can pick which one a feedback report is about,
 * then opens the feedback form for the chosen device. The private devices list is the only data
 * the adapter reads, so each change to it is followed by notifyDataSetChanged. onStart rebuilds
 * the list from the presenter's devices and sorts it, and the device callbacks keep it current
 * after that. The container id arrives in the arguments and is passed on, so the form replaces
 * this fragment in the same container.
 */
package com.zalrirel.android.app.base.app;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrirel.android.ble.connection.DeviceEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FeedbackDeviceFragment extends DeviceListFragment implements View.OnClickListener {
    /**
     * Backs the adapter. Each qualifying device appears at most once, and the list is in
     * comparator order after onStart or operation 10003.
     */
    private List<DeviceEngine> devices = new ArrayList<>();
    /**
     * Read from the "key.container.id" argument in onCreate, so the fragment must be created with
     * arguments.
     */
    private int containerId;

    public FeedbackDeviceFragment() {

    }

    /**
     * Appends only devices in state 3 that are not already listed. It returns whether the list
     * changed, so callers can skip a needless refresh.
     */
    private boolean addDevice(DeviceEngine device) {
        if (device.getState() == 3 && !devices.contains(device)) {
            devices.add(device);
            return true;
        }

        return false;
    }

    private void showFeedbackFor(DeviceEngine device) {
        FeedbackFragment feedbackFragment = new FeedbackFragment();
        Bundle args = new Bundle();

        // The detail line is the three version numbers of the device's matched compatibility rule,
        // formatted through the firmware_version string.
        String deviceDetail = getString(R.string.firmware_version, device.getCompatibilityProfile().getMatchedRule().getFirstVersion(), device.getCompatibilityProfile().getMatchedRule().getSecondVersion(), device.getCompatibilityProfile().getMatchedRule().getThirdVersion());
        String deviceTitle = device.getDeviceName();
        args.putString("key.device.detail", deviceDetail);
        args.putString("key.device.title", deviceTitle);
        args.putInt("key.container.id", containerId);
        feedbackFragment.setArguments(args);

        // The back stack entry is named "FragmentFeedbackChooseDevice". After sending,
        // FeedbackFragment pops inclusively to "FragmentFeedbackMenu", which also removes this
        // entry.
        getFragmentManager().beginTransaction().replace(containerId, feedbackFragment, "FragmentFeedback").addToBackStack("FragmentFeedbackChooseDevice").commit();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Positions map straight onto devices because the adapter reads the same list.
        DeviceEngine device = devices.get(position);
        showFeedbackFor(device);
    }

    @Override
    public void onDeviceAdded(DeviceEngine device) {

    }

    @Override
    public void onDeviceUpdated(DeviceEngine device, int operation, Object params) {
        // Operation 10000 adds or removes the device according to its current state, and 10003
        // re-sorts. Any other operation returns without touching the list or the adapter.
        switch (operation) {
            case 10000:
                if (device.getState() == 3) {
                    // Returning early when nothing changed avoids redrawing the list. A newly
                    // added device sits at the end until the next sort.
                    if (!addDevice(device)) {
                        return;
                    }
                } else {
                    if (!devices.remove(device)) {
                        return;
                    }
                }
                break;
            case 10003:
                Collections.sort(devices, deviceComparator);
                break;
            default:
                return;
        }

        ((FeedbackDeviceFragment.DeviceAdapter)getListAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onDeviceDeleted(DeviceEngine device) {
        if (devices.remove(device)) {
            ((FeedbackDeviceFragment.DeviceAdapter)getListAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    protected String getLogTag() {
        return "FragmentFeedbackChooseDevice";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is set here, before onStart runs, so the DeviceAdapter casts in onStart and
        // in the device callbacks find it in place.
        setListAdapter(new DeviceAdapter(getActivity()));
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back) {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FeedbackQuestionFragment's openDeviceChooser supplies this id. Without arguments this
        // line cannot read it.
        containerId = getArguments().getInt("key.container.id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feedback_choose_device, container, false);

        view.findViewById(R.id.back).setOnClickListener(this);
        TextView title = (TextView)view.findViewById(R.id.title);
        title.setText(R.string.feedback);

        return view;
    }

    private class DeviceAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public DeviceAdapter(Context context) {
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
            // Ids are just positions, so they change whenever the list is re-sorted.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A recycled row is reused, and only a fresh one is inflated from the platform's
                // single-line layout.
                convertView = inflater.inflate(android.R.layout.simple_list_item_1, null);
            }

            TextView nameView = (TextView)convertView.findViewById(android.R.id.text1);
            nameView.setText(devices.get(position).getDeviceName());

            return convertView;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Clearing first discards entries from a previous start, so devices that left state 3
        // while the fragment was stopped do not linger.
        devices.clear();
        for (DeviceEngine device : presenter.getDevices().values()) {
            addDevice(device);
        }
        Collections.sort(devices, deviceComparator);
        ((DeviceAdapter)getListAdapter()).notifyDataSetChanged();
    }
}
