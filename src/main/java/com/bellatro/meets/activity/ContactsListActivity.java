/*
 * Lists the chat contacts kept in the local database and opens a chat with one on tap. The same
 * reload step (clear data, read all contacts from DBHelper, notify the adapter, hide the list when
 * empty) runs on resume, on pull-to-refresh and whenever the chat SDK delivers new messages. New
 * messages also raise one notification each. The message listener is added in onResume and removed
 * in onStart and onStop; onRestart calls initData to build a fresh listener before onStart and
 * onResume run. data and the adapter are created in initClick, and the other callbacks expect them
 * to exist already.
 */
package com.bellatro.meets.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.exceptions.HyphenateException;
import com.bellatro.meets.R;
import com.bellatro.meets.adapter.ContactAdapter;
import com.bellatro.meets.base.BaseActivity;
import com.bellatro.meets.db.DBHelper;
import com.bellatro.meets.modle.FriendList;
import com.bellatro.meets.uitls.NotificationUtil;
import com.bellatro.meets.uitls.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ContactsListActivity extends BaseActivity {
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView contactList;

    private ContactAdapter contactAdapter;
    /**
     * Contact user names as returned by getAllContacts; the adapter holds this same list object,
     * so it is always changed in place and never replaced.
     */
    private List<String> data;
    private EMMessageListener messageListener;

    private int touchPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contactslistactivity);
    }

    @Override
    protected void initView() {
        mSwipeRefreshLayout = getView(R.id.mSwipeRefreshLayout);
        contactList = getView(R.id.contactList);
        contactList.setLayoutManager(new LinearLayoutManager(this));
        contactList.setItemAnimator(new DefaultItemAnimator());

    }

    @Override
    protected void initData() {
        setText(R.id.title, "聊天记录");

        messageListener = new EMMessageListener() {
            @Override
            public void onMessageReceived(final List<EMMessage> list) {
                // The chat SDK calls this on its own thread, so the work is handed to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                // Reloads from the database rather than from the received batch, so the list
                // reflects everything stored so far.
                data.clear();
                data.addAll(DBHelper.getInstance().getAllContacts());
                if (contactAdapter != null) {
                    contactAdapter.notifyDataSetChanged();
                }
                // Hides the list when there are no contacts; for example, once the database
                // returns zero names the view becomes GONE.
                if (data.size() != 0) contactList.setVisibility(View.VISIBLE);
                else contactList.setVisibility(View.GONE);

                // Each message in the batch gets its own notification, so a batch of three
                // messages raises three.
                for (EMMessage emmessage : list) {
                    NotificationUtil.sendNotifi(activity, emmessage);
                }
                    }
                });
            }

            @Override
            public void onCmdMessageReceived(List<EMMessage> list) {

            }

            @Override
            public void onMessageReadAckReceived(List<EMMessage> list) {

            }

            @Override
            public void onMessageDeliveryAckReceived(List<EMMessage> list) {

            }

            @Override
            public void onMessageChanged(EMMessage emMessage, Object o) {

            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers for new messages while the screen is in the foreground; the matching removal
        // happens in onStop.
        EMClient.getInstance().chatManager().addMessageListener(messageListener);
        data.clear();
        data.addAll(DBHelper.getInstance().getAllContacts());
        if (contactAdapter != null) {
            contactAdapter.notifyDataSetChanged();
        }
        if (data.size() != 0) contactList.setVisibility(View.VISIBLE);
        else contactList.setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        // Removes the listener before super.onStart so that every registration in onResume is
        // preceded by a removal.
        EMClient.getInstance().chatManager().removeMessageListener(messageListener);
        super.onStart();
    }

    @Override
    protected void initClick() {

        data = new ArrayList<>();
        contactAdapter = new ContactAdapter(this, data);
        contactList.setAdapter(contactAdapter);

        contactAdapter.setOnContactDeleteListener(new ContactAdapter.OnContactDeleteListener() {
            @Override
            public void onContactDelete(int index, String hxName) {
                // Removes the contact from the database first, then drops the same position from
                // the shown list so both stay in step.
                DBHelper.getInstance().delete(hxName);
                data.remove(index);
                if (data.size() != 0) contactList.setVisibility(View.VISIBLE);
                else contactList.setVisibility(View.GONE);
                contactAdapter.notifyDataSetChanged();
            }
        });
        contactAdapter.setOnItemClickListener(new ContactAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // The last stored message for this contact carries the contact's profile as a JSON
                // attribute keyed by the contact's own user name.
                EMMessage emMessage = DBHelper.getInstance().getLastMessage(data.get(position));
                try {
                    touchPosition = position;
                    // Throws HyphenateException when that attribute is absent, which ends in the
                    // toast below instead of opening the chat.
                    JSONObject jsonObject = emMessage.getJSONObjectAttribute(data.get(position));
                    FriendList.Friend friend = new FriendList.Friend();
                    // optString turns profile fields missing from the JSON into empty strings
                    // instead of failing.
                    friend.setNickname(jsonObject.optString("hx_nickname"));
                    friend.setHx_username(data.get(position));
                    friend.setUser_img(jsonObject.optString("hx_image"));
                    friend.setUser_id(jsonObject.optString("hx_userid"));
                    Intent intent = new Intent(activity, ChatActivity.class);
                    intent.putExtra("friend", friend);
                    startActivity(intent);
                } catch (HyphenateException e) {
                    ToastUtils.showToast("启动聊天界面失败");
                    e.printStackTrace();
                }
            }
        });
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                data.clear();
                data.addAll(DBHelper.getInstance().getAllContacts());
                if (contactAdapter != null) {
                    contactAdapter.notifyDataSetChanged();
                }
                if (data.size() != 0) contactList.setVisibility(View.VISIBLE);
                else contactList.setVisibility(View.GONE);
                // The reload is synchronous, so the spinner can be stopped right after it.
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Builds a new message listener after onStop removed the old one; onResume then registers
        // this new instance.
        initData();
    }

    @Override
    protected void onStop() {
        EMClient.getInstance().chatManager().removeMessageListener(messageListener);
        super.onStop();
    }
}
