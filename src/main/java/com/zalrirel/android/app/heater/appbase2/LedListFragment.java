/*
 * Shows a name-sorted list of heaters that can drive an LED, each row with an on/off light switch
 * and a colour-picker icon. A device is listed only when it is a Heater2Device in state 3, its
 * connection reports getBuzzer() true, and it is not in Heater3Device standard mode; onStart
 * rebuilds the list from the presenter and the device callbacks then add or drop entries. A switch
 * tap writes straight to the device's index-0 CounterNode channel, while the picker icon opens
 * LedFragment for that device's address in the colour tab container, on the back stack. A separate
 * no-device view is toggled by code whenever membership may change.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.graphics.Color;
import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrirel.android.app.base.app.PresenterFragment;
import com.zalrirel.android.app.heater.service.Heater2Device;
import com.zalrirel.android.app.heater.service.Heater3Device;
import com.zalrirel.android.ble.connection.DeviceEngine;
import com.zalrirel.android.device.base.AbstractW31xDevice;
import com.zalrirel.android.device.control.AbstractDeviceController;
import com.zalrirel.android.heater.HeaterDevice;
import com.zalrirel.android.util.AppLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LedListFragment extends PresenterFragment {
    /**
     * Backing list read directly by LedListAdapter; every change needs notifyDataSetChanged and an
     * updateEmptyView call.
     */
    private List<DeviceEngine> devices = new ArrayList<DeviceEngine>();
    private ListView listView;
    private LedListAdapter adapter;
    /**
     * No ListView empty view is set here, so this view's visibility is the only empty-state
     * indicator.
     */
    private RelativeLayout noDeviceView;

    @Override
    protected String getLogTag() {
        return "FragmentLedList";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_led_list, container, false);
        TextView titleTextView = (TextView) rootView.findViewById(R.id.title);
        titleTextView.setText(R.string.colour);
        listView = (ListView) rootView.findViewById(R.id.color_list);
        adapter = new LedListAdapter();
        listView.setAdapter(adapter);
        noDeviceView = (RelativeLayout) rootView.findViewById(R.id.no_device);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        loadDevices();
        refreshList();
        updateEmptyView();
    }

    private void loadDevices() {
        AppLog.logDebug("FragmentLedList", "initDeviceList()");
        devices.clear();
        // Clearing first keeps repeat starts from listing devices twice.
        for (DeviceEngine device : presenter.getDevices().values())
            addDeviceIfNeeded(device);
    }

    private void refreshList() {
        sortDevices();
        adapter.notifyDataSetChanged();
    }

    private boolean addDeviceIfNeeded(DeviceEngine device) {
        AppLog.logDebug("FragmentLedList", "addDeviceIfNeed(" + device.getAddress() + ")");
        if (!isAvailable(device))
            return false;
        // Runs only after isAvailable, which has already required a Heater2Device.
        HeaterDevice heaterDevice = (HeaterDevice) device;
        // Standard-mode heaters are left out even when they pass isAvailable.
        if (Heater3Device.isStandardMode(heaterDevice))
            return false;
        AppLog.logDebug("FragmentLedList", "add device " + device.getAddress());
        devices.add(device);
        return true;
    }

    private void sortDevices() {
        // Rows are ordered by getDeviceName(), which is also the text shown as the row name. A
        // device whose getDeviceName() returns null would make this sort throw.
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
        int state = device.getState();
        AppLog.logDebug("FragmentLedList", "isAvailable(" + state + ")");
        // Only state 3 qualifies here, and the device also needs getBuzzer() from
        // getConnection().
        if (state == 3) {
            HeaterDevice heaterDevice = (HeaterDevice) device;
            // Any other HeaterDevice type returns false, so a state-3 device that is not a
            // Heater2Device is never listed.
            if (heaterDevice instanceof Heater2Device)
                return ((Heater2Device)heaterDevice).getConnection().getBuzzer();
        }
        return false;
    }

    private void removeDevice(DeviceEngine device) {
        // An unlisted device causes no redraw and no empty-view update.
        if (devices.contains(device)) {
            devices.remove(device);
            adapter.notifyDataSetChanged();
            updateEmptyView();
        }
    }

    @Override
    public void onDeviceAdded(DeviceEngine device) {
        // The contains() test comes first because addDeviceIfNeeded appends without checking for
        // duplicates.
        if (!devices.contains(device) && addDeviceIfNeeded(device)) {
            refreshList();
            updateEmptyView();
        }
    }

    @Override
    public void onDeviceUpdated(DeviceEngine device, int what, Object value) {
        // Code 10000 carries the new state as an Integer; codes 10003 and 10200 only redraw rows;
        // any other code returns.
        switch (what) {
            case 10000:
                int state = (Integer) value;
                switch (state) {
                    // After a successful add, refreshList has already notified, so falling into
                    // default returns and skips a second notify; a state-3 device that is already
                    // listed also returns without a redraw.
                    case 3:
                        // A device already in the list is not added a second time, as
                        // addDeviceIfNeeded does not check for duplicates.
                        if (!devices.contains(device) && addDeviceIfNeeded(device)) {
                            refreshList();
                            updateEmptyView();
                        }
                    // Every state other than 0 and 3 returns with no change.
                    default:
                        return;

                    case 0:
                        // remove() on an unlisted device returns false and changes nothing, so no
                        // contains() test is needed; the break then falls through to case 10003's
                        // break and the redraw.
                        devices.remove(device);
                        updateEmptyView();
                        break;

                }
            case 10003:
            case 10200:
                break;
            default:
                return;
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDeviceDeleted(DeviceEngine device) {
        removeDevice(device);
    }

    private void updateEmptyView() {
        // This runs after membership changes and on start.
        noDeviceView.setVisibility((devices.size() == 0) ? View.VISIBLE : View.GONE);
    }

    private class LedListAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public LedListAdapter() {
            this.inflater = LayoutInflater.from(getActivity());
        }

        /**
         * The light image must hold a LevelListDrawable, or the cast fails; level 1 is used for on
         * and 0 for off.
         */
        private void setSwitchLevel(View itemView, boolean on) {
            ImageView swith = (ImageView) itemView.findViewById(R.id.switch_light);
            LevelListDrawable drawable = (LevelListDrawable) swith.getDrawable();
            drawable.setLevel(on ? 1 : 0);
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
        public View getView(final int position, View convertView, ViewGroup parent) {

            if (convertView == null)
                convertView = inflater.inflate(R.layout.list_item_led, parent, false);

            final HeaterDevice device = (HeaterDevice) devices.get(position);

            AbstractW31xDevice.CounterNode counterNode = null;
            // Only a Heater2Device's connection is searched; the first channel that is a
            // CounterNode with index 0 is used, and counterNode stays null when none matches.
            if (device instanceof Heater2Device) {
                List<AbstractDeviceController.Channel> channels = ((Heater2Device) device).getConnection().getChannelList();
                for (AbstractDeviceController.Channel channel : channels) {
                    if (channel instanceof AbstractW31xDevice.CounterNode && channel.getIndex() == 0) {
                        counterNode = (AbstractW31xDevice.CounterNode) channel;
                        break;
                    }
                }
            }

            // Final copy so the click listener, made anew on each bind, acts on this row's
            // channel.
            final AbstractW31xDevice.CounterNode counterForClick = counterNode;

            // show whether the light is on
            boolean isOn = counterForClick!=null && counterForClick.isActive();
            // Set on every bind, because a recycled row keeps the previous device's level.
            setSwitchLevel(convertView, isOn);

            final TextView nameTextView = (TextView) convertView.findViewById(R.id.name);
            nameTextView.setText(device.getDeviceName());

            final ImageView switchBtn = (ImageView) convertView.findViewById(R.id.switch_light);
            // A new listener replaces the recycled row's old one, so taps reach the device now
            // shown in this row.
            switchBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The switch is shown as off when no CounterNode was found, and a tap does
                    // nothing.
                    if (counterForClick == null)
                        return;
                    // An active channel is turned off by writing black with mode 0.
                    if (counterForClick.isActive())
                        counterForClick.setColor(0, Color.BLACK);
                    else {
                        // Turning on from black (an off LED) sets mode 0x70 (112, beat) and keeps
                        // the current colour. With a colour, setColor(0, colour) is called instead.
                        if(counterForClick.getColor() == Color.BLACK)
                            counterForClick.setColor(0x70, counterForClick.getColor());
                        else
                            counterForClick.setColor(0, counterForClick.getColor());
                    }
                }
            });

            ImageView iconView = (ImageView) convertView.findViewById(R.id.pick_color);
            iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LedFragment ledFragment = new LedFragment();

                    Bundle bundle = new Bundle();
                    // LedFragment receives only the device address, not the device object.
                    bundle.putString("key.device.address", device.getAddress());
                    ledFragment.setArguments(bundle);

                    // Replacing tab_color_container puts the editor in the Colour tab's place, and
                    // addToBackStack lets Back return to this list.
                    getFragmentManager().beginTransaction().replace(R.id.tab_color_container, ledFragment, "FragmentLed")
                            .addToBackStack("FragmentLed")
                            .commit();
                }
            });

            return convertView;
        }
    }
}
