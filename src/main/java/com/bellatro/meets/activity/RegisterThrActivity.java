/*
 * Final registration screen. It collects a nickname and a sex, then posts them with the current
 * user's ids and device identifiers to the profile endpoint. On success it copies the returned
 * nickname, sex and image into MyApplication's current user and shared preferences, opens
 * VideoCallActivity and finishes. Sex is chosen in an overlay NumberPickerView: onValueChange
 * records the value in sexIndex, and the finish button writes the matching label into the sex
 * TextView, whose watcher then decides, together with the username watcher, whether next is
 * enabled. Back key presses are swallowed, so the screen is left only through a successful
 * submission.
 */
package com.bellatro.meets.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.ArrayMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.carbswang.android.numberpickerview.library.NumberPickerView;

import com.google.gson.JsonObject;
import com.bellatro.meets.R;
import com.bellatro.meets.base.BaseActivity;
import com.bellatro.meets.base.MyApplication;
import com.bellatro.meets.modle.ObjectResponse;
import com.bellatro.meets.uitls.Contacts;
import com.bellatro.meets.uitls.HttpUtils;
import com.bellatro.meets.uitls.InputTools;
import com.bellatro.meets.uitls.MySharedPreferencesTools;
import com.bellatro.meets.uitls.TextUtil;
import com.bellatro.meets.uitls.TextWatcherUtils;
import com.bellatro.meets.uitls.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class RegisterThrActivity extends BaseActivity implements NumberPickerView.OnValueChangeListener {
    private ProgressDialog progressDialog;
    private TextView next;
    private EditText username;
    private TextView sex;
    private String[] data_sex;
    private ImageView edittext_line1;
    private ImageView edittext_line2;
    private NumberPickerView picker_sex;
    private View choicelayout;
    private View sexpick;
    /**
     * Picker value, 1 or 2; it is kept in step with the picker by onValueChange.
     */
    private int sexIndex;
    private int height;
    /**
     * Optional extra; when present it switches the endpoint and adds a uid parameter.
     */
    private String uidOrMobile;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registerthractivity);
    }

    @Override
    protected void initView() {
        next = getView(R.id.next);
        username = getView(R.id.username);
        sex = getView(R.id.sex);
        edittext_line1 = getView(R.id.edit_line1);
        edittext_line2 = getView(R.id.edit_line2);
        picker_sex = getView(R.id.picker_sex);
        choicelayout = getView(R.id.choicelayout);
        sexpick = getView(R.id.sexpick);
        setText(R.id.title, "完善信息");
        progressDialog = new ProgressDialog(this);
    }

    @Override
    protected void initClick() {
        setClick(next, sex);
        setClick(R.id.sexcancel, R.id.sexfinish, R.id.choicebg);
        next.setClickable(false);
        // Enabling requires the other field to be non-empty as well, while clearing this field
        // disables next whatever the sex field holds.
        username.addTextChangedListener(new TextWatcherUtils() {
            @Override
            public void onTextChanged(CharSequence s, int length) {
                if (length != 0) {
                    if (TextUtil.getLength(sex) > 0) {
                        next.setSelected(true);
                        next.setClickable(true);
                    }
                    edittext_line1.setSelected(true);
                } else {
                    next.setSelected(false);
                    next.setClickable(false);
                    edittext_line1.setSelected(false);
                }

            }
        });
        sex.addTextChangedListener(new TextWatcherUtils() {
            @Override
            public void onTextChanged(CharSequence s, int length) {
                if (length != 0) {

                    if (TextUtil.getLength(username) > 0) {
                        next.setSelected(true);
                        next.setClickable(true);
                    }
                    edittext_line2.setSelected(true);
                } else {
                    next.setSelected(false);
                    next.setClickable(false);
                    edittext_line2.setSelected(false);
                }
            }
        });
        picker_sex.setOnValueChangedListener(this);

    }

    @Override
    protected void initData() {
        uidOrMobile = getIntent().getStringExtra("uidOrMobile");

        // Picker values 1..2 index the displayed labels, so 1 is "男" and 2 is "女". sexIndex starts
        // at 1 to match setValue(1), so pressing finish without scrolling picks "男".
        sexIndex = 1;
        data_sex = new String[]{"男", "女"};
        picker_sex.setDisplayedValues(data_sex);
        picker_sex.setMinValue(1);
        picker_sex.setMaxValue(2);
        picker_sex.setValue(1);


    }

    @Override
    protected void onResume() {
        super.onResume();
        InputTools.KeyBoard(username, true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        height = getResources().getDisplayMetrics().heightPixels;

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sex:
                // The sex field opens the overlay picker instead of the keyboard.
                InputTools.HideKeyboard(sex);
                choicelayout.setVisibility(View.VISIBLE);
                sexpick.setVisibility(View.VISIBLE);
                break;
            case R.id.sexcancel:
            case R.id.choicebg:
                choicelayout.setVisibility(View.GONE);
                sexpick.setVisibility(View.GONE);
                break;
            case R.id.sexfinish:
                // Writing the label fires the sex watcher, which enables next if a username is
                // already typed.
                switch (sexIndex) {
                    case 1:
                        setText(R.id.sex, "男");
                        break;
                    case 2:
                        setText(R.id.sex, "女");
                        break;
                    default:
                        break;
                }
                // Hands off to the choicebg click, whose branch above hides the overlay.
                callOnClick(R.id.choicebg);
                break;
            case R.id.next:
                progressDialog.setMessage("信息提交中...");
                progressDialog.show();
                InputTools.KeyBoard(username, false);
                ToastUtils.showDebugToast("点击了下一步，输入的用户名为:" + username.getText());

                // The base path is "upt_ziliao". With uidOrMobile set, it becomes "upt_ziliaos"
                // and also carries uid.
                String url = Contacts.userUrl + "upt_ziliao";
                ArrayMap<String, String> params = new ArrayMap<>();
                if (uidOrMobile != null) {
                    url += "s";
                    params.put("uid", uidOrMobile);
                }
                params.put("user_id", MyApplication.getCurrentUser().userid);
                params.put("nickname", TextUtil.getText(username));
                params.put("hx_username", MyApplication.getCurrentUser().hx_username);
                params.put("device_token", MyApplication.getUmToken());
                // Any label other than "男" is sent as "2". Next is clickable only when sex is
                // non-empty, so in practice the field holds one of the two picker labels.
                params.put("sex", TextUtil.getText(sex).equals("男") ? "1" : "2");
                params.put("imei", MyApplication.getDevice_id());
                new HttpUtils<JsonObject>()
                        .doPost(url, params, JsonObject.class, new HttpUtils.OnObjectSuccessListener<JsonObject>() {
                            @Override
                            public void onObjectSuccess(ObjectResponse objectResponse) {
                                // The dialog is dismissed before the outcome is checked, so it
                                // closes on both success and failure.
                                progressDialog.dismiss();
                                if (objectResponse.isSuccess) {
                                    try {
                                        // optString yields an empty string for missing keys. A
                                        // malformed data string only prints the exception and
                                        // leaves the user on this screen.
                                        JSONObject obj = new JSONObject(objectResponse.data);
                                        MyApplication.getCurrentUser().nickname = obj.optString("nickname");
                                        MyApplication.getCurrentUser().sex = obj.optString("sex");
                                        MyApplication.getCurrentUser().img = obj.optString("img");

                                        MySharedPreferencesTools.getInstance().setSex(MyApplication.getCurrentUser().sex);
                                        MySharedPreferencesTools.getInstance().setNickName(MyApplication.getCurrentUser().nickname);
                                        MySharedPreferencesTools.getInstance().setUserImage(MyApplication.getCurrentUser().img);
                                        Intent intent = new Intent(activity, VideoCallActivity.class);
                                        activity.startActivity(intent);
                                        // Finishing removes this screen from the back stack, so
                                        // returning from the video screen does not land here.
                                        finish();

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    ToastUtils.showToast("信息完善失败");
                                }
                            }
                        });
                break;

            default:
                break;
        }
    }

    @Override
    public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
        ToastUtils.showDebugToast("sex:" + newVal);
        // Read only when the finish button is pressed, so scrolling without confirming changes
        // nothing visible.
        sexIndex = newVal;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key-down event reaching the activity, including Back, is consumed.
        return true;
    }

    /**
     * Left empty so that a back press cannot dismiss the screen either.
     */
    @Override
    public void onBackPressed() {
    }
}
