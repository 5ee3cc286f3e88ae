/*
 * Shows eight color-preset slots for the connected device and lets the user apply, rename or clear
 * them. onCreate takes the device connection, and onCreateDialog inflates the layout and locates
 * the LED channel and the group that applies presets. bindPresets redraws every slot's color and
 * label when the device connects, when it reports preset changes, or when modify mode is toggled.
 * presetIndexOf turns taps into slot numbers. Outside modify mode, a tap applies the preset
 * through the group. In modify mode, a tap opens a rename dialog whose result returns in
 * onActivityResult, and delete buttons clear the slot.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrirel.android.app.base.app.DeviceDialogFragment;
import com.zalrirel.android.app.base.app.RenameDialog;
import com.zalrirel.android.app.heater.service.Heater2Device;
import com.zalrirel.android.ble.connection.DeviceEngine;
import com.zalrirel.android.device.base.AbstractW31xDevice;
import com.zalrirel.android.device.base.AbstractW31xDevice.CounterNode;
import com.zalrirel.android.device.control.AbstractDeviceController.Channel;
import com.zalrirel.android.device.control.AbstractDeviceController.Group;
import com.zalrirel.android.device.control.AbstractDeviceController.Preset;
import com.zalrirel.android.util.AndroidUtils;

public class ColorPresetDialog extends DeviceDialogFragment implements View.OnClickListener {
    /**
     * Taken from the Heater2Device in onCreate; every preset read and write in this dialog goes
     * through it.
     */
    private AbstractW31xDevice connection;
    /**
     * The CounterNode channel whose index is 0. The red, green and blue bytes of each preset value
     * sit one, two and three positions past its index value, so bindPresetView needs this to be
     * set.
     */
    private CounterNode ledState;
    /**
     * When true, delete buttons are visible and tapping a preset renames it instead of applying
     * it. It is reset to false each time the dialog is created.
     */
    private boolean modifyMode;
    /**
     * The group with index 17; onClick applies a chosen preset through it.
     */
    private Group presetPicker;
    private RenameDialog renameDialog;
    private TextView modifyText;
    private View dialogView;

    public ColorPresetDialog(){
        setCancelable(false);
    }

    /**
     * Passes the current name and the length bounds to RenameDialog: at least 2, at most the
     * connection's channel count. Its result returns to this fragment's onActivityResult with
     * request code 0, and key.index names the slot. For example, presetIndex 2 gets the rename
     * title for preset 3.
     */
    private void showRenameDialog(int presetIndex) {
        renameDialog=new RenameDialog();
        Bundle bundle=new Bundle();
        bundle.putString("key.device.name", connection.getDeviceName());
        bundle.putString("key.title",getString(R.string.preset_rename,presetIndex+1));
        bundle.putInt("key.name.length.min",2);
        bundle.putInt("key.name.length.max", connection.getChannelCount());
        bundle.putInt("key.index",presetIndex);
        // The first preset with a matching index supplies the name; if none matches, key.name is
        // omitted.
        for (Preset preset:connection.getPresetList()) {
            if (preset.getIndex()==presetIndex) {
                bundle.putString("key.name",preset.getName());
                break;
            }
        }
        renameDialog.setArguments(bundle);
        renameDialog.setTargetFragment(this,0);
        renameDialog.show(getFragmentManager(),"DialogRename");
    }

    private void refreshPresets(View view){
            bindPresets(view);
    }

    private void bindPresetView(View root,int idIcon,int idDelete,int idText,Preset preset){
        ImageView icon=root.findViewById(idIcon);
        GradientDrawable drawable=(GradientDrawable) ((LayerDrawable)icon.getDrawable())
                .findDrawableByLayerId(R.id.color);
        TextView textView =root.findViewById(idText);
        ImageView delete=root.findViewById(idDelete);
        if (modifyMode) delete.setVisibility(View.VISIBLE);
        else delete.setVisibility(View.GONE);
        int rgb;
        byte[] value=preset.getValue();
        // Example: with an index value of 4, red, green and blue come from value[5], value[6] and
        // value[7]. Each is made unsigned so bytes above 127 do not turn negative.
        rgb=Color.rgb(AndroidUtils.toUnsigned(value[ledState.getIndexValue()+1]),
                AndroidUtils.toUnsigned(value[ledState.getIndexValue()+2]),
                AndroidUtils.toUnsigned(value[ledState.getIndexValue()+3]));
        String textDefault=getString(R.string.preset_index,preset.getIndex()+1);
        // Unset presets, and set presets with no name, show the default label, such as preset 1
        // for index 0.
        textView.setText(preset.isSetup()?(preset.getName()!=null?preset.getName():textDefault):textDefault);
        // When the resource flag is on, pure white is drawn as color 0, which is fully
        // transparent, instead of white.
        drawable.setColor(rgb == Color.WHITE && getResources().getBoolean(R.bool.need_show_transparent_preset)?0:rgb);
        // Unset presets get no icon listener, so taps on them do nothing. The delete listener is
        // attached only in modify mode, when the button is visible.
        if (preset.isSetup()) {
            icon.setOnClickListener(this);
            if (modifyMode) delete.setOnClickListener(this);
        } else {
            icon.setOnClickListener(null);
        }
    }

    /**
     * Each preset is bound to the slot matching its index. Indices outside 0 to 7 are skipped, and
     * a slot with no preset keeps whatever it showed before.
     */
    private void bindPresets(View view) {
        for (final Preset preset : connection.getPresetList()) {
            switch (preset.getIndex()) {
                case 0:
                    bindPresetView(view, R.id.preset_1_icon,R.id.preset_1_delete,R.id.preset_1_text,preset);
                    break;
                case 1:
                    bindPresetView(view, R.id.preset_2_icon,R.id.preset_2_delete,R.id.preset_2_text,preset);
                    break;
                case 2:
                    bindPresetView(view, R.id.preset_3_icon,R.id.preset_3_delete,R.id.preset_3_text,preset);
                    break;
                case 3:
                    bindPresetView(view, R.id.preset_4_icon,R.id.preset_4_delete,R.id.preset_4_text,preset);
                    break;
                case 4:
                    bindPresetView(view, R.id.preset_5_icon,R.id.preset_5_delete,R.id.preset_5_text,preset);
                    break;
                case 5:
                    bindPresetView(view, R.id.preset_6_icon,R.id.preset_6_delete,R.id.preset_6_text,preset);
                    break;
                case 6:
                    bindPresetView(view, R.id.preset_7_icon,R.id.preset_7_delete,R.id.preset_7_text,preset);
                    break;
                case 7:
                    bindPresetView(view, R.id.preset_8_icon,R.id.preset_8_delete,R.id.preset_8_text,preset);
                    break;
            }
        }
    }

    /**
     * Icons map to 0 to 7 and delete buttons to 10 to 17, so onClick can tell them apart by range
     * and recover the slot by subtracting 10. Any other view yields -1.
     */
    private int presetIndexOf(View view){//index: 0-7.delete:10-17
        int index;
        if (view.getId() == R.id.preset_1_icon) {
            index = 0;
        } else if (view.getId() == R.id.preset_2_icon) {
            index = 1;
        } else if (view.getId() == R.id.preset_3_icon) {
            index = 2;
        } else if (view.getId() == R.id.preset_4_icon) {
            index = 3;
        } else if (view.getId() == R.id.preset_5_icon) {
            index = 4;
        } else if (view.getId() == R.id.preset_6_icon) {
            index = 5;
        } else if (view.getId() == R.id.preset_7_icon) {
            index = 6;
        } else if (view.getId() == R.id.preset_8_icon) {
            index = 7;
        } else if (view.getId() == R.id.preset_1_delete) {
            index = 10;
        } else if (view.getId() == R.id.preset_2_delete) {
            index = 11;
        } else if (view.getId() == R.id.preset_3_delete) {
            index = 12;
        } else if (view.getId() == R.id.preset_4_delete) {
            index = 13;
        } else if (view.getId() == R.id.preset_5_delete) {
            index = 14;
        } else if (view.getId() == R.id.preset_6_delete) {
            index = 15;
        } else if (view.getId() == R.id.preset_7_delete) {
            index = 16;
        } else if (view.getId() == R.id.preset_8_delete) {
            index = 17;
        }
        else index = -1;
        return index;
    }

    /**
     * For channels, the last CounterNode with index 0 wins; for groups, the first group with index
     * 17 is taken and the loop stops.
     */
    private void findSpecialPresets(){
        for (Channel channel:connection.getChannelList()){
            if (channel instanceof CounterNode ) {
                if (channel.getIndex()==0)
                    ledState = (CounterNode) channel;
            }
        }
        for (Group group:connection.getGroupList()){
            if (group.getIndex()==17){
                presetPicker=group;
                break;
            }
        }
    }

    /**
     * Clearing the reference means the next rename builds a fresh dialog.
     */
    private void dismissRenameDialog(){
        if (renameDialog!=null){
            renameDialog.dismiss();
            renameDialog=null;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Kept in a field so later device callbacks can rebind presets on the same view.
        dialogView=((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.dialog_color_preset,null);
        ((ImageView)dialogView.findViewById(R.id.cancel)).setOnClickListener(this);
        ImageView modify=dialogView.findViewById(R.id.modify_icon);
        modifyMode=false;
        modify.setOnClickListener(this);
        modifyText=dialogView.findViewById(R.id.modify_text);
        findSpecialPresets();
        return new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .create();
    }

    @Override
    public void onDeviceAdded(DeviceEngine device) {

    }

    @Override
    public void onDeviceUpdated(DeviceEngine device, int message, Object param) {
        // Events from other devices are ignored. Messages 10203 and 10204 redraw all slots from
        // the connection's current preset list.
        if (device != this.device) return;
        switch (message){
            case 10000:
                // Connect state 5 closes the dialog.
                if (((Integer)param)==5) dismissDialog();
                break;
            case 10203:
            case 10204:
                bindPresets(dialogView);
                break;
        }
    }

    @Override
    public void onDeviceDeleted(DeviceEngine device) {

    }

    @Override
    protected String getDialogTag() {
        return "DialogColorLedPreset";
    }

    @Override
    protected void onDeviceConnected() {
        // Redraws the slots from the presets the connection holds at connect time.
        refreshPresets(dialogView);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 matches the one set in showRenameDialog. On OK, the preset with the
        // returned index is renamed only if the name differs. After both OK and cancel, the slots
        // are redrawn and the rename dialog is dropped.
        if (requestCode == 0 ) {
            if (resultCode == Activity.RESULT_OK) {
                int index = data.getIntExtra("key.index",-1);
                String name=data.getStringExtra("key.name");
                for (Preset preset:connection.getPresetList()) {
                    if (preset.getIndex()==index){
                        if (preset.getName() == null || !preset.getName().equals(name))
                            preset.setName(name);
                        break;
                    }
                }
            }
            bindPresets(dialogView);
            dismissRenameDialog();
        }
    }

    @Override
    public void onClick(View v) {
        int presetIndex=presetIndexOf(v);
        // Icon taps use the slot number as a position in the preset list. Presets whose value
        // bytes are all ones are ignored in both modes.
        if (presetIndex>=0&&presetIndex<10) {
            if (!modifyMode && !AndroidUtils.isAllOnes(connection.getPresetList().get(presetIndex).getValue()))
            presetPicker.setPreset(connection.getPresetList().get(presetIndex));
            else if (modifyMode && !AndroidUtils.isAllOnes(connection.getPresetList().get(presetIndex).getValue())){
                showRenameDialog(presetIndex);
            }
        }
        else if (presetIndex>=10){
            connection.getPresetList().get(presetIndex-10).clear();
            connection.getPresetList().get(presetIndex-10).setName(getString(R.string.preset_index,presetIndex-9));
        }
        else if (v.getId()==R.id.cancel) {
            dismissDialog();
        } else if (v.getId()==R.id.modify_icon) {
            // Flips the mode, swaps the label and rebinds, so the delete buttons appear or hide.
            modifyMode=!modifyMode;
            modifyText.setText(modifyMode?R.string.modify_finish:R.string.modify_mode);
            bindPresets(dialogView);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getConnection must run before onCreateDialog, which uses connection.
        connection = ((Heater2Device)device).getConnection();
    }
}
