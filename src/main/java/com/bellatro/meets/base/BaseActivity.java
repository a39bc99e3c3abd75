/*
 * Base for the activities. Its setContentView override fixes the set-up order: views first, then
 * click listeners, then data. Subclasses therefore only override the three hooks and call
 * setContentView from onCreate. It also gives typed view lookup and bulk click binding, with this
 * activity as the single OnClickListener.
 */
package com.bellatro.meets.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

/**
 * Base of every screen. setContentView(int) runs initView, initClick and initData in that order,
 * and onCreate stores the screen size in MyApplication.
 */
public class BaseActivity extends FragmentActivity implements View.OnClickListener {

    protected Activity activity;
    protected Handler handler;
    protected ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so that inner classes in subclasses can reach the activity.
        activity = this;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        MyApplication.setWidth(dm.widthPixels);
        MyApplication.setHeight(dm.heightPixels);
    }

    @Override
    public void setContentView(int layoutResID) {
        // The hooks run only after the layout is inflated, so findViewById in them finds the
        // views. A subclass that never calls setContentView(int) never runs them.
        super.setContentView(layoutResID);
        initView();
        initClick();
        initData();
    }

    protected void initView() {
    }

    protected void initClick() {
    }

    protected void initData() {
    }

    @Override
    public void onClick(View v) {
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T getView(int id) {
        return (T) findViewById(id);
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T getView(View parent, int id) {
        return (T) parent.findViewById(id);
    }

    protected void setClick(int... ids) {
        for (int id : ids) {
            // Each id must exist in the current layout, because the lookup result is used without
            // a null check.
            findViewById(id).setOnClickListener(this);
        }
    }

    protected void setClick(View... views) {
        for (View v : views) {
            v.setOnClickListener(this);
        }
    }

    protected void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    protected void callOnClick(int... ids) {
        for (int id : ids) {
            // Runs the same onClick that a tap would run, passing the view found for each id.
            onClick(findViewById(id));
        }
    }
}
