package com.bellatro.meets.uitls;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Shows or hides the soft keyboard for a field. Showing waits a moment, because callers run before
 * the window has focus.
 */
public class InputTools {

    public static void KeyBoard(EditText v, boolean show) {
        if (show) {
            ShowKeyboard(v);
        } else {
            HideKeyboard(v);
        }
    }

    public static void ShowKeyboard(final EditText v) {
        v.requestFocus();
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 300);
    }

    public static void HideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
}
