/*
 * Lets the user rename the heater held by this screen. onCreateView builds the screen with a
 * title, a save action and a hint showing the name length bounds, and fills the field with the
 * current name. onClick checks the entered name against those bounds and sends setName only when
 * the name has changed. The result arrives later through onDeviceUpdated, which shows a toast for
 * the name-changed event and for two rename error codes, and closes the screen on state 5.
 * onDeviceDeleted also closes the screen.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrirel.android.app.heater.appbase.BaseHeaterActivity;
import com.zalrirel.android.ble.connection.DeviceEngine;
import com.zalrirel.android.util.AndroidUtils;

public class RenameFragment extends BaseHeaterActivity implements View.OnClickListener {

    private void showError(EditText field, CharSequence msg) {
        field.requestFocus();
        field.setError(msg);
    }

    @Override
    public void onDeviceAdded(DeviceEngine device) {

    }

    @Override
    public void onDeviceUpdated(DeviceEngine device, int what, Object value) {
        // Events from other devices are ignored, and the check compares references, not addresses.
        if(heater != device){ return; }

        switch(what) {
            case 10000: { // state changed
                // Only state 5 closes the screen; any other state leaves it open.
                if(heater.getState() == 5){
                    dismissFragment();
                }
            }
            break;
            case 10001: { // rename failed, value is the error code
                // The cast assumes the event's value is an Integer. A null value would throw here
                // when unboxed.
                int error = (Integer) value;
                switch(error) {
                    case 20110:
                        AndroidUtils.showToast(getContext(), R.string.name_change_error_invalid_name,
                                Toast.LENGTH_LONG);
                        break;
                    case 20109:
                        AndroidUtils.showToast(getContext(), R.string.name_change_error,
                                Toast.LENGTH_LONG);
                        break;
                    // Other error codes show nothing, so the user gets no feedback for them.
                    default:
                        break;
                }
            }
            break;
            case 10003: { // name changed
                AndroidUtils.showToast(getContext(), R.string.name_change_success);

            }
            break;
        }
    }

    @Override
    public void onDeviceDeleted(DeviceEngine device) {
        // This compares against device, not heater as onDeviceUpdated does.
        if(this.device == device) {
            dismissFragment();
        }
    }

    @Override
    protected void onDeviceConnected() {

    }

    @Override
    protected String getLogTag() {
        return "FragmentRename";
    }

    @Override
    public void onClick(final View v) {
        final int id = v.getId();
        if (id == R.id.back) {
            hideKeyboard();
            dismissFragment();
        } else if (id == R.id.action) {
            final int min = getActivity().getResources().getInteger(R.integer.name_min_length);
            final int max = getActivity().getResources().getInteger(R.integer.name_max_length);
            final EditText editText = (EditText) getActivity().findViewById(R.id.rename);
            final String newName = editText.getText().toString();
            // The length is counted in bytes of the default charset (UTF-8 on Android), not in
            // characters. For example, a name of two characters that each take three bytes counts
            // as 6 against min and max.
            if (newName.getBytes().length < min) {
                showError(editText, getActivity().getText(R.string.name_too_short));
            } else if (newName.getBytes().length > max) {
                showError(editText, getActivity().getText(R.string.name_too_long));
            } else {
                hideKeyboard();
                // An unchanged name sends no request, so no name-changed toast follows. The screen
                // stays open after saving either way.
                if (!newName.equals(heater.getDeviceName())) {
                    heater.setName(
                            newName);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_rename, container, false);

        // register click event.
        root.findViewById(R.id.back).setOnClickListener(this);

        // set default title.
        TextView textView = (TextView) root.findViewById(R.id.title);
        textView.setText(R.string.name_change);

        // set default action text.
        textView = (TextView) root.findViewById(R.id.action);
        textView.setText(R.string.save);
        textView.setOnClickListener(this);

        final int min = getActivity().getResources().getInteger(R.integer.name_min_length);
        final int max = getActivity().getResources().getInteger(R.integer.name_max_length);
        // The hint is built from the same resource bounds that onClick checks, so the text and the
        // check stay in step.
        String text = getActivity().getResources().getString(R.string.name_change_hint, min, max);
        textView = (TextView) root.findViewById(R.id.new_name_label);
        textView.setText(text);
        final EditText editText = (EditText) root.findViewById(R.id.rename);
        editText.setText(heater.getDeviceName());
        editText.addTextChangedListener(new EditTextWatcher(editText));
        
        return root;
    }
}
