/*
 * Lets the user edit their profile signature. Tapping finish rejects empty input. Otherwise it
 * shows a blocking progress dialog and posts the text to the server. The callback only sends a
 * result code to the handler built in initData, which dismisses the dialog and either returns the
 * new text to the caller or shows a retry message. The activity registers with MyApplication in
 * onCreate and removes itself in onDestroy.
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

public class EditSignActivity extends BaseActivity {

    private EditText sign;
    private final int EDITSUCCESS = 0x0000;
    private final int EDITFAILD = 0x0001;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editsignactivity);
        MyApplication.setRunList(this);
    }

    @Override
    protected void initView() {
        sign = getView(R.id.sign);
        progressDialog = new ProgressDialog(this);
        // The user cannot dismiss the dialog; only the handler's success or failure branch closes
        // it, so the screen stays blocked until the server answers.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
    }

    @Override
    protected void initClick() {
        setClick(new int[]{R.id.finish});
    }

    @Override
    protected void initData() {
        setText(R.id.title, "修改签名");
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case EDITSUCCESS:
                        progressDialog.dismiss();
                        ToastUtils.showToast("签名修改成功");
                        Intent intent = new Intent();
                        // Returns the entered text under the key "sign" with RESULT_OK, then
                        // closes the screen through onBackPressed.
                        intent.putExtra("sign", TextUtil.getText(sign));
                        setResult(RESULT_OK, intent);
                        onBackPressed();
                        break;
                    case EDITFAILD:
                        progressDialog.dismiss();
                        // On failure the screen stays open with the typed text intact so the user
                        // can retry.
                        ToastUtils.showToast("签名修改失败,请重试");
                        break;
                }
            }
        };
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.finish:
                if (TextUtil.isEmpty(sign)) {
                    ToastUtils.showToast("输入的值不能为空");
                } else {
                    progressDialog.setMessage("信息提交中...");
                    progressDialog.show();
                    String signatureUrl = Contacts.userUrl + "upt_signature";
                    ArrayMap<String, String> signatureParams = new ArrayMap<>();
                    // The server receives the text under the parameter name "signature".
                    signatureParams.put("signature", TextUtil.getText(sign));
                    new HttpUtils<Object>().doPost(signatureUrl, signatureParams, new HttpUtils.OnObjectSuccessListener() {
                        @Override
                        public void onObjectSuccess(ObjectResponse t) {
                            if (t.isSuccess){
                                handler.sendEmptyMessage(EDITSUCCESS);
                            }else {
                                handler.sendEmptyMessage(EDITFAILD);
                            }
                        }
                    });
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        MyApplication.removeActivity(this);
        super.onDestroy();
    }
}
