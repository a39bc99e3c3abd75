/*
 * Shows short toasts through the ToastCommom singleton with Contacts.getContext(): the showToast
 * overloads always, and the showDebugToast overloads only when Contacts.isDebug() is true.
 */
package com.bellatro.meets.uitls;

import android.widget.Toast;

public class ToastUtils {
    public static void showDebugToast(String msg){
        if (Contacts.isDebug()) {
            ToastCommom.getInstance().ShowToast(Contacts.getContext(), msg, Toast.LENGTH_SHORT);
        }
    }

    public static void showDebugToast(int resid){
        if (Contacts.isDebug()) {
            ToastCommom.getInstance().ShowToast(Contacts.getContext(), resid, Toast.LENGTH_SHORT);
        }
    }
    public static void showToast(String msg){
        ToastCommom.getInstance().ShowToast(Contacts.getContext(), msg, Toast.LENGTH_SHORT);
    }

    public static void showToast(int resid){
        ToastCommom.getInstance().ShowToast(Contacts.getContext(), resid, Toast.LENGTH_SHORT);
    }
}
