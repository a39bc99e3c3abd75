/*
 * Lets the user manage one friend, whose id, chat name, alias, shield status and friend status
 * arrive as Intent extras: edit the remark, toggle shielding and blacklisting, report them, or
 * delete them. initData reads the extras, sets both switches from them, and only then attaches the
 * change listeners. It also builds the Handler that all result codes are sent to. Delete and
 * blacklist changes post to the friend "operate" endpoint and report back through handler codes;
 * shield changes and reports post to user endpoints and handle the reply in their own callbacks.
 * On leaving, the result code tells the caller whether the blacklist state or alias may have
 * changed.
 */
package com.bellatro.meets.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.ArrayMap;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.reflect.TypeToken;
import com.bellatro.meets.R;
import com.bellatro.meets.base.BaseActivity;
import com.bellatro.meets.base.MyApplication;
import com.bellatro.meets.db.DBHelper;
import com.bellatro.meets.modle.Matching;
import com.bellatro.meets.modle.ObjectResponse;
import com.bellatro.meets.modle.User;
import com.bellatro.meets.uitls.Contacts;
import com.bellatro.meets.uitls.HttpUtils;
import com.bellatro.meets.uitls.ToastUtils;

import java.util.List;

public class FriendInfoSettingActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
	private AlertDialog reportDialog;
	private AlertDialog deleteDialog;
	private ToggleButton shieldSwitch;
	private ToggleButton blackListSwitch;
	/**
	 * Message codes sent to the handler; they must stay distinct, because handleMessage tells
	 * cases apart by msg.what alone.
	 */
	private final int FRIENDSUCCESS = 0;
	private final int FRIENDFAILD = 1;
	private final int DOFRIENDACTION = 2;

	private final int ADD_BLACKLIST_SUCCESS = 3;
	private final int ADD_BLACKLIST_FAIL = 4;

	private final int REMOVE_BLACKLIST_SUCCESS = 5;
	private final int REMOVE_BLACKLIST_FAIL = 6;
	/**
	 * Request code for the remark editor.
	 */
	private final int CODE_CHANGE_ALIAS = 7;
	/**
	 * Friend's id, sent as friend_id in each request.
	 */
	private String uid;
	/**
	 * Set just before DOFRIENDACTION is sent; the handler reads it when it builds the operate
	 * request.
	 */
	private String action;
	private String current_alias;
	/**
	 * Key used to remove the friend's local database record after a successful delete.
	 */
	private String hx_name;
	private String userName;
	private LinearLayout linear_remark;
	private TextView tv_remark;
	/**
	 * Starts as "" so the equals check in onBackPressed works before any edit; a non-empty value
	 * means the remark editor returned a new alias.
	 */
	private String change_alias="";

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friendinfosettingactivity);
		MyApplication.setRunList(this);
	}

	@Override
	protected void initView() {
		shieldSwitch = getView(R.id.shieldSwitch);
		blackListSwitch = getView(R.id.blackListSwitch);
		linear_remark = getView(R.id.linear_remark);
		tv_remark = getView(R.id.tv_remark);
	}

	@Override
	protected void initClick() {
		setClick(new int[]{R.id.delete, R.id.report, R.id.back,R.id.linear_remark});
	}

	@Override
	protected void initData() {
		uid = getIntent().getStringExtra("uid");
		hx_name=getIntent().getStringExtra("hx_name");
		current_alias=getIntent().getStringExtra("current_alias");
		current_shield_status = getIntent().getStringExtra("current_shield_status");
		// A friend_status of "2" starts the blacklist switch on; any other value starts it off.
		if (getIntent().getStringExtra("friend_status").equals("2")) {
			is_alreadly_black = true;
		} else {
			is_alreadly_black = false;
		}
		blackListSwitch.setChecked(is_alreadly_black);
		if (current_shield_status.equals("1")) {
			shieldSwitch.setChecked(true);
		} else {
			shieldSwitch.setChecked(false);
		}
		// Listeners are attached after the initial setChecked calls, so restoring the saved state
		// doesn't run onCheckedChanged and send requests.
		shieldSwitch.setOnCheckedChangeListener(this);
		blackListSwitch.setOnCheckedChangeListener(this);

		tv_remark.setText(current_alias);
		userName = getIntent().getStringExtra("userName");
		setText(R.id.title, "资料设置");
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case FRIENDSUCCESS:
						ToastUtils.showToast("好友删除成功");
						// The local record is removed first; RESULT_OK then tells the caller the
						// friend is gone.
						DBHelper.getInstance().delete(hx_name);
						setResult(RESULT_OK);
						finish();
						break;
					case FRIENDFAILD:
						ToastUtils.showToast("好友删除成功");
						break;
					// The request takes its action from the field; only a successful reply posts
					// FRIENDSUCCESS, and a failed one posts nothing.
					case DOFRIENDACTION:
						String friendUrl = Contacts.friendUrl + "operate";
						ArrayMap<String, String> friendParams = new ArrayMap<String, String>();
						friendParams.put("friend_id", uid);
						friendParams.put("action", action);
						new HttpUtils<User>()
								.doPost(friendUrl, friendParams, User.class, new HttpUtils.OnObjectSuccessListener<User>() {
									@Override
									public void onObjectSuccess(ObjectResponse<User> objectResponse) {
										if (objectResponse.isSuccess) {
											handler.sendEmptyMessage(FRIENDSUCCESS);
										}
									}
								});
						break;
					case ADD_BLACKLIST_SUCCESS:
					case ADD_BLACKLIST_FAIL:
					case REMOVE_BLACKLIST_FAIL:
					case REMOVE_BLACKLIST_SUCCESS:
						// Every blacklist outcome re-enables the switch that onCheckedChanged
						// disabled while the request was in flight.
						blackListSwitch.setClickable(true);
						// A failure puts the switch back to the kept state without sending again.
						if (msg.what == ADD_BLACKLIST_FAIL || msg.what == REMOVE_BLACKLIST_FAIL) {
							blackListSwitch.setOnCheckedChangeListener(null);
							blackListSwitch.setChecked(is_alreadly_black);
							blackListSwitch.setOnCheckedChangeListener(FriendInfoSettingActivity.this);
						}
						break;
				}
			}
		};
	}

	/**
	 * Last blacklist state confirmed by the server; it is used to roll the switch back and to pick
	 * the result in onBackPressed. The shield callback also sets it to true.
	 */
	private boolean is_alreadly_black = false;
	/**
	 * "1" means shielding is on and starts the shield switch checked.
	 */
	String current_shield_status;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// The editor gets ui_type "1" and the friend's id; its reply comes back in
			// onActivityResult under CODE_CHANGE_ALIAS.
			case R.id.linear_remark:
				startActivityForResult(new Intent(FriendInfoSettingActivity.this, EditUserNameActivity.class)
						.putExtra("title", "修改备注")
						.putExtra("ui_type", "1").putExtra("friend_id", uid), CODE_CHANGE_ALIAS);
				break;
			case R.id.report:
				// Each list item's index in R.array.dialog_items is passed to doScene_report as
				// the report category.
				reportDialog = new AlertDialog
						.Builder(this)
						.setIcon(R.drawable.report_btn)
						.setTitle("请选择举报类别")
						.setItems(R.array.dialog_items,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										doScene_report(which);
									}
								}
						).create();
				reportDialog.setCanceledOnTouchOutside(true);
				reportDialog.setCancelable(true);
				reportDialog.show();
				break;
			case R.id.delete:
				// The confirm label sits on the negative button, and only that button sets action
				// to "delete" and sends DOFRIENDACTION; the positive button just closes the
				// dialog.
				deleteDialog = new AlertDialog.Builder(FriendInfoSettingActivity.this)
						.setMessage("是否确定删除好友 " + userName + " ?")
						.setNegativeButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								action = "delete";
								handler.sendEmptyMessage(DOFRIENDACTION);

							}
						})
						.setPositiveButton("取消", null)
						.create();

				deleteDialog.setCanceledOnTouchOutside(true);
				deleteDialog.setCancelable(true);
				deleteDialog.show();
				break;
			case R.id.back:
				onBackPressed();
				break;
		}
	}

	/**
	 * Sends the friend's id as mood_id and the chosen item index as content, so the third item is
	 * sent as "2". The toast is shown before the request is made, and the reply is not read.
	 */
	private void doScene_report(int which) {
		ToastUtils.showToast("举报成功！");
		String reportUrl = Contacts.userUrl + "report";
		ArrayMap<String, String> reportParams = new ArrayMap<String, String>();
		new TypeToken<List<Matching>>() {
		}.getType();
		reportParams.put("mood_id", uid);
		reportParams.put("content", String.valueOf(which));
		new HttpUtils<Matching>()
				.doPost(reportUrl, reportParams, Matching.class, new HttpUtils.OnObjectSuccessListener<Matching>() {
					@Override
					public void onObjectSuccess(ObjectResponse<Matching> objectResponse) {
					}
				});
	}


	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		switch (compoundButton.getId()) {
			case R.id.shieldSwitch:
				shieldSwitch.setClickable(false);
				// The request sends only friend_id, with no on or off value; the returned
				// shield_status ("1" or not) reports the state the server set.
				String shieldUrl = Contacts.userUrl + "set_shield";
				ArrayMap<String, String> shieldParams = new ArrayMap<String, String>();
				shieldParams.put("friend_id", uid);
				new HttpUtils<User>()
						.doPost(shieldUrl, shieldParams, User.class, new HttpUtils.OnObjectSuccessListener<User>() {
							@Override
							public void onObjectSuccess(ObjectResponse<User> objectResponse) {
								if (objectResponse.isSuccess) {
									if (objectResponse.t.getShield_status().equals("1")) {
										ToastUtils.showDebugToast("屏蔽成功=1");
									} else {
										ToastUtils.showDebugToast("屏蔽成功=0");
									}
								}
								shieldSwitch.setClickable(true);
								is_alreadly_black = true;
							}
						});
				break;
			case R.id.blackListSwitch:
				// Checked sends "defriend" and unchecked sends "again_add". The callback records
				// the confirmed state and posts a code for the handler. Example: the user turns
				// the switch on and the server fails, so is_alreadly_black becomes false,
				// ADD_BLACKLIST_FAIL is posted, and the handler sets the switch back to off.
				if (isChecked) {
					blackListSwitch.setClickable(false);
					String defriendUrl = Contacts.friendUrl + "operate";
					ArrayMap<String, String> defriendParams = new ArrayMap<String, String>();
					defriendParams.put("friend_id", uid);
					defriendParams.put("action", "defriend");
					new HttpUtils()
							.doPost(defriendUrl, defriendParams, null, new HttpUtils.OnObjectSuccessListener() {
								@Override
								public void onObjectSuccess(ObjectResponse objectResponse) {
									Message msg = new Message();
									if (objectResponse.isSuccess) {
										is_alreadly_black = true;
										msg.what = ADD_BLACKLIST_SUCCESS;
									} else {
										is_alreadly_black = false;
										msg.what = ADD_BLACKLIST_FAIL;
									}
									handler.sendMessage(msg);
								}
							});
				} else {
					blackListSwitch.setClickable(false);
					// This local uid is read from the same extra as the field and hides it inside
					// this branch.
					String uid = getIntent().getStringExtra("uid");
					String passUrl = Contacts.friendUrl + "operate";
					ArrayMap<String, String> passParams = new ArrayMap<String, String>();
					passParams.put("friend_id", uid);
					passParams.put("action", "again_add");
					new HttpUtils()
							.doPost(passUrl, passParams, null, new HttpUtils.OnObjectSuccessListener() {
								@Override
								public void onObjectSuccess(ObjectResponse objectResponse) {
									Message msg = new Message();
									if (objectResponse.isSuccess) {
										is_alreadly_black = false;
										msg.what = REMOVE_BLACKLIST_SUCCESS;
									} else {
										is_alreadly_black = true;
										msg.what = REMOVE_BLACKLIST_FAIL;
									}
									handler.sendMessage(msg);
								}
							});
				}
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// Returns RESULT_OK if the friend ends up blacklisted or the alias changed; with no edit
		// and no blacklisting, the caller gets RESULT_CANCELED.
		if (is_alreadly_black||!change_alias.equals("")) {
			setResult(RESULT_OK);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		ToastUtils.showDebugToast("resultCode:" + resultCode);
		// Only a RESULT_OK reply is read; the new alias comes in the "username" extra, and storing
		// it makes onBackPressed report RESULT_OK.
		if (resultCode == RESULT_OK) {
			 switch (requestCode) {
				 case CODE_CHANGE_ALIAS:
					 change_alias=data.getStringExtra("username");
					 tv_remark.setText(change_alias);
					 break;
			 }
		}


	}

	@Override
	protected void onDestroy() {
		// Undoes the setRunList registration from onCreate and closes any open dialog before the
		// activity is destroyed.
		MyApplication.removeActivity(this);
		if (null != deleteDialog) {
			if (deleteDialog.isShowing()) {
				deleteDialog.dismiss();
			}
			deleteDialog = null;
		}
		if (null != reportDialog) {
			if (reportDialog.isShowing()) {
				reportDialog.dismiss();
			}
			reportDialog = null;
		}
		super.onDestroy();
	}


}
