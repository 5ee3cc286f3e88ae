package com.zalrirel.android.app.heater.appbase2;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Clears the error shown on the given field as soon as the watched text changes.
 */
public class EditTextWatcher implements TextWatcher {

    private final EditText editText;

    public EditTextWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any edit clears the error, even one that leaves the text unchanged. The error returns
        // only when the form is checked again.
        editText.setError(null);
    }
}
