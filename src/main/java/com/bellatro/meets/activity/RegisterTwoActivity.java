package com.bellatro.meets.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.ArrayMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.bellatro.meets.R;
import com.bellatro.meets.base.BaseActivity;
import com.bellatro.meets.base.MyApplication;
import com.bellatro.meets.modle.ObjectResponse;
import com.bellatro.meets.modle.User;
import com.bellatro.meets.uitls.Contacts;
import com.bellatro.meets.uitls.HttpUtils;
import com.bellatro.meets.uitls.InputTools;
import com.bellatro.meets.uitls.LogUtils;
import com.bellatro.meets.uitls.MySharedPreferencesTools;
import com.bellatro.meets.uitls.TextUtil;
import com.bellatro.meets.uitls.TextWatcherUtils;
import com.bellatro.meets.uitls.ToastUtils;

/**
 * Second sign-in screen: it sends a verification code to the phone number from the intent and runs
 * a 60-second resend countdown. It gathers four single-character boxes into code and, once every
 * position is filled, registers with the server and then logs into the EMClient chat service.
 */
public class RegisterTwoActivity extends BaseActivity {

    /**
     * Parallel arrays: edittexts[i] is the input box and imageViews[i] is its underline, which is
     * selected while the box holds a character.
     */
    private int[] edittextId;
    private int[] imageviewId;
    private EditText[] edittexts;
    private ImageView[] imageViews;
    private TextView send;
    private String phone;
    /**
     * Keeps the countdown thread's loop alive; onDestroy clears it so the thread ends.
     */
    private volatile boolean isRunning;
    //倒计时剩余秒数
    private volatile int count;
    //用户输入的验证码，未输入的位置为'$'
    private String code;
    //开启倒计时的标记
    private volatile boolean time;

    /**
     * Message codes that the background thread and the network and chat callbacks post to handler;
     * the values must stay distinct for the switch in handleMessage.
     */
    private final int SENDSUCCESS = 0;
    private final int SENDFAILD = 2;
    private final int TIMECODE = 1;
    private final int CODEFAILD = 3;
    private final int CODESUCCESS = 4;

    /**
     * Created in initData on the main thread, so handleMessage runs on the UI thread, and every
     * view change from other threads goes through it.
     */
    private Handler handler;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registertwoactivity);
        // Registers this screen with MyApplication so that closeRegisterActivity, called on
        // CODESUCCESS, can close it together with the other register screens.
        MyApplication.setRegisterList(this);
    }

    @Override
    protected void initView() {

        // Both id arrays need the same length, because the loop below indexes both with
        // edittextId.length.
        edittextId = new int[]{R.id.edit_code1, R.id.edit_code2, R.id.edit_code3, R.id.edit_code4};
        imageviewId = new int[]{R.id.edit_line1, R.id.edit_line2, R.id.edit_line3, R.id.edit_line4};
        edittexts = new EditText[edittextId.length];
        imageViews = new ImageView[edittextId.length];

        for (int i = 0; i < edittextId.length; i++) {
            edittexts[i] = getView(edittextId[i]);
            edittexts[i].setClickable(false);
            imageViews[i] = getView(imageviewId[i]);
        }
        send = getView(R.id.send);
        // Not cancelable, so the user cannot dismiss it while a request is pending; only the
        // handler cases dismiss it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
    }

    @Override
    protected void initClick() {

        setClick(new View[]{send});

        /**
         * 输入的第一个验证码输入框的监听
         */
        edittexts[0].addTextChangedListener(new TextWatcherUtils() {
            @Override
            public void onTextChanged(CharSequence charSequence, int lenght) {
                // A nonzero length means the box holds text, and only its first character is
                // stored; typing 7 here turns "$$$$" into "7$$$", and clearing the box writes '$'
                // back.
                if (lenght != 0) {
                    imageViews[0].setSelected(true);
                    code = replaceChar(code, 0, charSequence.charAt(0));
                    setFocusOther(edittexts[1]);
                } else {
                    imageViews[0].setSelected(false);
                    code = replaceChar(code, 0, '$');
                }
                LogUtils.e("lenght:" + lenght + code);
            }
        });

        /**
         * 输入的第二个验证码输入框的监听
         */
        edittexts[1].addTextChangedListener(new TextWatcherUtils() {
            @Override
            public void onTextChanged(CharSequence charSequence, int lenght) {
                if (lenght != 0) {
                    imageViews[1].setSelected(true);
                    code = replaceChar(code, 1, charSequence.charAt(0));
                    setFocusOther(edittexts[2]);
                } else {
                    imageViews[1].setSelected(false);
                    code = replaceChar(code, 1, '$');
                }
                LogUtils.e("lenght:" + lenght + code);
                // Login starts only when no '$' placeholder remains, for example "7391". Boxes 1
                // to 3 make this check after each change.
                if (!code.contains("$")) {
                    login();
                }
            }
        });
        /**
         * 验证码输入框的退格删除监听
         */
        edittexts[1].setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Reacting only on ACTION_UP handles each backspace press once, and returning
                // false lets the box's normal deletion run as well. When this box is already
                // empty, backspace moves focus back and clears the previous box instead.
                if (keyCode == KeyEvent.KEYCODE_DEL && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    if (TextUtil.isEmpty(edittexts[1])) {
                        setFocusOther(edittexts[0]);
                        edittexts[0].setText("");
                    } else {
                        edittexts[1].setText("");
                    }
                }
                return false;
            }
        });

        /**
         * 输入的第三个验证码输入框的监听
         */
        edittexts[2].addTextChangedListener(new TextWatcherUtils() {
            @Override
            public void onTextChanged(CharSequence charSequence, int lenght) {
                if (lenght != 0) {
                    imageViews[2].setSelected(true);
                    code = replaceChar(code, 2, charSequence.charAt(0));
                    setFocusOther(edittexts[3]);
                } else {
                    imageViews[2].setSelected(false);
                    code = replaceChar(code, 2, '$');
                }
                LogUtils.e("lenght:" + lenght + code);
                if (!code.contains("$")) {
                    login();
                }
            }
        });
        /**
         * 验证码输入框的退格删除监听
         */
        edittexts[2].setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_DEL && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    if (TextUtil.isEmpty(edittexts[2])) {
                        setFocusOther(edittexts[1]);
                        edittexts[1].setText("");
                    } else {
                        edittexts[2].setText("");
                    }
                }
                return false;
            }
        });

        /**
         * 输入的第四个验证码输入框的监听
         */
        edittexts[3].addTextChangedListener(new TextWatcherUtils() {
            @Override
            public void onTextChanged(CharSequence charSequence, int lenght) {
                // The last box has no next box, so it fills its position without moving focus.
                if(lenght !=0){
                    imageViews[3].setSelected(true);
                    code = replaceChar(code, 3, charSequence.charAt(0));
                }else {
                    imageViews[3].setSelected(false);
                    code = replaceChar(code, 3, '$');
                }
                LogUtils.e("lenght:"+lenght+code);
                if (!code.contains("$")) {
                    login();
                }
            }
        });
        /**
         * 验证码输入框的退格删除监听
         */
        edittexts[3].setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_DEL && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    if (TextUtil.isEmpty(edittexts[3])) {
                        setFocusOther(edittexts[2]);
                        edittexts[2].setText("");
                    } else {
                        edittexts[3].setText("");
                    }
                }
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opens the soft keyboard on the first box each time the screen resumes.
        InputTools.KeyBoard(edittexts[0], true);
    }

    @Override
    protected void initData() {

        setText(R.id.title, "登录");
        isRunning = true;
        count = 60;
        activity = this;

        // One '$' per box; each watcher swaps its own position in and out of this string.
        code = "$$$$";

        phone = getIntent().getStringExtra("phone");
        /**
         * 启动线程隔1s循环一次用于倒计时
         */
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (isRunning) {
                    if (time) {
                        count--;
                        handler.sendEmptyMessage(TIMECODE);
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
        /**
         * 使用Handler进行参数处理，线程不能直接改变界面
         */
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case SENDSUCCESS:
                        progressDialog.dismiss();
                        ToastUtils.showToast("验证码发送成功");
                        send.setClickable(false);
                        send.setSelected(false);
                        break;
                    case SENDFAILD:
                        progressDialog.dismiss();
                        ToastUtils.showToast("发送失败，请稍后重试");
                        break;
                    case TIMECODE:
                        // Traced from a send: onClick posts TIMECODE at 60 and the button shows
                        // 60, then each tick shows 59, 58 and so on down to 1. When count reaches
                        // 0, the button shows "发送" again, becomes clickable, stops the countdown
                        // and resets count to 60 for the next send.
                        if (count > 0) {
                            time = true;
                            send.setText(String.valueOf(count));
                            send.setClickable(false);
                            send.setSelected(false);
                        } else {
                            send.setText("发送");
                            send.setClickable(true);
                            send.setSelected(true);
                            //停止倒计时
                            time = false;
                            count = 60;
                        }
                        break;
                    case CODEFAILD:
                        progressDialog.dismiss();
                        // Clearing each box fires its watcher with length 0, which resets code to
                        // "$$$$" so that a fresh attempt can be typed.
                        for (int i = 0; i < edittexts.length; i++) {
                            edittexts[i].setText("");
                        }
                        setFocusOther(edittexts[0]);
                        ToastUtils.showToast("验证码错误");
                        break;
                    case CODESUCCESS:
                        progressDialog.dismiss();
                        InputTools.KeyBoard(edittexts[0], false);
                        Intent intent;

                        // A current user with sex "0" goes on to RegisterThrActivity, and any
                        // other value goes to VideoCallActivity; the register screens are then
                        // closed.
                        if ("0".equals(MyApplication.getCurrentUser().sex)) {
                            intent = new Intent(activity, RegisterThrActivity.class);
                        } else {
                            intent = new Intent(activity, VideoCallActivity.class);
                        }
                        activity.startActivity(intent);
                        MyApplication.closeRegisterActivity();
                        break;

                }
            }
        };
        // The code is requested as soon as the screen opens, by simulating a tap on send; the
        // dialog stays up until SENDSUCCESS or SENDFAILD dismisses it.
        progressDialog.setMessage("验证码发送中");
        progressDialog.show();
        send.callOnClick();

    }


    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.send:
                sendAuthCode();
                // Posting TIMECODE right away shows the starting count on the button before the
                // first tick of the countdown thread.
                handler.sendEmptyMessage(TIMECODE);
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
    }


    @Override
    protected void onDestroy() {
        isRunning = false;
        super.onDestroy();
    }

    /**
     * 发送验证码
     */
    private void sendAuthCode() {
        ToastUtils.showDebugToast("点击了发送验证码");
        // POSTs the phone number to the send_code endpoint and turns the response flag into
        // SENDSUCCESS or SENDFAILD.
        String registerUrl = Contacts.userUrl + "send_code";
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("mobile", phone);
        new HttpUtils<String>().doPost(registerUrl, map, String.class, new HttpUtils.OnObjectSuccessListener<String>() {
            @Override
            public void onObjectSuccess(ObjectResponse<String> response) {
                if (response.isSuccess) {
                    handler.sendEmptyMessage(SENDSUCCESS);
                } else {
                    handler.sendEmptyMessage(SENDFAILD);
                }
            }
        });
        // Starts the countdown as soon as the request is issued, without waiting for the server's
        // answer.
        time = true;
    }

    /**
     * 登录
     */
    private void login() {
        // POSTs the entered code with the phone number, device id, push token and logintype "0" to
        // the register endpoint. On success the returned user is stored and the chat login
        // follows; on failure CODEFAILD clears the boxes.
        progressDialog.setMessage("登录中...");
        progressDialog.show();
        ToastUtils.showDebugToast("输入的验证码为:" + code);
        String registerUrl = Contacts.userUrl + "register";
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("code", code);
        map.put("imei", MyApplication.getDevice_id());
        map.put("mobile", phone);
        map.put("device_token", MyApplication.getUmToken());
        map.put("logintype", "0");
        new HttpUtils<User>().doPost(registerUrl, map, User.class, new HttpUtils.OnObjectSuccessListener<User>() {
            @Override
            public void onObjectSuccess(ObjectResponse<User> response) {
                if (response.isSuccess) {
                    // The user has to be stored first, because login_hx takes its chat credentials
                    // from getCurrentUser.
                    MyApplication.setUser(response.t);
                    login_hx(MyApplication.getCurrentUser().hx_username, MyApplication.getCurrentUser().hx_password);
                } else {
                    handler.sendEmptyMessage(CODEFAILD);
                }
            }
        });
    }

    /**
     * 登录环信
     */
    private void login_hx(String userName, String password) {
        // When the chat login succeeds, groups and conversations are loaded and the nickname from
        // shared preferences is set before CODESUCCESS moves to the next screen. A chat error
        // posts CODEFAILD, which clears the entered code just as a rejected code does.
        EMClient.getInstance().login(userName, password, new EMCallBack() {
            @Override
            public void onSuccess() {
                EMClient.getInstance().groupManager().loadAllGroups();
                EMClient.getInstance().chatManager().loadAllConversations();
                // 更新当前用户的nickname
                EMClient.getInstance().updateCurrentUserNick(MySharedPreferencesTools.getInstance().getNickName());
                handler.sendEmptyMessage(CODESUCCESS);
                LogUtils.e("登录聊天服务器成功！");
            }

            @Override
            public void onProgress(int progress, String status) {
            }

            @Override
            public void onError(int code, String message) {
                //登录失败
                handler.sendEmptyMessage(CODEFAILD);
                LogUtils.e("登录聊天服务器失败！");
            }
        });
    }

    /**
     * 输入完一个验证码之后直接跳向下一个
     *
     * @param v
     */
    private void setFocusOther(EditText v) {
        // The box is made focusable in touch mode before focus is requested; otherwise
        // requestFocus can fail on a view that is not focusable.
        v.setFocusableInTouchMode(true);
        v.setFocusable(true);

        v.requestFocus();               //然后再 请求焦点
        v.findFocus();                 // 再 获得焦点
    }

    /**
     * 验证码获取完按顺序替换掉原有的字符串里的内容
     *
     * @param str
     * @param index
     * @param word
     * @return
     */
    private String replaceChar(String str, int index, char word) {
        // Builds a new string of the same length with only position index replaced, for example
        // ("7$$$", 1, '3') gives "73$$". An index outside the string returns an unchanged copy.
        String string = "";
        for (int i = 0; i < str.length(); i++) {
            if (i == index) {
                string = string + word;
            } else {
                string = string + str.charAt(i);
            }
        }
        return string;
    }
}
