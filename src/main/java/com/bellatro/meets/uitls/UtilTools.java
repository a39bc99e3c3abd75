/*
 * App-wide helpers that read the installed app's version as a string and start an Activity with a
 * shared-element scene transition built from view and name pairs.
 */
package com.bellatro.meets.uitls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;

public class UtilTools {
	
	/**
	 * Returns versionName when showVersionName is true, otherwise versionCode as text; for example
	 * versionName 1.2.0 with versionCode 7 gives "1.2.0" or "7". A missing versionName gives an
	 * empty string, and any exception is logged and also yields an empty string.
	 */
	public static String getAppVersionName(Context context, boolean showVersionName) {
		String versionName_code = "";
		try {
			// ---get the package info---
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			String versionName = pi.versionName;
			String versioncode = String.valueOf(pi.versionCode);
			if (showVersionName) {
				if (versionName != null && versionName.length() > 0) {
					versionName_code = versionName;
				} else {
					versionName_code = "";
				}
			} else if (versioncode != null && versioncode.length() > 0) {
				versionName_code = versioncode;
			} else {
				versionName_code = "";
			}
		} catch (Exception e) {
			LogUtils.e("VersionInfoException" + e);
		}
		return versionName_code;
	}
	
    /**
     * 共享动画启动Activity
     *
     * @param activity
     * @param intent
     * @param pairs
     */
    public static void startAnimationActivity(Activity activity, Intent intent,
                                              Pair... pairs) {
        // makeSceneTransitionAnimation matches each Pair's view with its transition name in the
        // started Activity, and the bundle carries that animation into the start call.
        ActivityOptionsCompat transitionActivityOptions = ActivityOptionsCompat
                .makeSceneTransitionAnimation(activity, pairs);
        ActivityCompat.startActivity(activity, intent,
                transitionActivityOptions.toBundle());
    }

    /**
     * 共享动画启动Activity
     *
     * @param activity
     * @param intent
     * @param requestCode
     * @param pairs
     */
    public static void startAnimationActivityForResult(Activity activity,
                                                       Intent intent, int requestCode, Pair... pairs) {
        ActivityOptionsCompat transitionActivityOptions = ActivityOptionsCompat
                .makeSceneTransitionAnimation(activity, pairs);
        // Same transition as startAnimationActivity, but the result returns to activity's
        // onActivityResult under requestCode.
        ActivityCompat.startActivityForResult(activity, intent, requestCode,
                transitionActivityOptions.toBundle());
    }

}
