/*
 * Shows the user's blacklist in a pull-to-refresh list and tells the caller whether it changed.
 * The list comes from an HTTP POST whose callback only posts a message code. The handler built in
 * initClick then fills the adapter created in initData and stops the spinner, so both must exist
 * before the first response arrives. A refresh event from the global event bus reloads the list
 * and marks the screen as changed, which decides whether leaving returns RESULT_OK or
 * RESULT_CANCELED. The bus registration made in onCreate is undone in onDestroy.
 */
package com.bellatro.meets.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bellatro.meets.R;
import com.bellatro.meets.adapter.BlackListAdapter;
import com.bellatro.meets.base.BaseActivity;
import com.bellatro.meets.modle.EventBusMode;
import com.bellatro.meets.modle.FriendList;
import com.bellatro.meets.modle.ObjectResponse;
import com.bellatro.meets.uitls.Contacts;
import com.bellatro.meets.uitls.EventBusManager;
import com.bellatro.meets.uitls.HttpUtils;
import com.bellatro.meets.uitls.LogUtils;

public class BlackListActivity extends BaseActivity implements View.OnClickListener  {

    private SwipeRefreshLayout black_list_refresh_layout;
    private ListView black_listview;
    private TextView title;
    /**
     * Last list returned by the server; written in the HTTP callback and read by the handler once
     * LISTSUCCESS arrives.
     */
    private FriendList friendList = null;
    private BlackListAdapter madapter = null;
    private final int LISTSUCCESS = 0x0001;
    private final int LISTFAILD = -1;
    /**
     * Set once a refresh event has been handled and never reset, so from then on leaving the
     * screen by either path reports RESULT_OK.
     */
    private boolean has_remove = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blacklist_activity);
        EventBusManager.getInstance().getGlobalEventBus().register(this);
    }

    @Override
    protected void initView() {
        super.initView();
        black_list_refresh_layout = (SwipeRefreshLayout) findViewById(R.id.black_list_refresh_layout);
        black_listview = (ListView) findViewById(R.id.black_listview);
        title = (TextView) findViewById(R.id.title);
    }

    @Override
    protected void initClick() {
        super.initClick();
        setClick(new int[]{
                R.id.back,
        });
        black_list_refresh_layout.setColorSchemeResources(R.color.color_animation_blue,
                R.color.color_green_agree,R.color.ttile_red);
        black_list_refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                doScene_getList();
            }
        });
        // handler is an inherited field; the HTTP callback only sends it message codes, and every
        // view update for the list happens here.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what){
                    case LISTSUCCESS:
                        // Replaces the adapter's rows with the users from the latest successful
                        // response.
                        madapter.setAl(friendList.getUsers());
                        black_list_refresh_layout.setRefreshing(false);
                        break;
                    case LISTFAILD:
                        // On failure the previous rows stay on screen; only the spinner is
                        // stopped.
                        black_list_refresh_layout.setRefreshing(false);
                        break;
                }
            }
        };
    }

    @Override
    protected void initData() {
        super.initData();
        title.setText("黑名单");
        madapter = new BlackListAdapter(this,null);
        black_listview.setAdapter(madapter);
        doScene_getList();
    }
    /**
     * Turns the spinner on by hand because this load is not started by a swipe, then flags the
     * list as changed for the result code.
     */
    private void doScene_with_animation(){
        black_list_refresh_layout.setRefreshing(true);
        doScene_getList();
        has_remove = true;

    }
    //获取列表
    private void doScene_getList(){
        // Posts with no parameters; both success and failure end by stopping the spinner through
        // the handler.
        String listUrl = Contacts.friendUrl+"defriend_list";
        new HttpUtils<FriendList>().doPost(listUrl ,null, FriendList.class, new HttpUtils.OnObjectSuccessListener<FriendList> (){
            @Override
            public void onObjectSuccess(ObjectResponse<FriendList> objectResponse) {
                if (objectResponse.isSuccess){
                    friendList = objectResponse.t;
                    handler.sendEmptyMessage(LISTSUCCESS);
                }else {
                    handler.sendEmptyMessage(LISTFAILD);
                }
            }
        });
    }
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.back:
                if (has_remove){
                    setResult(Activity.RESULT_OK);
                }else {
                    setResult(Activity.RESULT_CANCELED);
                }
                BlackListActivity.this.finish();

                break;
        }
    }

    @Override
    public void onBackPressed() {
        // the result has to be set before the activity finishes
        if (has_remove){
            setResult(Activity.RESULT_OK);
        }else {
            setResult(Activity.RESULT_CANCELED);
        }
        super.onBackPressed();
        BlackListActivity.this.finish();
    }
    /**
     * Called by the event bus on the main thread; only BlackListActivity_Refresh events whose
     * success flag is set trigger a reload, all other events are ignored.
     */
    public void onEventMainThread(EventBusMode eb){
        LogUtils.e("123");
        switch (eb.getType()){
            case EventBusMode.BlackListActivity_Refresh:
                if (eb.is_success()){
                    doScene_with_animation();
                }
                break;
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusManager.getInstance().getGlobalEventBus().unregister(this);
    }
}
