/*
 * Collects a phone number as the first registration step and passes it to RegisterTwoActivity. A
 * text watcher on the phone field keeps the next button selected and clickable only while the
 * field holds exactly 11 characters, and it highlights the underline whenever the field is
 * non-empty. initClick uses the views that initView assigns, so initView must run before it. The
 * activity adds itself to MyApplication's register list in onCreate.
 */
package com.bellatro.meets.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellatro.meets.R;
import com.bellatro.meets.base.BaseActivity;
import com.bellatro.meets.base.MyApplication;
import com.bellatro.meets.uitls.InputTools;
import com.bellatro.meets.uitls.ToastUtils;

public class RegisterOneActivity extends BaseActivity {

    private TextView next;
    private EditText phone;
    private ImageView edittext_line;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registeroneactivity);
        //将该Activity加入Activity栈中
        MyApplication.setRegisterList(this);
    }


    @Override
    protected void initView() {
        next = getView(R.id.next);
        phone = getView(R.id.phone_number);
        edittext_line = getView(R.id.edit_line);
    }

    @Override
    protected void initClick() {
        setText(R.id.title, "登录");
        setClick(next);
        // The field starts empty, so the button stays disabled until the watcher sees a number of
        // valid length.
        next.setClickable(false);
        phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the field resets both the underline and the button.
                if (s.length() == 0) {
                    edittext_line.setSelected(false);
                    next.setSelected(false);
                    next.setClickable(false);
                } else {
                    edittext_line.setSelected(true);
                    // Only the exact length counts, not whether the characters are digits: 10 or
                    // 12 characters leave the button disabled, and 11 enables it.
                    if (s.length() == 11) {
                        next.setSelected(true);
                        next.setClickable(true);
                    } else {
                        next.setSelected(false);
                        next.setClickable(false);
                    }

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        InputTools.KeyBoard(phone, true); //显示输入法
    }

    @Override
    protected void initData() {
        setTitle("登录");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The keyboard is reopened on every resume, for example after returning from the next
        // step.
        InputTools.KeyBoard(phone, true);
    }

    @Override
    public void onClick(View v) {
        // i stays null for any other view id, so only the next button starts an activity.
        Intent i = null;
        switch (v.getId()) {
            case R.id.next:
                InputTools.KeyBoard(phone, false);
                ToastUtils.showDebugToast("点击了下一步，输入的手机号为:" + phone.getText());
                i = new Intent(this, RegisterTwoActivity.class);
                i.putExtra("phone",phone.getText().toString());
                break;
            default:
                break;
        }
        if (i != null) {
            startActivity(i);
        }
    }
}
