/*
 * Drives the colour LED of a Heater2Device through a channel of the device's connection. Its
 * controls are a colour picker, smooth and beat effects, on/off, brightness and saving or loading
 * presets. onCreate takes the connection, and onCreateView picks out the LED channel and wires the
 * controls. bindViews repaints the icons, picker and buttons from that channel when the device
 * connects or an update with operation 10200 arrives. Clicks and picker changes write to the
 * channel through setColor. Preset saving goes through a target-fragment dialog whose result comes
 * back in onActivityResult.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zalrirel.android.app.base.app.DevicePresenterFragment;
import com.zalrirel.android.app.base.app.widget.ColorPicker;
import com.zalrirel.android.app.base.app.widget.ColorPicker.OnColorChangedListener;
import com.zalrirel.android.app.heater.service.Heater2Device;
import com.zalrirel.android.ble.connection.DeviceEngine;
import com.zalrirel.android.device.base.AbstractW31xDevice;
import com.zalrirel.android.device.control.AbstractDeviceController;
import com.zalrirel.android.util.AndroidUtils;

public class LedFragment extends DevicePresenterFragment implements
		OnClickListener, OnColorChangedListener {


	/**
	 * The first CounterNode channel with index 0, found by findLedState. Every bind method and
	 * click handler reads it, so the connection must offer such a channel.
	 */
	private AbstractW31xDevice.CounterNode ledState;
	private AbstractW31xDevice connection;
	/**
	 * Keeps only the most recent preset or save dialog so that dismissDialog can close it when the
	 * device leaves or a result arrives.
	 */
	private DialogFragment dialog;

	/**
	 * Set from a resource in onCreateView, before any bindViews call. It decides whether the save
	 * button's colour is kept in step with the LED.
	 */
	private boolean needSaveButton;

	private void bindViews(View view) {
		bindSmoothIcon(view);
		bindBeatIcon(view);
		bindColorPicker(view);
		bindLedOnOffIcon(view);
		if (needSaveButton) {
			bindSaveButton(view);
		}
		bindPresetButton(view);
	}

	/**
	 * The save button is filled with the LED colour only while the mode value from getRed is 0 and
	 * the colour is not black. For example, mode 61 with red gives a transparent background, while
	 * mode 0 with red gives red.
	 */
	private void bindSaveButton(View view) {
		View saveButton = view.findViewById(R.id.save);
		if (saveButton instanceof TextView) {
			GradientDrawable gradientDrawable = (GradientDrawable) saveButton
					.getBackground();
			gradientDrawable.setColor(ledState.getColor() != Color.BLACK
					&& ledState.getRed() == 0 ? ledState.getColor() : Color.TRANSPARENT);
		}
	}

	private void bindPresetButton(View view) {
		View presetButton = view.findViewById(R.id.preset);
		if (presetButton instanceof TextView) {
			GradientDrawable gradientDrawable = (GradientDrawable) presetButton
					.getBackground();
			gradientDrawable.setColor(Color.TRANSPARENT);
		}
	}

	/**
	 * The search stops at the first match. If the connection has none, ledState keeps whatever
	 * value it already had.
	 */
	private void findLedState() {
		for (AbstractDeviceController.Channel channel : connection.getChannelList()) {
			if (channel instanceof AbstractW31xDevice.CounterNode
					&& channel.getIndex() == 0) {
				ledState = (AbstractW31xDevice.CounterNode) channel;
				break;
			}
		}
	}

	/**
	 * The LevelListDrawable switches images by level: 1 while the channel is active, 0 otherwise.
	 * The smooth and beat icons below use the same scheme.
	 */
	private void bindLedOnOffIcon(View view) {
		LevelListDrawable drawable = (LevelListDrawable) ((ImageView) view
				.findViewById(R.id.led_on_off)).getDrawable();
		drawable.setLevel(ledState.isActive() ? 1 : 0);
	}

	private void bindSmoothIcon(View view) {
		LevelListDrawable drawable = (LevelListDrawable) ((ImageView) view
				.findViewById(R.id.smooth)).getDrawable();
		drawable
				.setLevel(ledState.getRed() == 61 ? 1 : 0);
	}

	private void bindBeatIcon(View view) {
		LevelListDrawable drawable = (LevelListDrawable) ((ImageView) view
				.findViewById(R.id.beat)).getDrawable();
		drawable
				.setLevel(ledState.getRed() == 112 ? 1 : 0);
	}

	private void bindColorPicker(View view) {
		ColorPicker colorPicker = (ColorPicker) view
				.findViewById(R.id.color_picker);
		colorPicker.set(ledState.getColor());
	}

	private void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	private void showPresetDialog() {
		dialog = new ColorPresetDialog();
		Bundle args = new Bundle();
		args.putString("key.device.address", connection.getAddress());
		dialog.setArguments(args);
		dialog.show(getFragmentManager(), "DialogColorLedPreset");
	}

	/**
	 * The dialog receives the existing preset names, a minimum name length of 2, a maximum taken
	 * from getChannelCount, and the current colour. It is targeted at this fragment with request
	 * code 1 so that its result reaches onActivityResult.
	 */
	private void showSaveDialog() {
		dialog = new PresetSaveDialog();
		Bundle args = new Bundle();
		args.putString("device.name", device.getDeviceName());
		args.putStringArray("presets", presetNames());
		args.putInt("preset.name.length.min", 2);
		args.putInt("preset.name.length.max",
				connection.getChannelCount());
		args.putInt("color", ledState.getColor());
		dialog.setArguments(args);
		dialog.setTargetFragment(this, 1);
		dialog.show(getFragmentManager(), "DialogColorLedPresetSave");
	}

	/**
	 * SparseArray keeps its keys in ascending order, so the names come out sorted by preset index.
	 * A later preset with the same index replaces an earlier one. For example, presets with
	 * indexes 2 and 0 give [name0, name2].
	 */
	private String[] presetNames() {
		SparseArray<String> presetNames = new SparseArray<String>();
		for (AbstractDeviceController.Preset preset : connection.getPresetList()) {
			String presetName = preset.getName();
			presetNames.put(preset.getIndex(), presetName);
		}
		String[] presets = new String[presetNames.size()];
		for (int i = 0; i < presets.length; i++) {
			presets[i] = presetNames.valueAt(i);
		}
		return presets;
	}

	@Override
	public void onColorChanged(int color) {
		// A picker change is written to the channel with mode 0 at once, and the save button is
		// repainted if it tracks the colour.
		ledState.setColor(0, color);
		if (needSaveButton) {
			bindSaveButton(getView());
		}
	}

	@Override
	public void onDeviceAdded(DeviceEngine paramDevice) {
        return;
	}

	@Override
	public void onDeviceUpdated(DeviceEngine paramDevice, int operation, Object params) {
		// Updates for other devices are ignored, because this screen serves only the device it was
		// opened for.
		if (paramDevice != device) {
			return;
		}
		switch (operation) {
		case 10000:
			int state = (Integer) params;
			// For operation 10000, params carries an Integer state. Only state 5 closes the open
			// dialog and the fragment; other states change nothing here.
			switch (state) {
			case 5:
				dismissDialog();
				dismissFragment();
				break;
			default:
				break;
			}
			break;
		case 10200:
			bindViews(getView());
			break;
		default:
			break;
		}
	}

	@Override
	public void onDeviceDeleted(DeviceEngine paramDevice) {
        return;
	}

	@Override
	protected void onDeviceConnected() {
		bindViews(getView());
	}

	@Override
	protected String getLogTag() {
		return "FragmentLed";
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			if (resultCode == Activity.RESULT_OK) {
				int presetIndex = data.getIntExtra(
						"preset.index", -1);
				String presetName = data
						.getStringExtra("preset.name");
				AbstractDeviceController.Preset preset;
				// This map is built the same way as presetNames, so valueAt(presetIndex) picks the
				// preset at the position the dialog chose from the list it was given.
				SparseArray<AbstractDeviceController.Preset> presetMap = new SparseArray<AbstractDeviceController.Preset>();
				for (AbstractDeviceController.Preset pre : connection.getPresetList()) {
					presetMap.put(pre.getIndex(), pre);
				}
				// The current colour is rewritten with mode 0 before preset.save(), so the preset
				// stores a static colour even if an effect mode was active.
				ledState.setColor(0, ledState.getColor());
				preset = presetMap.valueAt(presetIndex);
				preset.save();
				if (!preset.getName().equals(presetName)) {
					preset.setName(presetName);
				}
			}
			// The dialog reference is cleared whatever the result code, so a cancelled save also
			// forgets the dialog.
			dismissDialog();
			break;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.back) {
			getFragmentManager().popBackStack();
		} else if (id == R.id.preset) {
			showPresetDialog();
		} else if (id == R.id.save) {
			// Saving is refused while an effect mode is active, and a black (off) colour cannot be
			// saved.
			if (ledState.getRed() != 0 && ledState.isActive()) {
				AndroidUtils.showToast(getActivity(),
						R.string.toast_brightness_change_alert);
				return;
			}
			if (ledState.getColor() != Color.BLACK) {
				showSaveDialog();
			} else {
				AndroidUtils
						.showToast(getActivity(), R.string.color_led_off);
			}
		} else if (id == R.id.brightness_decrease) {
            // Brightness changes only in mode 0 while active. With an effect mode a toast explains
            // why, and when inactive nothing happens.
            if (ledState.getRed() == 0 && ledState.isActive()) {
                ledState.decreaseBrightness();
            } else if (ledState.getRed() != 0 && ledState.isActive() == true) {
                AndroidUtils.showToast(getActivity(), R.string.toast_brightness_change_alert);
            }
		} else if (id == R.id.brightness_increase) {
            if (ledState.getRed() == 0 && ledState.isActive()) {
                ledState.increaseBrightness();
            } else if (ledState.getRed() != 0 && ledState.isActive() == true) {
                AndroidUtils.showToast(getActivity(), R.string.toast_brightness_change_alert);
            }
		} else if (id == R.id.smooth) {
			// mode 61 is the smooth effect
			if (ledState.getRed() == 61) {
				return;
			}
			ledState.setColor(61,
					ledState.getColor());
		} else if (id == R.id.beat) {
			// mode 112 is the beat effect
			if (ledState.getRed() == 112) {
				return;
			}
			ledState.setColor(112,
					ledState.getColor());
		} else if (id == R.id.led_on_off) {
			// Turning on restarts the beat mode with the stored colour.
			if (!ledState.isActive()) {
				ledState.setColor(112,
						ledState.getColor());
			} else {
				// switching off sets mode 0 with black
				ledState.setColor(0,
						Color.BLACK);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// connection is set here in onCreate, which runs before onCreateView calls findLedState. This
		// order must be kept.
		connection = ((Heater2Device) device).getConnection();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_led, container,
				false);
		((TextView) view.findViewById(R.id.title)).setText(R.string.colour);
		// Called before any binding: onDeviceConnected and update 10200 call bindViews later, and
		// every bind step reads ledState.
		findLedState();
		view.findViewById(R.id.back).setOnClickListener(this);
		view.findViewById(R.id.led_on_off).setOnClickListener(this);
		ColorPicker colorPicker = (ColorPicker) view
				.findViewById(R.id.color_picker);
		colorPicker.setOnColorChangedListener(this);
		needSaveButton = getResources().getBoolean(
				R.bool.need_update_save_preset_btn);
		colorPicker.setIndicatorShown(false);
		view.findViewById(R.id.preset).setOnClickListener(this);
		view.findViewById(R.id.save).setOnClickListener(this);
		view.findViewById(R.id.brightness_decrease).setOnClickListener(this);
		view.findViewById(R.id.brightness_increase).setOnClickListener(this);
		view.findViewById(R.id.smooth).setOnClickListener(this);
		view.findViewById(R.id.beat).setOnClickListener(this);
		return view;
	}

}
