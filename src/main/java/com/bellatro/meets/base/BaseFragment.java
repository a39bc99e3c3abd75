package com.bellatro.meets.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Base of the fragments. The subclass inflates rootView in onCreateView; once the view exists,
 * initView, initClick and initData run in that order, once per created view.
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener {

    protected View rootView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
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

    public abstract String getFragmentTitle();

    protected View getView(int id) {
        return rootView.findViewById(id);
    }

    protected void setClick(int... ids) {
        for (int id : ids) {
            View v = rootView.findViewById(id);
            if (v != null) {
                v.setOnClickListener(this);
            }
        }
    }

    /**
     * VideoCallActivity.onPause can get here before the view exists, so a missing view is
     * skipped.
     */
    protected void callOnClick(int... ids) {
        for (int id : ids) {
            View v = rootView == null ? null : rootView.findViewById(id);
            if (v != null) {
                onClick(v);
            }
        }
    }

    protected void callOnClick(View... views) {
        for (View v : views) {
            onClick(v);
        }
    }
}
