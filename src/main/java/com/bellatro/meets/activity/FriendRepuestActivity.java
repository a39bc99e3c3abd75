/*
 * Lists incoming friend requests in a RecyclerView and lets the user accept or ignore each one.
 * Every onResume fetches the signup list; the callback stores it in friendList and posts
 * FRIENDSUCCESS, and the handler then builds a new adapter over its users. The adapter's pass and
 * ignore events post the friend "operate" request and report back to the handler by message code.
 * Accepted friends are removed from the list and collected in passData. onBackPressed returns them
 * to the caller as the parcelable list extra "data". Tapping a row opens FriendInfoActivity with a
 * shared-element transition.
 */
package com.bellatro.meets.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.ArrayMap;
import android.view.View;

import com.bellatro.meets.R;
import com.bellatro.meets.adapter.FriendRequestAdapter;
import com.bellatro.meets.base.BaseActivity;
import com.bellatro.meets.base.MyApplication;
import com.bellatro.meets.linstener.OnRequestEventLinstener;
import com.bellatro.meets.modle.FriendList;
import com.bellatro.meets.modle.ObjectResponse;
import com.bellatro.meets.uitls.Contacts;
import com.bellatro.meets.uitls.HttpUtils;
import com.bellatro.meets.uitls.LogUtils;
import com.bellatro.meets.uitls.ToastUtils;
import com.bellatro.meets.uitls.UtilTools;

import java.util.ArrayList;

public class FriendRepuestActivity extends BaseActivity implements OnRequestEventLinstener, FriendRequestAdapter.OnItemClickListener {
	private FriendList friendList;
	private FriendRequestAdapter adapter;
	private RecyclerView recycleview;
	private final int FRIENDSUCCESS = 0;
	private final int FRIENDFAILD = 1;
	private final int PASSSUCCESS = 2;
	private final int PASSFAILD = 3;
	private final int IGNORESUCCESS = 4;
	/**
	 * Friends accepted while this screen is open; a non-empty list makes the result RESULT_OK.
	 */
	private ArrayList<FriendList.Friend> passData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friendrequestactivity);
		MyApplication.setRunList(this);
		// initRecycleView needs recycleview to be assigned by initView before this point.
		// attachAdapter here sets the adapter field, which stays null until the first load
		// finishes.
		initRecycleView();
		attachAdapter();
	}

	private void initRecycleView() {
		recycleview.setLayoutManager(new LinearLayoutManager(this));
		recycleview.setItemAnimator(new DefaultItemAnimator());
	}

	@Override
	protected void initData() {
		setText(R.id.title, "好友申请");
		passData = new ArrayList<>();
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case FRIENDSUCCESS:
						// A fresh adapter is built on every load, and attachAdapter re-attaches it.
						if (friendList.getUsers() != null) {
							adapter = new FriendRequestAdapter(friendList.getUsers());
							adapter.setOnRequestEventLinstener(FriendRepuestActivity.this);
							adapter.setOnItemClickListener(FriendRepuestActivity.this);
							attachAdapter();
							recycleview.setVisibility(View.VISIBLE);
						}
						break;
					case FRIENDFAILD:
						ToastUtils.showToast("请求信息获取失败");
						break;
					case PASSSUCCESS:
						ToastUtils.showToast("好友添加成功");
						// The row was already removed from friendList's users in the pass
						// callback; this code only records the friend and redraws.
						passData.add(((FriendList.Friend) msg.obj));
						adapter.notifyDataSetChanged();
						break;
					case PASSFAILD:
						ToastUtils.showToast("好友添加失败");
						break;
					case IGNORESUCCESS:
						// Posted only when the server accepted the ignore. The row at the given
						// position is removed here.
						int index = msg.arg1;
						friendList.getUsers().remove(index);
						adapter.notifyDataSetChanged();
						ToastUtils.showToast("成功忽略请求");
						break;
				}
			}
		};

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so returning from FriendInfoActivity reloads the request list.
		String signUrl = Contacts.friendUrl + "signup_list";
		new HttpUtils<FriendList>().doPost(signUrl, null, FriendList.class, new HttpUtils.OnObjectSuccessListener<FriendList>() {
			@Override
			public void onObjectSuccess(ObjectResponse<FriendList> objectResponse) {
				if (objectResponse.isSuccess) {
					friendList = objectResponse.t;
					handler.sendEmptyMessage(FRIENDSUCCESS);
				} else {
					handler.sendEmptyMessage(FRIENDFAILD);
				}
			}
		});
	}

	@Override
	protected void initView() {
		recycleview = (RecyclerView) findViewById(R.id.recycleview);
	}

	private void attachAdapter() {
		recycleview.setAdapter(adapter);
	}

	@Override
	public void onRequestPass(String userid, final int position) {
		String passUrl = Contacts.friendUrl + "operate";
		ArrayMap<String, String> passParams = new ArrayMap<String, String>();
		passParams.put("friend_id", userid);
		passParams.put("action", "pass");
		new HttpUtils()
				.doPost(passUrl, passParams, null, new HttpUtils.OnObjectSuccessListener() {
					@Override
					public void onObjectSuccess(ObjectResponse objectResponse) {
						if (objectResponse.isSuccess) {
							// Removes by the position captured when the row was tapped, and only
							// after the server accepts; the removed Friend travels to the handler
							// in msg.obj.
							FriendList.Friend friend = friendList.getUsers().remove(position);
							Message msg = Message.obtain();
							msg.obj = friend;
							msg.what = PASSSUCCESS;
							handler.sendMessage(msg);
						} else {
							handler.sendEmptyMessage(PASSFAILD);
						}
					}
				});
	}

	@Override
	public void onRequestIgnore(String userid, final int position) {
		String ignoreUrl = Contacts.friendUrl + "operate";
		ArrayMap<String, String> ignoreParams = new ArrayMap<String, String>();
		ignoreParams.put("friend_id", userid);
		ignoreParams.put("action", "ignore");
		new HttpUtils()
				.doPost(ignoreUrl, ignoreParams, null, new HttpUtils.OnObjectSuccessListener() {
					@Override
					public void onObjectSuccess(ObjectResponse objectResponse) {
						// On failure the server's message is shown and nothing is posted, so the
						// row stays.
						if (!objectResponse.isSuccess) {
							ToastUtils.showToast(objectResponse.message);
							return;
						}
						Message msg = Message.obtain();
						msg.what = IGNORESUCCESS;
						msg.arg1 = position;
						handler.sendMessage(msg);
					}
				});
	}


	@Override
	public void onRequestDefriend(String userid, int position) {

	}

	@Override
	public void onRequestDelete(String userid, int position) {

	}

	@Override
	public void onBackPressed() {
		// Accepted friends go back under "data" with RESULT_OK; if none were accepted, the result
		// is RESULT_CANCELED.
		LogUtils.e("size:" + passData.size());
		if (passData.size() > 0) {
			Intent intent = new Intent();
			intent.putParcelableArrayListExtra("data", passData);
			setResult(RESULT_OK, intent);
		} else {
			setResult(RESULT_CANCELED);
		}
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		MyApplication.removeActivity(this);
		super.onDestroy();
	}

	@Override
	public void onItemClick(View view, FriendList.Friend friend, int position) {
		Intent intent = new Intent(FriendRepuestActivity.this, FriendInfoActivity.class);
		intent.putExtra("type", "friendRequest");
		// The friend's id is read from the adapter's list at the tapped position, and the position
		// is passed as search_position.
		intent.putExtra("currentId", adapter.getAl().get(position).getUser_id());
		intent.putExtra("search_position", position);
		View circleview = view.findViewById(R.id.userHead);
		// Each Pair ties a view to its transition name: the whole row and its userHead image.
		Pair p1 = new Pair(view, ViewCompat.getTransitionName(view));
		Pair p2 = new Pair(circleview, ViewCompat.getTransitionName(circleview));
		UtilTools.startAnimationActivity(this, intent, p1, p2);
	}
}
