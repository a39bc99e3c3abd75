package com.bellatro.meets.uitls;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A TextWatcher with empty methods. Every change also calls onTextChanged(text, length) with the
 * whole current text.
 */
public class TextWatcherUtils implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        onTextChanged(s, s.length());
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    public void onTextChanged(CharSequence s, int length) {
    }
}
