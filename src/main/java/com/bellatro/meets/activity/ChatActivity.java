/*
 * Runs a one-to-one chat screen with the friend passed in the launching intent: it loads the
 * stored conversation into a list and sends text, emoji, voice and image messages through the
 * EMClient chat manager. Messages from this friend arrive through the event bus. Sent and received
 * messages are appended to the shared `data` list that backs ChatListAdapter, and the list then
 * scrolls to the end. A `status` field moves between NONE, RECORDING and PULLTOSTOP under the
 * voice panel's touch handler, while a background thread counts recording seconds from it. A
 * second field, `inputStatus`, records whether the keyboard, the emoji panel or the voice panel is
 * showing, and the two control buttons switch between them.
 */
package com.bellatro.meets.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.dreamtobe.kpswitch.util.KeyboardUtil;
import cn.dreamtobe.kpswitch.widget.KPSwitchFSPanelFrameLayout;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.bellatro.meets.R;
import com.bellatro.meets.adapter.ChatListAdapter;
import com.bellatro.meets.adapter.EmojiFragmentAdapter;
import com.bellatro.meets.base.BaseActivity;
import com.bellatro.meets.base.MyApplication;
import com.bellatro.meets.db.DBHelper;
import com.bellatro.meets.modle.EmojiModel;
import com.bellatro.meets.modle.EventBusMode;
import com.bellatro.meets.modle.FriendList;
import com.bellatro.meets.uitls.Contacts;
import com.bellatro.meets.uitls.EmojiUtils;
import com.bellatro.meets.uitls.EventBusManager;
import com.bellatro.meets.uitls.ImageUtils;
import com.bellatro.meets.uitls.LogUtils;
import com.bellatro.meets.uitls.TextUtil;
import com.bellatro.meets.uitls.TextWatcherUtils;
import com.bellatro.meets.uitls.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends BaseActivity implements EmojiFragment.OnEmojiClickListener {
    /**
     * Message codes for the handler built in initData. Both codes append the message object to
     * `data` and refresh the list.
     */
    private final int MESSAGERECEIVER = 0;
    private final int SENDEMMESSAGE = 1;
    /**
     * Values of `status`. NONE is idle. RECORDING means a finger is held on the voice button.
     * PULLTOSTOP means the finger moved off the button, so releasing it cancels.
     */
    private final int NONE = 4;
    private final int RECORDING = 5;
    private final int PULLTOSTOP = 6;
    /**
     * Values of `inputStatus`, which say which input area is showing below the text box.
     */
    private final int EMOJI = 7;
    private final int KEYBAORD = 8;
    private final int VOICE = 9;
    /**
     * The chat partner from the intent extra "friend". Almost every method reads its hx username,
     * so it must be present.
     */
    private FriendList.Friend friend;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView chatList;
    private ChatListAdapter chatListAdapter;
    private EditText chatContent;
    private ImageView voice_btn;
    private List<EMMessage> data;
    private View voiceLayout;
    private View emojiLayout;
    private LinearLayout emoji_title;
    private ViewPager emoji_viewpager;
    private KPSwitchFSPanelFrameLayout target;
    private ImageView control_one;
    private ImageView control_two;
    private ImageView control_three;
    private TextView send;
    /**
     * Recorder for the voice message in progress, and the temp file it writes to. Both are cleared
     * when a recording is cancelled.
     */
    private MediaRecorder mRecorder;
    private File mediaFile;
    /**
     * Path returned when the camera was opened. It is sent on RESULT_OK and deleted on
     * RESULT_CANCELED.
     */
    private String cameraPath;
    /**
     * Size of the voice button and height of the voice panel. They are measured once, on the first
     * layout after the voice panel opens, and used to hit-test touches on the button.
     */
    private int voiceWidth, voiceHieght, layoutHeight;
    /**
     * startY is where a touch on the chat list began, used to tell a tap from a scroll. oldSize is
     * the message count before older history is prepended.
     */
    private int startY, oldSize;
    /**
     * Volatile because the record timer thread reads it while the UI thread writes it.
     */
    private volatile int status;
    private int inputStatus;
    /**
     * Whole seconds recorded so far. The timer thread increments it and ACTION_UP resets it to 0.
     * It is sent as the voice message length.
     */
    private volatile int recordTime;
    /**
     * Loop condition of the record timer thread. It goes false in onDestroy so the thread can end.
     */
    private volatile boolean activityRun;
    private boolean lastStatus;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView, whose initData starts the record timer thread that loops on it.
        activityRun = true;
        setContentView(R.layout.chatactivity);
        EventBusManager.getInstance().getGlobalEventBus().register(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Saves the global chat notification flag and turns it off while this screen is shown.
        // onStop restores the saved value.
        lastStatus = Contacts.showChatNotifi;
        Contacts.showChatNotifi = false;
    }

    /**
     * Passes only NEWMESSAGE events whose sender matches this friend's hx username
     * (case-insensitive) on to the handler. Messages from other users are ignored by this screen.
     */
    public void onEventMainThread(EventBusMode eb) {
        switch (eb.getType()) {
            case EventBusMode.NEWMESSAGE:
                LogUtils.e("get weixin cancel by eventbus");
                EMMessage emMessage = (EMMessage) eb.getParcelable();
                if (emMessage.getFrom().equalsIgnoreCase(friend.getHx_username())) {
                    Message message = Message.obtain(handler, MESSAGERECEIVER, emMessage);
                    message.sendToTarget();
                }
                break;
        }
    }

    @Override
    protected void initView() {
        mSwipeRefreshLayout = getView(R.id.mSwipeRefreshLayout);
        chatList = getView(R.id.chatList);
        chatContent = getView(R.id.chatContent);
        voice_btn = getView(R.id.voice_btn);
        control_one = getView(R.id.control_one);
        control_two = getView(R.id.control_two);
        control_three = getView(R.id.control_three);
        send = getView(R.id.send);
        voiceLayout = getView(R.id.voiceLayout);
        emojiLayout = getView(R.id.emoji_layout);
        target = getView(R.id.target);
        emoji_viewpager = getView(R.id.emoji_viewpager);
    }

    @Override
    protected void initClick() {
        voiceLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Hit-tests the press against the voice button, assumed centred
                        // horizontally on the screen and vertically in the panel. Example: width
                        // 1080 and voiceWidth 200 accept x between 440 and 640; layoutHeight 600
                        // and voiceHieght 200 accept y between 200 and 400. While the sizes are
                        // still 0 the x range is empty, so nothing starts.
                        if (motionEvent.getX() > (MyApplication.getWidth() - voiceWidth) / 2 && motionEvent.getX() < (MyApplication.getWidth() + voiceWidth) / 2 && motionEvent.getY() > (layoutHeight - voiceHieght) / 2 && motionEvent.getY() < (layoutHeight + voiceHieght) / 2) {
                            // A new recording starts only from idle. Any recorder left from before
                            // is released first so only one holds the microphone.
                            if (status == NONE) {
                                boolean filestatus = Contacts.checkDir(Contacts.getChatCacheDir());
                                if (filestatus) {
                                    try {
                                        if (mRecorder != null) {
                                            mRecorder.release();
                                            mRecorder = null;
                                        }
                                        // createTempFile gives a unique "chat…amr" name in the
                                        // chat cache directory, so successive recordings never
                                        // overwrite each other.
                                        mediaFile = File.createTempFile("chat", ".amr", new File(Contacts.getChatCacheDir()));
                                        mRecorder = new MediaRecorder();
                                        // MediaRecorder needs the source and output format set
                                        // before the output file and encoder, and prepare before
                                        // start. This records mono AMR-NB at 8000 Hz.
                                        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                                        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                                        mRecorder.setOutputFile(mediaFile.getAbsolutePath());
                                        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                                        mRecorder.setAudioChannels(1);
                                        mRecorder.setAudioSamplingRate(8000);
                                        mRecorder.setAudioEncodingBitRate(64);
                                        mRecorder.prepare();
                                        mRecorder.start();
                                        // Status changes only after start succeeds. If prepare
                                        // throws, status stays NONE and release does nothing.
                                        status = RECORDING;
                                        voice_btn.setImageResource(R.drawable.voice_recording);
                                    } catch (IOException e) {
                                        LogUtils.e("prepare() failed");
                                    }
                                }
                            }
                            // The tips text updates on any press inside the button, even when
                            // recording did not start.
                            setText(R.id.tips, "松开手指发送");
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Moving off the button switches RECORDING to PULLTOSTOP, and moving back
                        // switches it back. The recorder keeps running in both states, so the
                        // timer keeps counting.
                        if (motionEvent.getX() > (MyApplication.getWidth() - voiceWidth) / 2 && motionEvent.getX() < (MyApplication.getWidth() + voiceWidth) / 2 && motionEvent.getY() > (layoutHeight - voiceHieght) / 2 && motionEvent.getY() < (layoutHeight + voiceHieght) / 2) {
                            if (status == PULLTOSTOP) {
                                status = RECORDING;
                                voice_btn.setImageResource(R.drawable.voice_recording);
                                setText(R.id.tips, "松开手指发送");
                            }
                        } else {
                            if (status == RECORDING) {
                                status = PULLTOSTOP;
                                voice_btn.setImageResource(R.drawable.voice_cancel);
                                setText(R.id.tips, "松开手指取消发送");
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // A cancel stops the recorder and deletes the recording file. The toast
                        // shows only when a file was actually there.
                        if (status == PULLTOSTOP) {
                            if (mRecorder != null) {
                                mRecorder.release();
                                mRecorder = null;
                            }
                            if (mediaFile != null && mediaFile.exists()) {
                                mediaFile.delete();
                                mediaFile = null;
                                ToastUtils.showToast("已取消发送");
                            }
                        } else if (status == RECORDING) {
                            // Releasing the recorder ends the recording, after which the file
                            // holds the audio to send. recordTime becomes the message length in
                            // seconds.
                            mRecorder.release();
                            mRecorder = null;
                            if (mediaFile != null && mediaFile.exists()) {
                                EMMessage emMessage = EMMessage.createVoiceSendMessage(mediaFile.getAbsolutePath(), recordTime, friend.getHx_username());
                                // Each outgoing message carries two JSON attributes, keyed by each
                                // side's hx username, holding that user's nickname, image and user
                                // id. The same block appears in onClick and sendImageMessage.
                                JSONObject myJsonObject = new JSONObject();
                                JSONObject yourJsonObject = new JSONObject();
                                try {
                                    myJsonObject.put("hx_nickname", MyApplication.getCurrentUser().nickname);
                                    myJsonObject.put("hx_image", MyApplication.getCurrentUser().img);
                                    myJsonObject.put("hx_userid", MyApplication.getCurrentUser().userid);
                                    yourJsonObject.put("hx_nickname", friend.getNickname());
                                    yourJsonObject.put("hx_image", friend.getUser_img());
                                    yourJsonObject.put("hx_userid", friend.getUser_id());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                emMessage.setAttribute(MyApplication.getCurrentUser().hx_username, myJsonObject);
                                emMessage.setAttribute(friend.getHx_username(), yourJsonObject);
                                LogUtils.e(emMessage.getBody().toString());
                                // The message is sent, then passed to importMessages as a one-item
                                // list, and only then appended to `data` so it shows at once.
                                EMClient.getInstance().chatManager().sendMessage(emMessage);
                                List<EMMessage> temp = new ArrayList<>();
                                temp.add(emMessage);
                                EMClient.getInstance().chatManager().importMessages(temp);
                                data.add(emMessage);
                                chatListAdapter.notifyDataSetChanged();
                                chatList.setSelection(chatListAdapter.getCount() - 1);
                            }
                        }
                        // Every ACTION_UP resets status, the seconds count, the button image and
                        // the tips text, whatever state the gesture ended in.
                        status = NONE;
                        recordTime = 0;
                        voice_btn.setImageResource(R.drawable.voice_normal);
                        setText(R.id.tips, "按下录音");
                        break;
                }
                // Returning true keeps this panel receiving the MOVE and UP events of the gesture.
                return true;
            }
        });

        // Clicks on these ids are routed to onClick.
        setClick(new int[]{R.id.send, R.id.control_one, R.id.control_two, R.id.control_three, R.id.camera, R.id.album});

        chatContent.addTextChangedListener(new TextWatcherUtils() {
            @Override
            public void onTextChanged(CharSequence charSequence, int lenght) {
                // The send button shows only while the box has text. INVISIBLE rather than GONE
                // keeps its layout space.
                if (lenght > 0) {
                    send.setVisibility(View.VISIBLE);
                } else {
                    send.setVisibility(View.INVISIBLE);
                }
            }
        });

        chatContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Touching the text box hides both panels. Returning false lets the EditText still
                // take the touch and raise the keyboard.
                emojiLayout.setVisibility(View.GONE);
                voiceLayout.setVisibility(View.GONE);
                inputStatus = KEYBAORD;
                return false;
            }
        });
        // Whenever the keyboard appears, inputStatus becomes KEYBAORD and the voice panel is
        // hidden, so the two never show together.
        KeyboardUtil.attach(this, target, new KeyboardUtil.OnKeyboardShowingListener() {
            @Override
            public void onKeyboardShowing(boolean isShowing) {
                if (isShowing) {
                    inputStatus = KEYBAORD;
                    if (voiceLayout.getVisibility() == View.VISIBLE) {
                        voiceLayout.setVisibility(View.GONE);
                    }
                }
            }
        });
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh prepends older history. It asks DBHelper for messages before the
                // id of the oldest message shown.
                oldSize = data.size();
                // An empty conversation skips the query and gives null, which shows the
                // no-more-records toast.
                List<EMMessage> temp = data.isEmpty() ? null : DBHelper.getInstance().loadMoreMessage(friend.getHx_username(), data.get(0).getMsgId());
                if (temp == null) {
                    ToastUtils.showToast("没有更多的纪录了");
                } else {
                    LogUtils.e("data.size:" + temp.size());
                    data.addAll(0, temp);
                    chatListAdapter.notifyDataSetChanged();
                }
                mSwipeRefreshLayout.setRefreshing(false);
                // Keeps the previously first message in view. Example: 20 messages plus 10 loaded
                // gives data.size() 30, so the selection is 10; when nothing loads, the selection
                // is 0.
                chatList.setSelection(data.size() - oldSize);
            }
        });
        // A tap on the chat list (vertical travel under 50 px) closes the voice panel, the emoji
        // panel and the keyboard. A scroll leaves them as they are.
        chatList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startY = (int) motionEvent.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        LogUtils.e("startY:" + startY + "\nendY:" + motionEvent.getY());
                        if (Math.abs(motionEvent.getY() - startY) < 50) {
                            voiceLayout.setVisibility(View.GONE);
                            KeyboardUtil.hideKeyboard(chatContent);
                            emojiLayout.setVisibility(View.GONE);
                        }
                        // Reset to 0 so the next gesture's first MOVE can take its start position
                        // if its DOWN was not seen.
                        startY = 0;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (startY == 0) {
                            startY = (int) motionEvent.getY();
                        }
                        break;
                }
                // Returning false lets the ListView still scroll and handle item touches.
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the record timer loop, which exits after its current sleep of at most one second.
        activityRun = false;
        chatListAdapter.release();
        EventBusManager.getInstance().getGlobalEventBus().unregister(this);
        // Leaving the chat clears the stored unread count for this friend.
        DBHelper.getInstance().clearAllUnRead(friend.getHx_username());
    }

    @Override
    protected void initData() {
        friend = getIntent().getParcelableExtra("friend");
        // An empty cameraPath means no camera photo is pending, so a cancelled result deletes
        // nothing.
        cameraPath = "";
        status = NONE;
        inputStatus = KEYBAORD;
        emoji_viewpager.setAdapter(new EmojiFragmentAdapter(getSupportFragmentManager(), this));
        // The adapter gets this same list object. Adding to `data` and calling
        // notifyDataSetChanged is how every new message reaches the screen.
        data = DBHelper.getInstance().getAllMessage(friend.getHx_username());
        chatListAdapter = new ChatListAdapter(data, this);
        chatList.setAdapter(chatListAdapter);
        setText(R.id.title, friend.getNickname());
        // Assigns the inherited handler field. onEventMainThread posts to it, so events arriving
        // before initData would find no handler.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Both cases add msg.obj to the list and scroll to the bottom. SENDEMMESSAGE
                // differs only in not logging the body.
                EMMessage emMessage = (EMMessage) msg.obj;
                switch (msg.what) {
                    case MESSAGERECEIVER:
                        data.add(emMessage);
                        chatListAdapter.notifyDataSetChanged();
                        chatList.setSelection(chatListAdapter.getCount());
                        LogUtils.e(emMessage.getBody().toString());
                        break;
                    case SENDEMMESSAGE:
                        data.add(emMessage);
                        chatListAdapter.notifyDataSetChanged();
                        chatList.setSelection(chatListAdapter.getCount());
                        break;
                }
            }
        };

        // Counts the seconds of the current voice recording
        Thread mRecordTimeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls every 50 ms while idle and sleeps one second per increment while
                // recording. Example: a press held about 3.5 s ends with recordTime at 3 or 4,
                // depending on where the ticks fall.
                while (activityRun) {
                    // PULLTOSTOP counts too, because the recorder keeps running until the finger
                    // lifts.
                    if (status != RECORDING && status != PULLTOSTOP) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            // An interrupt while idle ends the thread. An interrupt during a
                            // one-second sleep is only logged and the loop goes on.
                            return;
                        }
                        continue;
                    }
                    recordTime += 1;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        mRecordTimeThread.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send:
                ToastUtils.showDebugToast("message content:" + TextUtil.getText(chatContent));
                // The body is the plain text of the box, so inserted emoji travel as their
                // bracketed names. The image spans are only local display.
                EMMessage message = EMMessage.createTxtSendMessage(TextUtil.getText(chatContent), friend.getHx_username());
                JSONObject myJsonObject = new JSONObject();
                JSONObject yourJsonObject = new JSONObject();
                try {
                    myJsonObject.put("hx_nickname", MyApplication.getCurrentUser().nickname);
                    myJsonObject.put("hx_image", MyApplication.getCurrentUser().img);
                    myJsonObject.put("hx_userid", MyApplication.getCurrentUser().userid);
                    yourJsonObject.put("hx_nickname", friend.getNickname());
                    yourJsonObject.put("hx_image", friend.getUser_img());
                    yourJsonObject.put("hx_userid", friend.getUser_id());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                message.setAttribute(MyApplication.getCurrentUser().hx_username, myJsonObject);
                message.setAttribute(friend.getHx_username(), yourJsonObject);
                EMClient.getInstance().chatManager().sendMessage(message);
                List<EMMessage> temp = new ArrayList<>();
                temp.add(message);
                EMClient.getInstance().chatManager().importMessages(temp);
                data.add(message);
                chatListAdapter.notifyDataSetChanged();
                // Clearing the box also hides the send button through the text watcher.
                chatContent.setText("");
                chatList.setSelection(chatListAdapter.getCount() - 1);
                break;
            case R.id.control_one:
                // control_one switches between the keyboard and the emoji panel. From the voice
                // panel it goes back to the keyboard.
                if (inputStatus == EMOJI || inputStatus == VOICE) {
                    emojiLayout.setVisibility(View.GONE);
                    voiceLayout.setVisibility(View.GONE);
                    KeyboardUtil.showKeyboard(chatContent);
                    inputStatus = KEYBAORD;
                    control_one.setImageResource(R.drawable.chatcontrol_emoji);
                } else if (inputStatus == KEYBAORD) {
                    KeyboardUtil.hideKeyboard(chatContent);
                    emojiLayout.setVisibility(View.VISIBLE);
                    inputStatus = EMOJI;
                    control_one.setImageResource(R.drawable.chatcontrol_keybord);
                }
                // After any control_one press the second button shows the voice icon again, since
                // the voice panel is then closed.
                control_two.setImageResource(R.drawable.chatcontrol_voice);
                break;
            case R.id.control_two:
                // control_two opens the voice panel from the keyboard or the emoji panel. From the
                // voice panel it switches to the emoji panel.
                if (inputStatus == KEYBAORD || inputStatus == EMOJI) {
                    KeyboardUtil.hideKeyboard(chatContent);
                    emojiLayout.setVisibility(View.GONE);
                    voiceLayout.setVisibility(View.VISIBLE);
                    // Sizes are measured once. The listener removes itself after the first layout
                    // pass that follows showing the panel.
                    if (voiceWidth == 0) {
                        voice_btn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                voiceWidth = voice_btn.getWidth();
                                voiceHieght = voice_btn.getHeight();
                                layoutHeight = voiceLayout.getHeight();
                                voice_btn.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        });
                    }
                    inputStatus = VOICE;
                    control_two.setImageResource(R.drawable.chatcontrol_emoji);
                } else if (inputStatus == VOICE) {
                    voiceLayout.setVisibility(View.GONE);
                    emojiLayout.setVisibility(View.VISIBLE);
                    inputStatus = EMOJI;
                    control_two.setImageResource(R.drawable.chatcontrol_voice);
                }
                // After any control_two press the keyboard icon is shown, because the keyboard is
                // hidden in both branches.
                control_one.setImageResource(R.drawable.chatcontrol_keybord);
                break;
            case R.id.camera:
                // The returned path is kept in a field because the camera result intent is not
                // read for the photo location.
                cameraPath = ImageUtils.openChatCamera(this);
                break;
            case R.id.album:
                ImageUtils.openChatAbulm(this);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK sends anything. RESULT_CANCELED cleans up a pending camera file, and
        // other result codes are ignored.
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case Contacts.CHANGEIMAGEBYABULM:
                        Uri uri = data.getData();
                        LogUtils.e("uri:" + uri);
                        try {
                            Bitmap bitmap;
                            // Album results use the returned Uri when present. Otherwise they use
                            // the "data" bitmap extra.
                            if (uri != null) {
                                bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
                            } else {
                                Bundle bundle = data.getExtras();
                                bitmap = bundle.getParcelable("data");
                            }
                            boolean filestatus = Contacts.checkDir(Contacts.getChatCacheDir());
                            if (filestatus) {
                                File dir = new File(Contacts.getChatCacheDir());
                                // The timestamp in the name keeps each saved picture distinct in
                                // the chat cache directory.
                                File tempFile = new File(dir, "chat" + System.currentTimeMillis() + ".jpg");
                                if (!tempFile.exists()) {
                                    tempFile.createNewFile();
                                }
                                FileOutputStream fos = new FileOutputStream(tempFile);
                                // The picture is encoded as PNG, which is lossless, so the quality
                                // value 10 has no effect.
                                bitmap.compress(Bitmap.CompressFormat.PNG, 10, fos);
                                fos.flush();
                                fos.close();
                                sendImageMessage(tempFile.getAbsolutePath());
                                chatList.setSelection(chatListAdapter.getCount() - 1);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        break;
                    case Contacts.CHANGEIMAGEBYCAMERA:
                        sendImageMessage(cameraPath);
                        chatList.setSelection(chatListAdapter.getCount() - 1);
                        break;
                }
                break;
            case RESULT_CANCELED:
                // Only a cancelled camera request deletes the file reserved at cameraPath. A
                // cancelled album pick has no file to remove.
                if (requestCode == Contacts.CHANGEIMAGEBYCAMERA && !TextUtils.isEmpty(cameraPath)) {
                    File file = new File(cameraPath);
                    file.delete();
                }
                break;
        }
    }

    /**
     * Queries the MediaStore DATA column for the Uri and returns the first row's value. It returns
     * null when the cursor has no rows.
     */
    public String getAbsoluteImagePath(Uri contentUri) {
        String res = null;
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor.moveToFirst()) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            res = cursor.getString(column_index);
        }
        cursor.close();
        return res;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Restores the chat notification flag that onStart saved.
        Contacts.showChatNotifi = lastStatus;
    }

    /**
     * Builds an image message for the file at path with the same two user attributes as the other
     * sends, sends it, imports it, and appends it to the list.
     */
    private void sendImageMessage(String path) {
        JSONObject myJsonObject = new JSONObject();
        JSONObject yourJsonObject = new JSONObject();
        try {
            myJsonObject.put("hx_nickname", MyApplication.getCurrentUser().nickname);
            myJsonObject.put("hx_image", MyApplication.getCurrentUser().img);
            myJsonObject.put("hx_userid", MyApplication.getCurrentUser().userid);
            yourJsonObject.put("hx_nickname", friend.getNickname());
            yourJsonObject.put("hx_image", friend.getUser_img());
            yourJsonObject.put("hx_userid", friend.getUser_id());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        EMMessage message = EMMessage.createImageSendMessage(path, false, friend.getHx_username());
        message.setAttribute(MyApplication.getCurrentUser().hx_username, myJsonObject);
        message.setAttribute(friend.getHx_username(), yourJsonObject);
        EMClient.getInstance().chatManager().sendMessage(message);
        List<EMMessage> temp = new ArrayList<>();
        temp.add(message);
        EMClient.getInstance().chatManager().importMessages(temp);
        data.add(message);
        chatListAdapter.notifyDataSetChanged();
        chatList.setSelection(chatListAdapter.getCount() - 1);
    }

    @Override
    public void onEmojiClick(boolean isDelete, EmojiModel emojiModel) {
        // The cursor position is read before any change, because the text is rebuilt below.
        int mark = chatContent.getSelectionStart();
        if (isDelete) {
            // Deleting sends a DEL key-down to the box, which removes the character before the
            // cursor as the keyboard would.
            KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
            chatContent.dispatchKeyEvent(keyEvent);
        } else {
            String newText;
            // Inserts the emoji's bracketed name at the cursor, or appends it when the cursor is
            // at the end. Example: "hi" with the cursor at 1 and name "[smile]" gives "h[smile]i".
            if (mark != TextUtil.getLength(chatContent)) {
                newText = TextUtil.getText(chatContent).substring(0, mark) + emojiModel.getName() + TextUtil.getText(chatContent).substring(mark);
            } else {
                newText = TextUtil.getText(chatContent) + emojiModel.getName();
            }
            SpannableString spannableString = new SpannableString(newText);
            // Matches the shortest bracketed run of non-space characters. Every match found in the
            // emoji name list becomes a 20-unit image span, so earlier emoji keep their images
            // after setText.
            String regex = "\\[(\\S+?)\\]";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(newText);
            while (matcher.find()) {
                if (EmojiUtils.getNameArray().contains(matcher.group())) {
                    int drawableRes = EmojiUtils.getEmojiArray().get(EmojiUtils.getNameArray().indexOf(matcher.group()));
                    Drawable drawable = getResources().getDrawable(drawableRes);
                    drawable.setBounds(0, 0, TextUtil.getPx(20, TextUtil.Orientation.Hieght), TextUtil.getPx(20, TextUtil.Orientation.Hieght));
                    spannableString.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            chatContent.setText(spannableString, TextView.BufferType.SPANNABLE);
            // Moves the cursor past the inserted name. In the example above it goes from 1 to 8.
            mark += emojiModel.getName().length();
            chatContent.setSelection(mark);
        }
    }
}
