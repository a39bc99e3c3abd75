/*
 * Keeps a single Toast and reuses it: a later message changes the text and duration of the one
 * already made and shows it again. Calls off the main thread are posted to the main looper,
 * because the toast must be created and shown there.
 */
package com.bellatro.meets.uitls;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * One shared toast: a new text replaces the one showing. Calls from other threads are passed to
 * the main thread.
 */
public class ToastCommom {

    private static ToastCommom instance;
    private Toast toast;
    /**
     * Bound to the main looper, so a post from any thread runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private ToastCommom() {
    }

    public static synchronized ToastCommom getInstance() {
        if (instance == null) {
            instance = new ToastCommom();
        }
        return instance;
    }

    public void ShowToast(Context context, int resId, int duration) {
        ShowToast(context, context.getString(resId), duration);
    }

    public void ShowToast(final Context context, final String msg, final int duration) {
        Runnable show = new Runnable() {
            @Override
            public void run() {
                if (toast == null) {
                    // The application context is used, so the shared toast does not keep the
                    // calling activity alive.
                    toast = Toast.makeText(context.getApplicationContext(), msg, duration);
                } else {
                    toast.setText(msg);
                    toast.setDuration(duration);
                }
                toast.show();
            }
        };
        // On the main thread the toast is shown at once, otherwise it is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            handler.post(show);
        }
    }
}
