/*
 * Lists connectable heater devices in state 3, each with a switch that turns the device's
 * indicator on or off. onStart rebuilds the list from the presenter and sorts it. Update callbacks
 * then add or remove entries through addIndicatorDevice, or re-sort the list on operation 10003.
 * The inner adapter draws each row from the shared list and binds a listener that holds that row's
 * device.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Switch;
import android.widget.TextView;

import com.zalrirel.android.app.base.app.DeviceListFragment;
import com.zalrirel.android.ble.connection.DeviceEngine;
import com.zalrirel.android.heater.HeaterDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IndicatorFragment extends DeviceListFragment implements
		OnClickListener {

	private List<HeaterDevice> indicatorDevices = new ArrayList<HeaterDevice>();

	/**
	 * A device is added only when it is in state 3, connectable and not already listed. The return
	 * value is true only when the list grew, and onDeviceUpdated uses it to skip a pointless
	 * refresh.
	 */
	private boolean addIndicatorDevice(HeaterDevice device) {
		if (device.getState() == 3
				&& device.isConnectable() && !indicatorDevices.contains(device)) {
			indicatorDevices.add(device);
			return true;
		}
		return false;
	}

	@Override
	public void onDeviceAdded(DeviceEngine paramDevice) {
        return;}

	@Override
	public void onDeviceUpdated(DeviceEngine paramDevice, int operation, Object params) {
		// Operation 10000 changes membership by state; operation 10003 only re-sorts; every other
		// operation returns without a refresh.
		switch (operation) {
		// An addition here is appended at the end without sorting, so the list can stay out of
		// comparator order until a 10003 update or the next onStart.
		case 10000:
			if (paramDevice.getState() == 3) {
				if (!addIndicatorDevice((HeaterDevice) paramDevice)) {
					return;
				}
			} else if (!indicatorDevices.remove(paramDevice)) {
				return;
			}
			break;
		case 10003:
			Collections.sort(indicatorDevices, deviceComparator);
			break;
		default:
			return;
		}
		((IndicatorAdapter) getListAdapter()).notifyDataSetChanged();
	}

	@Override
	protected String getLogTag() {
		return "FragmentIndicator";
	}

	@Override
	public void onDeviceDeleted(DeviceEngine paramDevice) {
		if (indicatorDevices.remove(paramDevice)) {
			((IndicatorAdapter) getListAdapter()).notifyDataSetChanged();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setListAdapter(new IndicatorAdapter(getActivity()));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			getFragmentManager().popBackStack();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_indicator, container, false);
		view.findViewById(R.id.back).setOnClickListener(this);
		((TextView) view.findViewById(R.id.title)).setText(R.string.indicator_led);
		return view;
	}

    @Override
    public void onStart() {
        super.onStart();
        indicatorDevices.clear();
        // Each device goes through the same checks used at runtime, so a device that is not
        // connectable never appears even when its state is 3.
        for (DeviceEngine device : presenter.getDevices().values()) {
        	addIndicatorDevice((HeaterDevice) device);
        }
        Collections.sort(indicatorDevices, deviceComparator);
        ((IndicatorAdapter) getListAdapter()).notifyDataSetChanged();
    }

	private class IndicatorAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public IndicatorAdapter(Context context) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return indicatorDevices.size();
		}

		@Override
		public Object getItem(int position) {
			return indicatorDevices.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater
						.inflate(R.layout.list_item_indicator, parent, false);
			}
			TextView name = (TextView) convertView.findViewById(R.id.name);
			Switch indicatorSwitch = (Switch) convertView
					.findViewById(R.id.indicator_switch);
			// The old listener is removed before setChecked. Otherwise, setting the switch for a
			// recycled row would call setIndicator on the device that row showed before.
			indicatorSwitch.setOnCheckedChangeListener(null);
			HeaterDevice device = indicatorDevices.get(position);
			name.setText(device.getDeviceName());
			indicatorSwitch.setChecked(device.isIndicatorOn());
			indicatorSwitch.setOnCheckedChangeListener(new CheckedChangeListener(
					device));
			return convertView;
		}

		private class CheckedChangeListener implements
				OnCheckedChangeListener {

			/**
			 * The device is captured per row, so a toggle always goes to the device shown when the
			 * row was bound.
			 */
			private HeaterDevice device;

			public CheckedChangeListener(HeaterDevice device) {
				this.device = device;
			}

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				device.setIndicator(isChecked);
			}
		}
	}
}
