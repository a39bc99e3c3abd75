/*
 * Shows another user's profile and offers a mode-specific action. The intent extra "type" picks
 * one of three modes: friendsList shows chat and settings, while friendRequest and searchList show
 * a single action button. In friendRequest mode it accepts a request, and in searchList mode it
 * sends one. Each onResume posts currentId to the user_info endpoint and fills the views from the
 * first returned user, who is kept in the user field. The click handlers and both friend requests
 * read that field together with type and currentId, which initData sets from the intent.
 */
package com.bellatro.meets.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.bellatro.meets.R;
import com.bellatro.meets.base.BaseActivity;
import com.bellatro.meets.modle.EventBusMode;
import com.bellatro.meets.modle.FriendList;
import com.bellatro.meets.modle.ObjectResponse;
import com.bellatro.meets.modle.User;
import com.bellatro.meets.uitls.Contacts;
import com.bellatro.meets.uitls.EventBusManager;
import com.bellatro.meets.uitls.HttpUtils;
import com.bellatro.meets.uitls.ImageUtils;
import com.bellatro.meets.uitls.MySharedPreferencesTools;
import com.bellatro.meets.uitls.ToastUtils;
import com.bellatro.meets.widget.UIImageView;

import de.hdodenhof.circleimageview.CircleImageView;

public class FriendInfoActivity extends BaseActivity {

    TextView bt_stranger_add ,age,username;
    TextView signature;
    UIImageView ui_chat,ui_video;
    CircleImageView userimage;
    ImageView sex,setting;
    /**
     * Status string read only in searchList mode. Its value chooses the button's text,
     * clickability and colours in initData.
     */
    String Friend_statusX;

    TextView or_nick_name;
    /**
     * type holds the mode from the intent. current_alias starts from the intent in friendsList
     * mode, is replaced by the server alias when one is returned, and is handed on to the settings
     * screen.
     */
    String clickIndex,currentId,type,current_alias;//currentId 为该好友的 id，请求详情时作为 friend_id
    /**
     * Stays -1 unless the intent supplies a position. It travels in the refresh event posted after
     * a friend request is sent.
     */
    int search_position=-1;
    /**
     * Request code passed to startActivityForResult when the settings screen is opened.
     */
    private final int INFOCODE=7 ;
    User.UsersBean user = null;
    /**
     * Parcelable friend entry, set only in friendsList mode and passed unchanged to ChatActivity.
     */
    FriendList.Friend SourceDateList_item=null;
    /**
     * Read from the intent in friendsList mode and only forwarded to the settings screen.
     */
    String current_shield_status;
    /**
     * Indexed by the user's constellation type, so that value must lie within 0 to 12. Index 0
     * holds the text shown when there is no sign.
     */
    String[] array_xz = new String[]{"无","♑","♒","♓","♈","♉","♊","♋","♌","♍","♎","♏","♐"};
    LinearLayout linear_stranger_visi,linear_friend_visi;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the layout whose ids initView looks up.
        setContentView(R.layout.friendinfoactivity);

    }

    @Override
    protected void initView() {
        super.initView();
        linear_stranger_visi = getView(R.id.linear_stranger_visi);
        linear_friend_visi = getView(R.id.linear_friend_visi);
        bt_stranger_add = getView(R.id.bt_stranger_add);
        age = getView(R.id.age);
        username= getView(R.id.username);
        signature = getView(R.id.signature);
        sex = getView(R.id.sex);
        or_nick_name= getView(R.id.or_nick_name);
        ui_chat = getView(R.id.ui_chat);
        ui_video=getView(R.id.ui_video);
        setting = getView(R.id.setting);
        userimage = getView(R.id.userimage);

        // These are the ids that onClick switches on.
        setClick(new int[]{R.id.click_dismiss, R.id.setting, R.id.ui_chat, R.id.bt_stranger_add,R.id.infoContent
               });
    }

    // 根据入口 type（friendsList / friendRequest / searchList）设置不同的界面和按钮状态
    @Override
    protected void initData() {
        super.initData();
        // Any value other than the three handled below leaves the layout's default visibility and
        // button state.
        type = getIntent().getStringExtra("type");
         if (type.equals("friendsList")){//入口一：好友列表，显示聊天和设置按钮
            linear_friend_visi.setVisibility(View.VISIBLE);
            linear_stranger_visi.setVisibility(View.GONE);
            setting.setVisibility(View.VISIBLE);
            clickIndex = getIntent().getStringExtra("clickIndex");
            currentId = getIntent().getStringExtra("currentId");
            current_alias  = getIntent().getStringExtra("current_alias");
            current_shield_status = getIntent().getStringExtra("current_shield_status");
            SourceDateList_item = getIntent().getParcelableExtra("SourceDateList_item");
        }else if (type.equals("friendRequest")){//入口二：好友请求，按钮为“接受”
             currentId = getIntent().getStringExtra("currentId");
             search_position= getIntent().getIntExtra("search_position", -1);
             linear_stranger_visi.setVisibility(View.VISIBLE);
             linear_friend_visi.setVisibility(View.GONE);
             setting.setVisibility(View.GONE);
             ui_chat.setVisibility(View.GONE);

             bt_stranger_add.setText("接受");
             bt_stranger_add.setClickable(true);
             bt_stranger_add.setTextColor(ContextCompat.getColorStateList(this,R.color.agree_white_green_btselector));
             bt_stranger_add.setBackgroundResource(R.drawable.addfriend_send_bg_green);
        }else if (type.equals("searchList")){//入口三：搜索列表，按钮状态由 Friend_statusX 决定
            linear_stranger_visi.setVisibility(View.VISIBLE);
            linear_friend_visi.setVisibility(View.GONE);
            setting.setVisibility(View.GONE);
            ui_chat.setVisibility(View.GONE);
            currentId = getIntent().getStringExtra("currentId");
            Friend_statusX = getIntent().getStringExtra("Friend_statusX");
            search_position= getIntent().getIntExtra("search_position", -1);
            // Maps the status to a button state. "-1", "3" and "4" all give a clickable add
            // button. "1" and "2" give a disabled already-friends button. "0" gives a disabled
            // sent button. Any other value leaves the layout default.
            if (Friend_statusX.equals("-1")){
                bt_stranger_add.setText("添加");
                bt_stranger_add.setClickable(true);
                bt_stranger_add.setTextColor(ContextCompat.getColorStateList(this,R.color.agree_white_green_btselector));
                bt_stranger_add.setBackgroundResource(R.drawable.addfriend_send_bg_green);
            }else if (Friend_statusX.equals("3")){
                bt_stranger_add.setText("添加");
                bt_stranger_add.setClickable(true);
                bt_stranger_add.setTextColor(ContextCompat.getColorStateList(this,R.color.agree_white_green_btselector));
                bt_stranger_add.setBackgroundResource(R.drawable.addfriend_send_bg_green);
            }else if (Friend_statusX.equals("4")){
                bt_stranger_add.setText("添加");
                bt_stranger_add.setClickable(true);
                bt_stranger_add.setTextColor(ContextCompat.getColorStateList(this,R.color.agree_white_green_btselector));
                bt_stranger_add.setBackgroundResource(R.drawable.addfriend_send_bg_green);
            }else if (Friend_statusX.equals("1")||Friend_statusX.equals("2")){
                bt_stranger_add.setText("已为好友");
                bt_stranger_add.setClickable(false);
                bt_stranger_add.setTextColor(ContextCompat.getColorStateList(this,R.color.theme));
                bt_stranger_add.setBackgroundResource(R.drawable.addfriend_send_bg_white);
            }else if (Friend_statusX.equals("0")){

                bt_stranger_add.setText("已发送");
                bt_stranger_add.setClickable(false);
                bt_stranger_add.setTextColor(ContextCompat.getColorStateList(this,R.color.theme));
                bt_stranger_add.setBackgroundResource(R.drawable.addfriend_send_bg_white);

            }
        }
    }



    private void doScene_userInfo() {
        // Endpoint is Contacts.userUrl followed by "user_info". Only friend_id is sent.
        String userInfoUrl = Contacts.userUrl+ "user_info";
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("friend_id", currentId);
        new HttpUtils<User>().doPost(userInfoUrl, params, User.class, new HttpUtils.OnObjectSuccessListener<User>() {
            @Override
            public void onObjectSuccess(ObjectResponse<User> objectResponse) {
                // A failed response is ignored, so the views keep what they last showed.
                if (objectResponse.isSuccess) {
                    // An empty or missing user list returns early, so user and the views stay
                    // unchanged.
                    if (objectResponse.t.getUsers() == null || objectResponse.t.getUsers().size() == 0) return;
                    // user is assigned only here. It stays null until the first successful
                    // response, and the add, accept and setting handlers do nothing until then.
                    user = objectResponse.t.getUsers().get(0);
                    ImageUtils.displayHeadImage( user.getImgX(), userimage);
                    if (user.getAliasX()==null ||user.getAliasX()==""|| user.getAliasX().equals("")){//无备注时显示昵称，有备注时显示备注并附带昵称
                        username.setText(user.getNicknameX());
                        or_nick_name.setVisibility(View.GONE);
                    }else {
                        current_alias = user.getAliasX();//设置参数，为了编辑
                        username.setText(user.getAliasX());
                        or_nick_name.setVisibility(View.VISIBLE);
                        // For example, alias "Tom" with nickname "Tommy" shows "Tom" as the name
                        // and "昵称:Tommy" below it.
                        or_nick_name.setText("昵称:" + user.getNicknameX());
                    }
                    // getSexX must hold an integer string. 1 and 2 pick an icon, and any other
                    // number leaves the icon as it was.
                    int sexIndex = Integer.parseInt(user.getSexX());
                    switch (sexIndex) {
                        case 1: ImageUtils.displayImage(R.drawable.boy_btn, sex); break;
                        case 2: ImageUtils.displayImage(R.drawable.girl_btn, sex); break;
                    }
                    if (!TextUtils.isEmpty(user.getSignatureX())) signature.setText(user.getSignatureX());
                    else{signature.setText("");signature.setVisibility(View.GONE);}
                    // For example, age 25, constellation type 0 and constellation text C produce
                    // "25岁 无C".
                    age.setText(user.getAge()+"岁 "+array_xz[user.getConstellation_type()]+user.getConstellation());
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The profile is fetched again each time the screen resumes, so the views and user reflect
        // the latest server data.
        doScene_userInfo();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        Intent intent ;
        switch (v.getId()) {
            case R.id.click_dismiss:
                onBackPressed();
                break;
            case R.id.ui_chat:
                // The back action runs before ChatActivity starts. ChatActivity gets the friend
                // entry that only friendsList mode fills in.
                onBackPressed();
                intent = new Intent(activity, ChatActivity.class);
                intent.putExtra("friend", SourceDateList_item);
                startActivity(intent);
                break;
                // 入口二和入口三的按钮调用不同的接口
            case R.id.bt_stranger_add:
                // Only the searchList and friendRequest entries react. In friendsList mode this
                // button sits in the hidden stranger layout. Nothing happens before the profile
                // has loaded.
                if (user == null) break;
                // The button is hidden in friendsList mode, so only these two modes lead to a
                // request.
                if (type.equals("searchList")) doScene_bt_searchList();
                else if (type.equals("friendRequest")) doScene_bt_friendRequest();
                break;
            case R.id.setting:
                // The extras below need the loaded profile.
                if (user == null) break;
                // As with chat, the back action runs before the settings screen is started.
                onBackPressed();
                intent = new Intent(this, FriendInfoSettingActivity.class);

                // Every extra except current_alias and current_shield_status comes from the loaded
                // profile rather than the intent.
                intent.putExtra("uid",user.getUser_idX());//当前好友userid
                intent.putExtra("userName",user.getNicknameX());
                intent.putExtra("hx_name",user.getHx_usernameX());
                intent.putExtra("friend_status",user.getFriend_statusX());
                intent.putExtra("current_alias",current_alias);
                intent.putExtra("current_shield_status",current_shield_status);
                // INFOCODE marks this launch so a result can be matched to it.
                startActivityForResult(intent,INFOCODE);
                break;
            case R.id.infoContent:

                break;
        }
    }

    //接受好友请求
    private void doScene_bt_friendRequest() {
        // Sends friend_id with action "pass" to the friend operate endpoint. Only isSuccess and
        // message are read from the reply.
        String friendPassUrl = Contacts.friendUrl+ "operate";
        ArrayMap<String, String> passparams = new ArrayMap<>();
        passparams.put("friend_id", user.getUser_idX());
        passparams.put("action","pass");
        new HttpUtils().doPost(friendPassUrl, passparams, null, new HttpUtils.OnObjectSuccessListener() {
            @Override
            public void onObjectSuccess(ObjectResponse objectResponse) {
                if (objectResponse.isSuccess) {
                    // On success the button becomes a disabled accepted label, styled like the
                    // other disabled states.
                    bt_stranger_add.setText("已接受");
                    bt_stranger_add.setClickable(false);
                    bt_stranger_add.setTextColor(ContextCompat.getColorStateList(FriendInfoActivity.this,R.color.theme));
                    bt_stranger_add.setBackgroundResource(R.drawable.addfriend_send_bg_white);
                } else {
                    // On failure the server message is shown and the button returns to a clickable
                    // accept state.
                    ToastUtils.showToast(objectResponse.message);
                    bt_stranger_add.setText("接受");
                    bt_stranger_add.setClickable(true);
                }
            }
        });
    }


    //发送好友申请
    private void doScene_bt_searchList()  {
        String searchFriendUrl = Contacts.friendUrl+ "signup";
        ArrayMap<String, String> SearchRequestparams = new ArrayMap<>();
        // The id comes from the loaded profile, not from currentId.
        SearchRequestparams.put("friend_id", user.getUser_idX());
        new HttpUtils().doPost(searchFriendUrl, SearchRequestparams,  new HttpUtils.OnObjectSuccessListener() {
            @Override
            public void onObjectSuccess(ObjectResponse objectResponse) {
                if (objectResponse.isSuccess) {
                    // On success the button switches to the same disabled sent state that status
                    // "0" gives in initData.
                    bt_stranger_add.setText("已发送");
                    bt_stranger_add.setClickable(false);
                    bt_stranger_add.setTextColor(ContextCompat.getColorStateList(FriendInfoActivity.this,R.color.theme));
                    bt_stranger_add.setBackgroundResource(R.drawable.addfriend_send_bg_white);

                    // Posts a global event carrying search_position, so subscribers can update the
                    // entry at that position (-1 when none was given).
                    EventBusMode eventBusMode = new EventBusMode();
                    eventBusMode.setType(EventBusMode.FriendAddActivity_RefreshAdapter);
                    eventBusMode.setAdd_friend_type(search_position);
                    EventBusManager.getInstance().getGlobalEventBus().post(eventBusMode);
                    //在环信中添加联系人
                    EMClient.getInstance().contactManager().aysncAddContact(user.getHx_usernameX(), MySharedPreferencesTools.getInstance().getUserid(), new EMCallBack() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(int i, String s) {

                        }

                        @Override
                        public void onProgress(int i, String s) {

                        }
                    });
                } else {
                    // On failure the server message is shown and the button becomes clickable
                    // again with a retry label.
                    ToastUtils.showToast(objectResponse.message);
                    bt_stranger_add.setText("再次添加");
                    bt_stranger_add.setClickable(true);
                }
            }
        });
    }



}
