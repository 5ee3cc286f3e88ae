/*
 * Lets the user pick a preset slot and a name for saving a color, then reports the choice to its
 * target fragment. The arguments supply the color swatch, the current names of all slots, the
 * device name for the title, and byte-length bounds for the name. The spinner lists one default
 * label per slot and copies that slot's current name into the text field when selected. OK
 * validates the name and, if it is valid, sends preset.index and preset.name with RESULT_OK.
 * Cancel sends RESULT_CANCELED with no data. Both use the target request code.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrirel.android.app.base.app.BaseDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class PresetSaveDialog extends BaseDialogFragment implements AdapterView.OnItemSelectedListener {
    /**
     * One entry per slot; its length sets the number of spinner items, and the spinner position
     * indexes into it.
     */
    private String[] presetNames;

    public PresetSaveDialog() {
        setCancelable(false);
    }

    private void showFieldError(EditText editText, int stringId) {
        editText.requestFocus();
        editText.setError(getActivity().getText(stringId));
    }

    /**
     * Lengths are counted in bytes of the default charset, so a multibyte character counts more
     * than once. Both bounds are inclusive; for example, with a maximum of 12, a 13-byte name is
     * too long.
     */
    private boolean validatePresetName() {
        EditText name = (EditText) getDialog().findViewById(R.id.preset_name);
        if (name.getText().toString().getBytes().length > getArguments().getInt("preset.name.length.max")) {
            showFieldError(name, R.string.name_too_long);
        } else if (name.getText().toString().getBytes().length < getArguments().getInt("preset.name.length.min")) {
            showFieldError(name, R.string.name_too_short);
        } else {
            return true;
        }
        return false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_led_save_preset, null);
        TextView label = (TextView) view.findViewById(R.id.label_preset_save);
        // Index 2 is the end-side compound drawable; the label must carry one that is a
        // GradientDrawable.
        GradientDrawable drawable = (GradientDrawable) label.getCompoundDrawablesRelative()[2];
        drawable.setColor(getArguments().getInt("color"));


        Spinner spinner = (Spinner) view.findViewById(R.id.preset_index);
        presetNames = getArguments().getStringArray("presets");
        List<String> presets = new ArrayList<>();
        for (int i = 0; i < presetNames.length; i++) {
            presets.add(getString(R.string.preset_index, i + 1));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, presets);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);

        EditText name = (EditText) view.findViewById(R.id.preset_name);
        name.setHint(getString(R.string.name_change_hint, getArguments().getInt("preset.name.length.min"), getArguments().getInt("preset.name.length.max")));
        // Starts with the first slot's name; the spinner's selection callback writes it again.
        name.setText(presetNames[0]);
        // The filter limits characters, while validatePresetName counts bytes, so multibyte text
        // can pass the filter and still fail validation.
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getArguments().getInt(
                "preset.name.length.max"))});

        builder.setTitle(getArguments().getString("device.name"))
                .setView(view)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null);

        final AlertDialog dialog = builder.create();
        // Buttons are rewired after the dialog shows because the builder's default handling
        // dismisses on any press. With these listeners, a failed validation leaves the dialog
        // open.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (validatePresetName()) {
                            hideKeyboard();
                            Spinner spinner = getDialog().findViewById(R.id.preset_index);
                            EditText name = getDialog().findViewById(R.id.preset_name);
                            Intent intent = new Intent();
                            intent.putExtra("preset.index", spinner.getSelectedItemPosition());
                            intent.putExtra("preset.name", name.getText().toString());
                            // The caller must set a target fragment before showing, or this call
                            // has nowhere to deliver the result.
                            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity
                                    .RESULT_OK, intent);
                            dismiss();
                        }
                    }
                });
                Button cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideKeyboard();
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity
                                .RESULT_CANCELED, null);
                        dismiss();
                    }
                });
            }
        });
        return dialog;
    }

    @Override
    protected String getDialogTag() {
        return "DialogColorLedPresetSave";
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        EditText name = (EditText) getDialog().findViewById(R.id.preset_name);
        name.setText(presetNames[position]);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
