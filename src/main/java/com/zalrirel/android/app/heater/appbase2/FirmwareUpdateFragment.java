/*
 * Shows a list of heater devices in state 3 and lets the user start a firmware update on each one.
 * onStart rebuilds the list from the presenter's devices and sorts it with deviceComparator. After
 * that, state updates add or remove single entries and refresh the adapter. The inner adapter
 * reads the same list to draw one row per device, with its version triple and an update button.
 * The button opens a firmware dialog chosen by the device's runtime type. The adapter must be set
 * in onActivityCreated before onStart or any device callback casts it.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zalrirel.android.app.base.app.DeviceListFragment;
import com.zalrirel.android.app.base.service.FirmwareUpdateHelper;
import com.zalrirel.android.app.heater.service.Heater3Device;
import com.zalrirel.android.ble.connection.DeviceEngine;
import com.zalrirel.android.heater.HeaterDevice;
import com.zalrirel.android.util.AppLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirmwareUpdateFragment extends DeviceListFragment implements
		OnClickListener {

	/**
	 * Read from a boolean resource in onActivityCreated. When it is false, getView disables every
	 * row's update button whatever the device reports.
	 */
	private boolean supportFirmwareUpdate;
	/**
	 * Backing list for the adapter, which reads it directly. Any change here must be followed by
	 * notifyDataSetChanged, or the ListView will show stale rows.
	 */
	private List<HeaterDevice> firmwareDevices = new ArrayList<HeaterDevice>();

	/**
	 * The dialog class depends on the device's runtime type: a Heater3Device gets this package's
	 * FirmwareUpdateDialog and every other device gets the base one. Both receive only the address
	 * under "key.device.address".
	 */
	private void showUpdateDialog(HeaterDevice device) {
		DialogFragment dialog;
		if (device instanceof Heater3Device) {
			dialog = new FirmwareUpdateDialog();
		} else {
			dialog = new com.zalrirel.android.app.base.app.FirmwareUpdateDialog();
		}
		Bundle args = new Bundle();
		args.putString("key.device.address", device.getAddress());
		dialog.setArguments(args);
		dialog.show(getFragmentManager(), "DialogFirmwareUpdate");
	}

	@Override
	public void onDeviceAdded(DeviceEngine paramDevice) {
        return;}

	@Override
	public void onDeviceUpdated(DeviceEngine paramDevice, int operation, Object params) {
        // Only operation 10000 can change which devices belong in the list; every other operation
        // returns before touching it.
        if (operation != 10000) return;
		// State 3 adds the device once and re-sorts the list; any other state removes it. The
		// early returns skip the adapter refresh when nothing changed, for example a second
		// state-3 update for a listed device, or a non-3 update for a device that was never
		// listed.
		switch (paramDevice.getState()) {
		case 3:
			if (!firmwareDevices.contains(paramDevice)) {
				firmwareDevices.add((HeaterDevice) paramDevice);
				Collections.sort(firmwareDevices, deviceComparator);
			} else {
				return;
			}
			break;
		default:
			if (!firmwareDevices.remove(paramDevice)) {
				return;
			}
			break;
		}
		((FirmwareUpdateAdapter) getListAdapter()).notifyDataSetChanged();
	}

	@Override
	protected String getLogTag() {
		return "FragmentFirmwareUpdate";
	}

	@Override
	public void onDeviceDeleted(DeviceEngine paramDevice) {
		if (firmwareDevices.remove(paramDevice)) {
			((FirmwareUpdateAdapter) getListAdapter()).notifyDataSetChanged();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter is created here. The fragment lifecycle calls onStart after
		// onActivityCreated, so the casts in onStart and in the device callbacks find a
		// FirmwareUpdateAdapter.
		setListAdapter(new FirmwareUpdateAdapter(getActivity()));
		supportFirmwareUpdate = getActivity().getResources().getBoolean(
				R.bool.support_firmware_update);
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
		View view = inflater.inflate(R.layout.fragment_firmware_update, container, false);
		view.findViewById(R.id.back).setOnClickListener(this);
		((TextView) view.findViewById(R.id.title)).setText(R.string.firmware_update);
		return view;
	}

    @Override
    public void onStart() {
        super.onStart();
        // The list is rebuilt from scratch on each start so that devices that changed state while
        // the fragment was stopped are picked up. A single sort after the loop replaces per-add
        // sorting.
        firmwareDevices.clear();
        for (DeviceEngine device : presenter.getDevices().values()) {
        	if (device.getState() == 3) {
        		firmwareDevices.add((HeaterDevice) device);
        	}
        }
        Collections.sort(firmwareDevices, deviceComparator);
        ((FirmwareUpdateAdapter) getListAdapter()).notifyDataSetChanged();
    }

	private class FirmwareUpdateAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public FirmwareUpdateAdapter(Activity activity) {
			inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return firmwareDevices.size();
		}

		@Override
		public Object getItem(int position) {
			return firmwareDevices.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused as they are, so the name, version and button state below
			// are always rewritten for the current position.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.list_item_firmware_update, parent, false);
			}
			final HeaterDevice device = firmwareDevices.get(position);
			((TextView) convertView.findViewById(R.id.update_name))
					.setText(device.getDeviceName());
			((TextView) convertView.findViewById(R.id.update_version))
					.setText(getString(R.string.firmware_version, device
							.getCompatibilityProfile().getMatchedRule().getFirstVersion(), device
							.getCompatibilityProfile().getMatchedRule().getSecondVersion(), device
							.getCompatibilityProfile().getMatchedRule().getThirdVersion()));
			Button button = (Button) convertView.findViewById(R.id.button_update);
			// The button is enabled only with support switched on and either a pending update or a
			// forced update allowed in standard mode. For example, support true, hasUpdate false,
			// isStandardMode true and canForceUpdate true gives an enabled button.
			if (supportFirmwareUpdate
					&& (FirmwareUpdateHelper.hasUpdate(device) || (Heater3Device
							.isStandardMode(device) && FirmwareUpdateHelper
							.canForceUpdate(device)))) {
				button.setEnabled(true);
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View paramView) {
						AppLog.logDebug("FragmentFirmwareUpdate",
								"onClick()");
						showUpdateDialog(device);
					}
				});
			} else {
				// A disabled button delivers no clicks, so a listener left over from a recycled
				// row cannot open a dialog for another device.
				button.setEnabled(false);
			}
			return convertView;
		}
	}
}
