/*
 * Edits either a friend's alias or the user's own nickname, chosen by the "ui_type" extra. "1"
 * sets the alias of the friend given in "friend_id", and "2" sets the user's own nickname. The
 * title and hint come from the intent. Finish rejects empty input, then doScene posts to the
 * matching endpoint behind a blocking progress dialog. The HTTP callback only sends a result code;
 * the handler built in initData dismisses the dialog and on success hands the text back to the
 * caller as "username". The activity registers with MyApplication on create and removes itself on
 * destroy.
 */
package com.bellatro.meets.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.ArrayMap;
import android.view.View;
import android.widget.EditText;

import com.bellatro.meets.R;
import com.bellatro.meets.base.BaseActivity;
import com.bellatro.meets.base.MyApplication;
import com.bellatro.meets.modle.ObjectResponse;
import com.bellatro.meets.uitls.Contacts;
import com.bellatro.meets.uitls.HttpUtils;
import com.bellatro.meets.uitls.TextUtil;
import com.bellatro.meets.uitls.ToastUtils;

public class EditUserNameActivity extends BaseActivity {

    private EditText username;
    private String title;
    /**
     * Mode string read once from the intent in initData; doScene uses it to choose the endpoint
     * and parameters.
     */
    private String ui_type;
    /**
     * Read only when ui_type is "1", where it is sent with the alias to identify which friend's
     * alias changes.
     */
    private String friend_id;
    private final int EDITSUCCESS = 0x0000;
    private final int EDITFAILD = 0x0001;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editusernameactivity);
        MyApplication.setRunList(this);
    }

    @Override
    protected void initView() {
        username = getView(R.id.username);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
    }

    @Override
    protected void initClick() {
        setClick(new int[]{R.id.finish});
    }

    @Override
    protected void initData() {
        // A missing ui_type extra makes equals throw, which is caught here; the title then stays
        // unset because setText comes after the checks.
        try {
            title = getIntent().getStringExtra("title");
            ui_type = getIntent().getStringExtra("ui_type");
            if (ui_type.equals("1")){
                username.setHint("输入备注");
                friend_id = getIntent().getStringExtra("friend_id");
            }else if (ui_type.equals("2")){
                username.setHint("输入昵称");
            }
            setText(R.id.title,title);
        }catch (Exception e){
            e.printStackTrace();
        }
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case EDITSUCCESS:
                        progressDialog.dismiss();
                        ToastUtils.showToast("修改成功!");
                        Intent intent = new Intent();
                        // The caller receives the new alias or nickname under "username",
                        // whichever mode was used.
                        intent.putExtra("username", TextUtil.getText(username));
                        setResult(RESULT_OK, intent);
                        onBackPressed();
                        break;
                    case EDITFAILD:
                        progressDialog.dismiss();
                        // On failure the screen stays open with the typed text so the user can
                        // retry.
                        ToastUtils.showToast("修改失败,请重试!");
                        break;
                }
            }
        };
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.finish:
                if (TextUtil.isEmpty(username)) {
                    ToastUtils.showToast("输入的值不能为空");
                } else {
                    doScene();
                }
                break;
        }
    }
    private void doScene(){
        progressDialog.setMessage("信息提交中...");
        progressDialog.show();
        // Mode "1" sends alias and friend_id to the friend endpoint; mode "2" sends only nickname
        // to the user endpoint.
        if (ui_type.equals("1")){
            String usernameUrl = Contacts.friendUrl + "set_alias";
            ArrayMap<String, String> usernameParams = new ArrayMap<>();
            usernameParams.put("alias", TextUtil.getText(username));
            usernameParams.put("friend_id",friend_id);
            new HttpUtils<Object>().doPost(usernameUrl, usernameParams, new HttpUtils.OnObjectSuccessListener() {
                @Override
                public void onObjectSuccess(ObjectResponse t) {
                    if (t.isSuccess) {
                        handler.sendEmptyMessage(EDITSUCCESS);
                    } else {
                        handler.sendEmptyMessage(EDITFAILD);
                    }
                }
            });
        }else if (ui_type.equals("2")){
            String usernameUrl = Contacts.userUrl + "upt_nickname";
            ArrayMap<String, String> usernameParams = new ArrayMap<>();
            usernameParams.put("nickname", TextUtil.getText(username));
            new HttpUtils<Object>().doPost(usernameUrl, usernameParams, new HttpUtils.OnObjectSuccessListener() {
                @Override
                public void onObjectSuccess(ObjectResponse t) {
                    if (t.isSuccess) {
                        handler.sendEmptyMessage(EDITSUCCESS);
                    } else {
                        handler.sendEmptyMessage(EDITFAILD);
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        MyApplication.removeActivity(this);
        super.onDestroy();
    }
}
