/*
 * Runs as the home page inside VideoCallActivity and turns taps into either posts on the global
 * event bus or screen launches. The two match buttons and the mask button each post a fresh
 * EventBusMode to the global bus. The other buttons open their screens directly. The host activity
 * pushes the server notice in through setNotice, and calls onMyResume to refresh the unread badge.
 * Both can arrive before the views exist, so each keeps its value or skips the work until initView
 * has run.
 */
package com.bellatro.meets.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bellatro.meets.R;
import com.bellatro.meets.base.BaseFragment;
import com.bellatro.meets.db.DBHelper;
import com.bellatro.meets.modle.EventBusMode;
import com.bellatro.meets.uitls.EventBusManager;
import com.bellatro.meets.uitls.InputTools;
import com.bellatro.meets.uitls.TextUtil;
import com.bellatro.meets.uitls.ToastUtils;

/**
 * The home page of VideoCallActivity, over the full camera preview: the server notice, the start
 * of plain or topic matching, the mask panel, and the way to settings, friends, chats (with the
 * unread count) and invites.
 */
public class UserStyleFragment extends BaseFragment {

    private TextView text_notice;
    private TextView text_unread;
    private EditText edit_topic;
    /**
     * Holds the last notice so that a setNotice call made before initView is still shown once the
     * views exist.
     */
    private String notice;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.userstylefragment, container, false);
        return rootView;
    }

    @Override
    protected void initView() {
        text_notice = (TextView) getView(R.id.userstyle_notice);
        text_unread = (TextView) getView(R.id.userstyle_unread);
        edit_topic = (EditText) getView(R.id.userstyle_topic_edit);
        if (notice != null) {
            text_notice.setText(notice);
        }
    }

    @Override
    protected void initClick() {
        setClick(R.id.userstyle_match, R.id.userstyle_topic_match, R.id.userstyle_mask, R.id.userstyle_setting,
                R.id.userstyle_friend, R.id.userstyle_contacts, R.id.userstyle_invite);
    }

    @Override
    protected void initData() {
        // Shows the unread count on the first display, not only when the host activity later
        // resumes.
        onMyResume();
    }

    @Override
    public void onClick(View v) {
        // A new event is built on every click, so nothing set by an earlier tap carries over.
        EventBusMode eb = new EventBusMode();
        switch (v.getId()) {
            case R.id.userstyle_match: //开始匹配
                eb.setType(EventBusMode.VideoCallActivity_LayoutCamera);
                eb.setNeed_big_camera(false);
                eb.setIs_topic(false);
                EventBusManager.getInstance().getGlobalEventBus().post(eb);
                break;
            case R.id.userstyle_topic_match: //话题匹配
                // isEmpty trims, so a topic of only spaces is refused as well. The break leaves
                // without posting anything.
                if (TextUtil.isEmpty(edit_topic)) {
                    ToastUtils.showToast("请输入话题");
                    break;
                }
                // The keyboard is hidden before the match starts.
                InputTools.HideKeyboard(edit_topic);
                eb.setType(EventBusMode.VideoCallActivity_LayoutCamera);
                eb.setNeed_big_camera(false);
                eb.setIs_topic(true);
                eb.setTopic_ss(TextUtil.getText(edit_topic));
                EventBusManager.getInstance().getGlobalEventBus().post(eb);
                break;
            case R.id.userstyle_mask: //打开/关闭面具列表
                eb.setType(EventBusMode.VideoCallActivity_OpenMask);
                // Toggles the mask panel: if tab_layout is on screen the event asks for GONE,
                // otherwise for VISIBLE. isShown is false when any parent of the view is hidden
                // too.
                eb.setMask_visibility(getActivity().findViewById(R.id.tab_layout).isShown() ? View.GONE : View.VISIBLE);
                EventBusManager.getInstance().getGlobalEventBus().post(eb);
                break;
            case R.id.userstyle_setting:
                startActivity(new Intent(getActivity(), SettingActivity.class));
                break;
            case R.id.userstyle_friend:
                startActivity(new Intent(getActivity(), FriendActivity.class));
                break;
            case R.id.userstyle_contacts:
                startActivity(new Intent(getActivity(), ContactsListActivity.class));
                break;
            case R.id.userstyle_invite:
                startActivity(new Intent(getActivity(), InviteActivity.class));
                break;
        }
    }

    /**
     * 服务器公告（标题+内容）
     */
    public void setNotice(String notice) {
        this.notice = notice;
        if (text_notice != null) {
            text_notice.setText(notice);
        }
    }

    /**
     * Called when VideoCallActivity comes back to the front: refreshes the unread count.
     */
    public void onMyResume() {
        // text_unread is null until initView has run, so an early call from the host does nothing.
        if (text_unread == null) {
            return;
        }
        int count = DBHelper.getInstance().getAllUnReadCount();
        text_unread.setText(String.valueOf(count));
        // A count of 0 hides the badge instead of showing "0".
        text_unread.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * After logging out in SettingActivity (event 14): leave the logged-in home and open the
     * launcher to log in again.
     */
    public void close_setting() {
        startActivity(new Intent(getActivity(), LauncherActivity.class));
        // Finishing the host means Back cannot return to the logged-in home.
        getActivity().finish();
    }

    /**
     * Back on the home page leaves the app.
     */
    public void onBackPressed() {
        getActivity().finish();
    }

    @Override
    public String getFragmentTitle() {
        // This page has no tab title.
        return "";
    }
}
