/*
 * Searches users by a typed term and lists the matches in result rows. Each text change, Enter key
 * or search-button tap calls doScene_getList, and its reply fills the adapter only if the field
 * still holds the searched term. An overlay, alpha_gone, covers the field when it is empty and
 * unfocused. Focus moves between the field and the search button as the soft keyboard shows and
 * hides, and the focus listener in turn shows or hides the keyboard and the overlay. Row updates
 * arrive as bus events; the subscription made in onCreate is dropped in onDestroy.
 */
package com.bellatro.meets.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.ArrayMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.dreamtobe.kpswitch.IPanelHeightTarget;
import cn.dreamtobe.kpswitch.util.KeyboardUtil;

import com.bellatro.meets.R;
import com.bellatro.meets.adapter.FriendAddAdapter;
import com.bellatro.meets.base.BaseActivity;
import com.bellatro.meets.base.MyApplication;
import com.bellatro.meets.modle.EventBusMode;
import com.bellatro.meets.modle.ObjectResponse;
import com.bellatro.meets.modle.User;
import com.bellatro.meets.uitls.Contacts;
import com.bellatro.meets.uitls.EventBusManager;
import com.bellatro.meets.uitls.HttpUtils;
import com.bellatro.meets.uitls.InputTools;
import com.bellatro.meets.uitls.MySharedPreferencesTools;
import com.bellatro.meets.uitls.TextUtil;
import com.bellatro.meets.uitls.TextWatcherUtils;
import com.bellatro.meets.uitls.ToastUtils;

import net.qiujuer.genius.ui.widget.Button;

/**
 * 新增好友页面
 **/
public class FriendAddActivity extends BaseActivity {
    private EditText search_user_edit;
    private Button search_btn;
/**
 * Handler message codes: ADDSUCCESS shows a toast and leaves the page, ADDFAILD only shows a
 * toast.
 */
private final int ADDSUCCESS = 1;
    private final int ADDFAILD = 2;
    private View alpha_gone;
    private TextView textview_uid;
    private ListView addfriend_listview;
    private FriendAddAdapter madapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friendaddactivity);
        EventBusManager.getInstance().getGlobalEventBus().register(this);
        MyApplication.setRunList(this);
    }

    @Override
    protected void initView() {
        search_btn = getView(R.id.search_btn);
        textview_uid = getView(R.id.textview_uid);
        addfriend_listview = getView(R.id.addfriend_listview);

        search_user_edit = getView(R.id.search_user_edit);
        alpha_gone = getView(R.id.alpha_gone);
    }

    @Override
    protected void initClick() {

        setClick(new int[]{R.id.search_btn , R.id.alpha_gone , R.id.search_gone , R.id.textview_uid});

        //ListView滑动隐藏键盘
        addfriend_listview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Any scroll-state change, including the start of a drag, hides the keyboard.
                KeyboardUtil.hideKeyboard(search_user_edit);
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        // Gaining focus removes the overlay and opens the keyboard; losing it closes the keyboard
        // and brings the overlay back only when the field is empty, so typed text stays visible.
        search_user_edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus){
                    alpha_gone.setVisibility(View.GONE);
                    InputTools.ShowKeyboard(search_user_edit);
                }else {
                    if(TextUtil.isEmpty(search_user_edit)){
                        alpha_gone.setVisibility(View.VISIBLE);
                    }
                    InputTools.HideKeyboard(search_user_edit);
                }
            }
        });
        search_user_edit.addTextChangedListener(new TextWatcherUtils(){
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                super.onTextChanged(charSequence, start, before, count);
                // Clearing the field empties and hides the list; any other change starts a new
                // search, so typing "ab" sends one request for "a" and one for "ab".
                if (TextUtil.isEmpty(search_user_edit)){
                    madapter.setAl(null);
                    addfriend_listview.setVisibility(View.GONE);
                }else {
                    addfriend_listview.setVisibility(View.VISIBLE);
                    doScene_getList();
                }
            }
        });
        // 软键盘搜索
        search_user_edit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter hides the keyboard and searches; returning false leaves the key event to
                // the view's own handling.
                if(keyCode== KeyEvent.KEYCODE_ENTER)   //修改回车键功能
                {
                    InputMethodManager inputMethodManager = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    //隐藏软键盘
                    inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    //搜索
                    doScene_getList();
                }
                return false;
            }
        });
        // KeyboardUtil reports keyboard visibility, and the reaction is run with runOnUiThread. A
        // shown keyboard focuses the field; a hidden one moves focus to the search button, which
        // makes the field lose focus and runs the focus listener above.
        KeyboardUtil.attach(this, (IPanelHeightTarget) getView(R.id.panellayout),
                new KeyboardUtil.OnKeyboardShowingListener() {
                    @Override
                    public void onKeyboardShowing(final boolean isShowing) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isShowing){
                                    search_user_edit.setFocusable(true);
                                    search_user_edit.setFocusableInTouchMode(true);
                                    search_user_edit.requestFocus();
                                    search_user_edit.requestFocusFromTouch();
                                }
                                else{
                                    search_btn.setFocusable(true);
                                    search_btn.setFocusableInTouchMode(true);
                                    search_btn.requestFocus();
                                    search_btn.requestFocusFromTouch();
                                }
                            }
                        });
                    }
                });
    }

    @Override
    protected void initData() {
        setText(R.id.title ,"添加好友");
        // Shows the account number kept in shared preferences.
        textview_uid.setText("我的APPID:" +
                MySharedPreferencesTools.getInstance().getAccount_number());
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case ADDSUCCESS:
                        ToastUtils.showToast("请求发送成功");
                        onBackPressed();
                        break;
                    case ADDFAILD:
                        ToastUtils.showToast("请求发送失败,请重试");
                        break;
                }
            }
        };
        // The adapter starts with null data and is cleared with setAl(null), which is why the
        // event handler checks getAl for null.
        madapter = new FriendAddAdapter(this, null);
        addfriend_listview.setAdapter(madapter);
    }

    /**
     * 搜索好友
     */
    private void doScene_getList(){
        // An empty field sends nothing; otherwise the term is trimmed, so " bob " is sent as
        // "bob".
        if (!TextUtil.isEmpty(search_user_edit)) {
            String searchUrl = Contacts.userUrl + "search_user";
            ArrayMap<String, String> searchParams = new ArrayMap<>();
            searchParams.put("search", search_user_edit.getText().toString().trim());
            new HttpUtils<User>().doPost(searchUrl, searchParams, User.class, new HttpUtils.OnObjectSuccessListener<User>() {
                @Override
                public void onObjectSuccess(ObjectResponse<User> objectResponse) {
                    // A reply to an older search, or one that comes after the field was cleared,
                    // is dropped.
                    if (!searchParams.get("search").equals(search_user_edit.getText().toString().trim())) return;
                    // A failed search hides and clears the list rather than keeping earlier
                    // matches.
                    if (objectResponse.isSuccess) {
                        addfriend_listview.setVisibility(View.VISIBLE);
                        madapter.setAl(objectResponse.t.getUsers());
                    } else {
                        addfriend_listview.setVisibility(View.GONE);
                        madapter.setAl(null);
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_btn:  //搜索
                if (TextUtil.isEmpty(search_user_edit)){
                    ToastUtils.showToast("搜索字段不能为空");
                }else {
                    doScene_getList();
                }
                break;
            case R.id.alpha_gone:
            case R.id.search_gone:
                // Tapping the overlay or search_gone moves focus into the field, which removes the
                // overlay and opens the keyboard through the focus listener.
                search_user_edit.setFocusable(true);
                search_user_edit.setFocusableInTouchMode(true);
                search_user_edit.requestFocus();
                search_user_edit.requestFocusFromTouch();
                break;
            case R.id.textview_uid:
                // Tapping the ID text while the field is unfocused moves focus to the search
                // button; while it is focused, only a debug toast appears.
                if (search_user_edit.hasFocus()){
                    ToastUtils.showDebugToast("点击了hasFocus=true");
                }else {
                    ToastUtils.showDebugToast("点击了hasFocus=false");
                    search_btn.setFocusable(true);
                    search_btn.setFocusableInTouchMode(true);
                    search_btn.requestFocus();
                    search_btn.requestFocusFromTouch();
                }
                break;
        }
    }
    public void onEventMainThread(EventBusMode eb){
        switch (eb.getType()){
            case EventBusMode.FriendAddActivity_RefreshAdapter:
                int position = eb.getAdd_friend_type();
                // Events of type FriendAddActivity_RefreshAdapter carry a row position in
                // add_friend_type, and a negative value is ignored. For position 2, the third
                // result gets friend status "0" and the list redraws.
                if (position >= 0){
                    if (madapter.getAl() != null){
                        madapter.getAl().get(position).setFriend_statusX("0");
                        madapter.notifyDataSetChanged();
                    }
                }

                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters from the bus before the activity goes away, so no events reach a destroyed
        // page.
        EventBusManager.getInstance().getGlobalEventBus().unregister(this);
        MyApplication.removeActivity(this);
        super.onDestroy();
    }
}
