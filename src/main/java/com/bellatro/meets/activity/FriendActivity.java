/*
 * Loads the user's friend list from the server, sorts it by the spelling of each display name and
 * shows it in an indexed list. The list has a header leading to friend requests and the blacklist.
 * getData posts the request; its callback stores the reply in friendList and signals the handler,
 * which updates the unread-request badge and calls setViewData to rebuild the sorted list, the
 * side-bar index and row clicks. The list reloads on every onRestart and whenever a child page
 * returns RESULT_OK. Row taps open the friend's detail page with a shared-element transition.
 */
package com.bellatro.meets.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellatro.meets.R;
import com.bellatro.meets.base.BaseActivity;
import com.bellatro.meets.base.MyApplication;
import com.bellatro.meets.modle.FriendList;
import com.bellatro.meets.modle.ObjectResponse;
import com.bellatro.meets.sortlist.CharacterParser;
import com.bellatro.meets.sortlist.PinyinComparator;
import com.bellatro.meets.sortlist.SideBar;
import com.bellatro.meets.sortlist.SortAdapter;
import com.bellatro.meets.uitls.Contacts;
import com.bellatro.meets.uitls.HttpUtils;
import com.bellatro.meets.uitls.ToastUtils;
import com.bellatro.meets.uitls.UtilTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**************
 * 好友列表
 ******************/
public class FriendActivity extends BaseActivity {
    private ListView sortListView;
    private SideBar sideBar;
    private TextView dialog;
    private SortAdapter adapter;
    private View listLayout;

    /**
     * Sorted list shown by the adapter; row clicks index into it, so it must stay in the adapter's
     * order.
     */
    private List<FriendList.Friend> sourceDataList;
    private List<FriendList.Friend> users;
    private Map<String, FriendList.Friend> friendMap;
    private FriendList friendList;

    private CharacterParser characterParser;
    private PinyinComparator pinyinComparator;
    /**
     * Message codes for the handler; REQUESTCODE, ADDCODE and BLACKLIST_CODE are the request codes
     * of the child pages opened in onClick.
     */
    private final int LISTSUCCESS = 0;
    private final int LISTFAILD = 1;
    private final int REQUESTCODE = 2;
    private final int FRIENDFAILD = 4;
    private final int ADDCODE = 6;
    private final int BLACKLIST_CODE = 8;

    View header_view;
    TextView requestCount_tv;
     RelativeLayout blackCount_rela;
    LinearLayout friendrequest,
                 linear_blacklist;
    private TextView blackCount;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friendactivity);
        // Registers this activity with the application; onDestroy removes it again.
        MyApplication.setRunList(this);
    }

    @Override
    protected void initClick() {
        setClick(new int[]{R.id.friendadd});
    }

    @Override
    protected void initData() {
        friendMap = new HashMap<>();
        users = new ArrayList<>();
        setText(R.id.title, "好友列表");
        // Handler() binds to the looper of the thread running initData, so messages sent from the
        // network callback are handled on that thread rather than the callback's.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case LISTSUCCESS:
                        // The count arrives as a string: "0" hides the badge, while "3" shows it
                        // with that text.
                        if (friendList.getUnread_count().equals("0")){
                            requestCount_tv.setVisibility(View.GONE);
                        }else {
                            requestCount_tv.setText(friendList.getUnread_count());
                            requestCount_tv.setVisibility(View.VISIBLE);
                        }
                        setViewData();
                        break;
                    case LISTFAILD:
                        ToastUtils.showToast("好友列表获取失败");
                        break;
                    case FRIENDFAILD:
                        ToastUtils.showToast("好友信息获取失败");
                        break;
                }
            }
        };
        getData();
    }
    private void getData(){
        String listUrl = Contacts.friendUrl + "user_list";
        new HttpUtils<FriendList>().doPost(listUrl, null, FriendList.class, new HttpUtils.OnObjectSuccessListener<FriendList>() {
            @Override
            public void onObjectSuccess(ObjectResponse<FriendList> objectResponse) {
                if (objectResponse.isSuccess){
                    // The field is set before the message is sent, so the handler reads this
                    // reply.
                    friendList = objectResponse.t;
                    handler.sendEmptyMessage(LISTSUCCESS);
                }else {
                    handler.sendEmptyMessage(LISTFAILD);
                }
            }
        });
    }

    @Override
    protected void initView() {
        sortListView = (ListView) findViewById(R.id.country_lvcountry);
        sideBar = (SideBar) findViewById(R.id.sidrbar);
        dialog = (TextView) findViewById(R.id.dialog);
        listLayout = getView(R.id.listLayout);

        // Inflated without a parent and added as a list header, so it scrolls with the rows and
        // shifts every row position by the header count.
        header_view = LayoutInflater.from(this).inflate(R.layout.friendactivity_header, null);
        friendrequest = getView(header_view, R.id.friendrequest);
        requestCount_tv = getView(header_view, R.id.requestCount_tv);
        linear_blacklist = getView(header_view, R.id.linear_blacklist);
        blackCount_rela = getView(header_view, R.id.blackCount_rela);
        blackCount = getView(header_view, R.id.blackCount);
        sortListView.addHeaderView(header_view);
        // An adapter with no data is set at once so the list is attached with its header before
        // the first load ends; setViewData later swaps in the real adapter.
        sortListView.setAdapter(new SortAdapter(this, null));

        setClick(new View[]{header_view, friendrequest, linear_blacklist});
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.friendadd: //新增好友页面
                Intent intent = new Intent(this , FriendAddActivity.class);
                startActivityForResult(intent , ADDCODE);
                break;
            case R.id.friendrequest: //好友请求页面
                Intent requestIntent = new Intent(this , FriendRepuestActivity.class);
                startActivityForResult(requestIntent , REQUESTCODE);
                break;
            case R.id.linear_blacklist://黑名单
                Intent blackIntent = new Intent(this, BlackListActivity.class);
                startActivityForResult(blackIntent, BLACKLIST_CODE);
                break;
        }
    }
    private void setViewData(){
        // Rebuilds from scratch on each load, so repeated reloads from onRestart or a child page
        // do not stack duplicate rows.
        users.clear();
        friendMap.clear();
        for (FriendList.Friend friend : friendList.getUsers()){
            users.add(friend);
        }
        characterParser = CharacterParser.getInstance();
        pinyinComparator = new PinyinComparator();
        sideBar.setTextView(dialog);

        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // Jumps to the first row whose section letter matches the touched one; -1 means no
                // friend has that letter. With one header, a section starting at 0 selects list
                // row 1.
                int position = adapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    sortListView.setSelection(position + sortListView.getHeaderViewsCount());
                }
            }
        });
        sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int itemPosition, long id) {
                // The header occupies the first rows. With one header, tapping row 3 opens
                // sourceDataList index 2.
                int position = itemPosition - (sortListView.getHeaderViewsCount());
                View shareView = view.findViewById(R.id.linear_shareview);
                View userImageView = view.findViewById(R.id.userimage);
                Intent intent = new Intent(FriendActivity.this , FriendInfoActivity.class);
                // The detail page receives the friend both as separate fields and as one
                // Parcelable, plus the tapped index as a string.
                intent.putExtra("type","friendsList");
                intent.putExtra("clickIndex" , String.valueOf(position));
                intent.putExtra("currentId" , sourceDataList.get(position).getUser_id());
                intent.putExtra("current_alias" , sourceDataList.get(position).getAlias());
                intent.putExtra("current_shield_status" , sourceDataList.get(position).getShield_status());
                Bundle mdata = new Bundle();
                mdata.putParcelable("SourceDateList_item" , sourceDataList.get(position));
                intent.putExtras(mdata);
                // Each pair ties a row view to its transition name, taken with ViewCompat, for the
                // animated start.
                android.support.v4.util.Pair sharePair = new android.support.v4.util.Pair<>(shareView, ViewCompat.getTransitionName(shareView));
                android.support.v4.util.Pair userImagePair = new android.support.v4.util.Pair<>(userImageView, ViewCompat.getTransitionName(userImageView));
                UtilTools.startAnimationActivity(FriendActivity.this, intent, sharePair, userImagePair);

            }
        });
        // filledData sets each friend's sort letter; the list is then sorted with PinyinComparator
        // and a new adapter replaces the old one.
        sourceDataList = filledData(users);
        Collections.sort(sourceDataList, pinyinComparator);
        adapter = new SortAdapter(this , sourceDataList);
        sortListView.setAdapter(adapter);

        // The side-bar index is hidden when the list is empty.
        if (friendList.getUsers().size() > 0) {
            sideBar.setVisibility(View.VISIBLE);
        }else{
            sideBar.setVisibility(View.GONE);
        }
    }
    /**
     * Assigns each friend a section letter and returns them in a new list; the friend objects
     * themselves are changed in place, not copied. The name used is the alias, or the nickname
     * when the alias is the empty string. The first character of its spelling is upper-cased: a
     * spelling starting with "w" gives "W", while one starting with a digit or symbol gives "#".
     */
    private List<FriendList.Friend> filledData(List<FriendList.Friend> friends){
        List<FriendList.Friend> mSortList = new ArrayList<>();
        for (FriendList.Friend friend : friends){
            String sortBase;
            if ("".equals(friend.getAlias())) {
                sortBase = friend.getNickname();
            }else {
                sortBase = friend.getAlias();
            }
            String pinyin = characterParser.getSpelling(sortBase);
            String sortString = pinyin.substring(0, 1).toUpperCase();

            if (sortString.matches("[A-Z]")) {
                friend.setSortLetters(sortString.toUpperCase());
            }else{
                friend.setSortLetters("#");
            }
            mSortList.add(friend);
        }
        return mSortList;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads each time the activity comes back to the foreground, so changes made on other
        // pages show up.
        getData();
    }

    /**
     * resultCode = -1 时刷新好友列表
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ToastUtils.showDebugToast("resultCode:" + resultCode);
        // Only a successful child page triggers a reload.
        if (resultCode == RESULT_OK){
            ToastUtils.showDebugToast("getData()");
            getData();
        }
    }
    @Override
    protected void onDestroy() {
        // Undoes the registration made in onCreate.
        MyApplication.removeActivity(this);
        super.onDestroy();
    }
}
