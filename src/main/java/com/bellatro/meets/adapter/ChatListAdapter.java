/*
 * Binds a list of chat messages to rows, drawing sent messages on the right and received ones on
 * the left as emoji-rendered text, a scaled image or a voice clip with its length. Voice playback
 * shares one MediaPlayer with playPosition and playToggle: a click only records the row and calls
 * notifyDataSetChanged, the next bind of that row starts or stops the player, and onCompletion
 * clears the state. A received clip is downloaded once into the chat cache directory; the download
 * callbacks post Messages to the handler, which updates the row and triggers a rebind that finds
 * the cached file. Each row also gets a timestamp when it follows a gap of over ten minutes, and a
 * tap on an image row opens a preview screen.
 */
package com.bellatro.meets.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.EMVoiceMessageBody;
import com.bellatro.meets.R;
import com.bellatro.meets.activity.PicturePreviewActivity;
import com.bellatro.meets.modle.FileResponse;
import com.bellatro.meets.uitls.Contacts;
import com.bellatro.meets.uitls.EmojiUtils;
import com.bellatro.meets.uitls.HttpUtils;
import com.bellatro.meets.uitls.ImageUtils;
import com.bellatro.meets.uitls.LogUtils;
import com.bellatro.meets.uitls.TextUtil;
import com.bellatro.meets.uitls.UtilTools;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements OnCompletionListener so that the single player it creates reports the end of a clip
 * back to this adapter.
 */
public class ChatListAdapter extends BaseAdapter implements MediaPlayer.OnCompletionListener {

    private Activity context;
    private List<EMMessage> data;

    /**
     * The list is kept by reference and read live by getCount and getItem, so callers that change
     * it must then call notifyDataSetChanged. playPosition -1 matches no row index, meaning no
     * clip is selected.
     */
    public ChatListAdapter(List<EMMessage> data, Activity context) {
        this.data = data;
        this.context = context;

        playPosition = -1;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position itself, so ids are not stable when messages are inserted above a
        // row.
        return i;
    }

    /**
     * Holder of the row most recently bound; the handler's success case and onCompletion update the
     * views in this holder.
     */
    private ViewHolder viewHolder;

    /**
     * Binding runs in a fixed order: the holder is found, the side is picked by direct(), then the
     * content by getType(), and last the timestamp, the bottom spacer and the row click listener.
     */
    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        EMMessage message = (EMMessage) this.getItem(i);

        // A new row caches its view lookups in the tag and a recycled row reads them back; either
        // way the shared viewHolder field ends up pointing at this row.
        if (view == null) {
            view = View.inflate(context, R.layout.chat_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.leftView = view.findViewById(R.id.leftView);
            viewHolder.leftContentVoice = view.findViewById(R.id.leftContentVoice);
            viewHolder.leftContentImage = view.findViewById(R.id.leftContentImage);
            viewHolder.leftVoiceIcon = view.findViewById(R.id.leftVoiceIcon);
            viewHolder.leftContentText = view.findViewById(R.id.leftContentText);
            viewHolder.leftVoiceLength = view.findViewById(R.id.leftVoiceLength);
            viewHolder.rightView = view.findViewById(R.id.rightView);
            viewHolder.rightContentVoice = view.findViewById(R.id.rightContentVoice);
            viewHolder.rightContentImage = view.findViewById(R.id.rightContentImage);
            viewHolder.rightVoiceIcon = view.findViewById(R.id.rightVoiceIcon);
            viewHolder.rightContentText = view.findViewById(R.id.rightContentText);
            viewHolder.rightVoiceLength = view.findViewById(R.id.rightVoiceLength);
            viewHolder.sendTime = view.findViewById(R.id.sendTime);
            viewHolder.bottomView = view.findViewById(R.id.bottomView);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        if (message.direct() == EMMessage.Direct.SEND) {
            viewHolder.leftView.setVisibility(View.GONE);
            viewHolder.rightView.setVisibility(View.VISIBLE);
            if (message.getType() == EMMessage.Type.TXT) {

                String str = ((EMTextMessageBody) message.getBody()).getMessage();
                SpannableString spannableString = new SpannableString(str);
                // Matches the shortest bracketed run of non-space characters, brackets included;
                // in "hi[smile]!" the match is "[smile]" from 2 to 9. Only matches found in the
                // emoji name list get an image span, and the rest stay plain text.
                Pattern p = Pattern.compile("\\[(\\S+?)\\]");
                Matcher matcher = p.matcher(str);
                while (matcher.find()) {
                    if (EmojiUtils.getNameArray().contains(matcher.group())) {
                        // The emoji resource list is parallel to the name list, so the name's
                        // index selects its drawable.
                        int drawableRes = EmojiUtils.getEmojiArray().get(EmojiUtils.getNameArray().indexOf(matcher.group()));
                        Drawable drawable = context.getResources().getDrawable(drawableRes);
                        // Each emoji is drawn as a square, 20 on each side after TextUtil.getPx,
                        // with its baseline aligned to the text.
                        drawable.setBounds(0, 0, TextUtil.getPx(20, TextUtil.Orientation.Hieght), TextUtil.getPx(20, TextUtil.Orientation.Hieght));
                        spannableString.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }

                viewHolder.rightContentText.setText(spannableString, TextView.BufferType.SPANNABLE);
                viewHolder.rightContentText.setVisibility(View.VISIBLE);
                viewHolder.rightContentImage.setVisibility(View.GONE);
                viewHolder.rightContentVoice.setVisibility(View.GONE);

                viewHolder.rightContentText.setSelected(true);

            } else if (message.getType() == EMMessage.Type.IMAGE) {
                viewHolder.rightContentImage.setVisibility(View.VISIBLE);
                viewHolder.rightContentText.setVisibility(View.GONE);
                viewHolder.rightContentVoice.setVisibility(View.GONE);

                LogUtils.e("message:" + message.toString());

                EMImageMessageBody emImageMessageBody = (EMImageMessageBody) message.getBody();

                if (emImageMessageBody.getRemoteUrl() == null || emImageMessageBody.getRemoteUrl().equals("")) {
                    String url = emImageMessageBody.getLocalUrl();
                    Bitmap bitmap = ImageUtils.getScaleBitmap(url);
                    float[] wh = ImageUtils.getWidthAndHeight(bitmap.getWidth(), bitmap.getHeight());
                    RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams((int) wh[0], (int) wh[1]);
                    viewHolder.rightContentImage.setLayoutParams(p);
                    ImageUtils.displayChatImage("file://" + url, viewHolder.rightContentImage);
                } else {
                    String url = emImageMessageBody.getRemoteUrl();
                    ImageUtils.displayChatImage(url, viewHolder.rightContentImage);

                }


            } else if (message.getType() == EMMessage.Type.VOICE) {

                EMVoiceMessageBody emVoiceMessageBody = (EMVoiceMessageBody) message.getBody();
                viewHolder.rightContentVoice.setVisibility(View.VISIBLE);
                viewHolder.rightContentText.setVisibility(View.GONE);
                viewHolder.rightContentImage.setVisibility(View.GONE);

                viewHolder.rightContentVoice.setSelected(true);

                final String uri = emVoiceMessageBody.getLocalUrl();
                int length = emVoiceMessageBody.getLength();

                // The length is read as seconds and shown as m:ss with the seconds padded to two
                // digits, e.g. 75 gives "1:15" and 65 gives "1:05".
                String minute = String.valueOf(length / 60);

                String second;
                if ((length % 60) >= 10) {
                    second = String.valueOf(length % 60);
                } else {
                    second = "0" + length % 60;
                }
                viewHolder.rightVoiceLength.setText(minute + ':' + second);

                // A click stops a clip playing in another row, records the position and rebinds;
                // playback is started or stopped by the playToggle check when this row is bound
                // again.
                viewHolder.rightContentVoice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Releasing first matters: the bind of the newly clicked row then finds no
                        // player and starts its clip, instead of treating the click as a stop.
                        if (playPosition != i) {
                            release();
                        }
                        playPosition = i;
                        playToggle = true;
                        notifyDataSetChanged();
                    }
                });


                // The first bind of the clicked row releases a running player, or else starts a new
                // one, so one click starts playback and the next stops it; other rebinds leave the
                // player alone. If prepare or start throws, the player stays set and the next click
                // on this row releases it.
                if (playPosition == i && playToggle) {
                    playToggle = false;
                    if (mMediaPlayer != null) {
                        mMediaPlayer.release();
                        mMediaPlayer = null;
                        viewHolder.rightVoiceIcon.setSelected(false);
                    } else {
                        mMediaPlayer = new MediaPlayer();
                        mMediaPlayer.setOnCompletionListener(this);
                        try {
                            mMediaPlayer.setDataSource(context, Uri.parse(uri));
                            mMediaPlayer.prepare();
                            mMediaPlayer.start();
                            viewHolder.rightVoiceIcon.setSelected(true);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    // On any other bind the icon is selected only while this row is the selected
                    // one and a player exists.
                    viewHolder.rightVoiceIcon.setSelected(playPosition == i && mMediaPlayer != null);
                }
            }

        } else if (message.direct() == EMMessage.Direct.RECEIVE) {
            viewHolder.rightView.setVisibility(View.GONE);
            viewHolder.leftView.setVisibility(View.VISIBLE);

            if (message.getType() == EMMessage.Type.TXT) {
                String str = ((EMTextMessageBody) message.getBody()).getMessage();
                SpannableString spannableString = new SpannableString(str);
                Pattern p = Pattern.compile("\\[(\\S+?)\\]");
                Matcher matcher = p.matcher(str);
                while (matcher.find()) {
                    if (EmojiUtils.getNameArray().contains(matcher.group())) {
                        int drawableRes = EmojiUtils.getEmojiArray().get(EmojiUtils.getNameArray().indexOf(matcher.group()));
                        Drawable drawable = context.getResources().getDrawable(drawableRes);
                        drawable.setBounds(0, 0, TextUtil.getPx(20, TextUtil.Orientation.Hieght), TextUtil.getPx(20, TextUtil.Orientation.Hieght));
                        spannableString.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }


                viewHolder.leftContentText.setText(spannableString, TextView.BufferType.SPANNABLE);
                viewHolder.leftContentText.setVisibility(View.VISIBLE);
                viewHolder.leftContentImage.setVisibility(View.GONE);
                viewHolder.leftContentVoice.setVisibility(View.GONE);

            } else if (message.getType() == EMMessage.Type.IMAGE) {
                viewHolder.leftContentImage.setVisibility(View.VISIBLE);
                viewHolder.leftContentText.setVisibility(View.GONE);
                viewHolder.leftContentVoice.setVisibility(View.GONE);

                EMImageMessageBody emImageMessageBody = (EMImageMessageBody) message.getBody();

                float[] wh = ImageUtils.getWidthAndHeight(emImageMessageBody.getWidth(), emImageMessageBody.getHeight());

                RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams((int) wh[0], (int) wh[1]);
                viewHolder.leftContentImage.setLayoutParams(p);

                final String url = emImageMessageBody.getRemoteUrl();
                ImageUtils.displayChatImage(url, viewHolder.leftContentImage);
            } else if (message.getType() == EMMessage.Type.VOICE) {

                EMVoiceMessageBody emVoiceMessageBody = (EMVoiceMessageBody) message.getBody();
                viewHolder.leftContentVoice.setVisibility(View.VISIBLE);
                viewHolder.leftContentImage.setVisibility(View.GONE);
                viewHolder.leftContentText.setVisibility(View.GONE);
                // The row stays disabled until the clip is in the cache, either below when the
                // file already exists or in the handler once a download finishes.
                viewHolder.leftContentVoice.setEnabled(false);

                final String url = emVoiceMessageBody.getRemoteUrl();
                final int length = emVoiceMessageBody.getLength();
                // Only the bare file name is kept, so the cache path is the cache directory plus
                // "/" plus that name, and the same name is the key in downloads.
                String name = baseFileName(emVoiceMessageBody.getFileName());

                // Whether the file exists decides between starting a download and showing the
                // length with playback.
                File file = new File(Contacts.getChatCacheDir() + "/" + name);
                if (!file.exists()) {
                    HttpUtils<FileResponse> httpUtils = new HttpUtils<FileResponse>();
                    // The holder is captured at this bind so that progress messages update the row
                    // that started the download.
                    final ViewHolder holder = viewHolder;

                    // The download callbacks touch no views; they pass progress and results to the
                    // handler as Messages.
                    // One download a file: later redraws wait for it instead of fetching it again.
                    if (downloads.add(name)) httpUtils.doChatDownload(url, name, new HttpUtils.OnFileDownloadListener() {
                        @Override
                        public void onFileSuccess(FileResponse fileResponse) {

                            LogUtils.e("path:" + fileResponse.filePath);
                            // Minutes and seconds travel in arg1 and arg2, with the saved file
                            // path in obj, so the handler can format the length without the
                            // message body.
                            int min = length / 60;
                            int sec = length % 60;

                            Message message = Message.obtain();
                            message.obj = fileResponse.filePath;
                            message.what = VOICESUCCESS;
                            message.arg1 = min;
                            message.arg2 = sec;

                            handler.sendMessage(message);
                        }

                        @Override
                        public void OnDownLoading(FileResponse.DownloadProgress downloadProgress) {

                            Message message = Message.obtain();
                            message.what = VOICEDOWNLOADING;
                            message.arg1 = downloadProgress.progress;
                            message.obj = holder;
                            handler.sendMessage(message);

                        }
                    });
                } else {
                    // Same m:ss formatting as the sent side, e.g. 9 seconds gives "0:09".
                    int min = length / 60;
                    int sec = length % 60;
                    viewHolder.leftVoiceLength.setText(min + ":" + (sec >= 10 ? String.valueOf(sec) : "0" + sec));
                    viewHolder.leftContentVoice.setEnabled(true);
                    // path holds the cached file of the last received clip that was bound or
                    // downloaded.
                    path = file.getAbsolutePath();

                    // Same one-shot toggle as on the sent side, except that the player reads the
                    // cached file path rather than a parsed URI.
                    if (playPosition == i && playToggle) {
                        playToggle = false;
                        if (mMediaPlayer != null) {
                            mMediaPlayer.release();
                            mMediaPlayer = null;
                            viewHolder.leftVoiceIcon.setSelected(false);
                        } else {

                            mMediaPlayer = new MediaPlayer();
                            mMediaPlayer.setOnCompletionListener(this);
                            try {
                                mMediaPlayer.setDataSource(path);
                                mMediaPlayer.prepare();
                                mMediaPlayer.start();
                                viewHolder.leftVoiceIcon.setSelected(true);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                    } else {
                        viewHolder.leftVoiceIcon.setSelected(playPosition == i && mMediaPlayer != null);
                    }
                }

                viewHolder.leftContentVoice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Releasing a clip from another row lets the bind of this row start
                        // playback instead of stopping it.
                        if (playPosition != i) {
                            release();
                        }
                        playPosition = i;
                        playToggle = true;
                        notifyDataSetChanged();
                    }
                });

            }
        }


        // show the time when it is the first message or more than ten minutes after the previous one
        if (i == 0) {
            Date date = new Date(message.getMsgTime());
            // The pattern gives the date followed by hour and minute, formatted in the default
            // locale and time zone; a new formatter is made for each row that shows a time.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
            viewHolder.sendTime.setText(sdf.format(date));
            viewHolder.sendTime.setVisibility(View.VISIBLE);
        } else if (message.getMsgTime() - ((EMMessage) getItem(i - 1)).getMsgTime() > 10 * 60 * 1000) {
            Date date = new Date(message.getMsgTime());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
            viewHolder.sendTime.setText(sdf.format(date));
            viewHolder.sendTime.setVisibility(View.VISIBLE);
        } else {
            viewHolder.sendTime.setVisibility(View.GONE);
        }

        // Only the last row shows the bottom spacer, and recycled rows hide it again.
        if (i == data.size() - 1) {
            viewHolder.bottomView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.bottomView.setVisibility(View.GONE);
        }

        // A new listener is made on each bind, so its last-click time starts at zero again
        // whenever the row is rebound.
        view.setOnClickListener(new OnItemViewListener(view, message));
        return view;
    }

    private class ViewHolder {
        View leftView;
        View leftContentVoice;
        ImageView leftContentImage;
        ImageView leftVoiceIcon;
        TextView leftContentText;
        TextView leftVoiceLength;

        View rightView;
        View rightContentVoice;
        ImageView rightContentImage;
        ImageView rightVoiceIcon;
        TextView rightContentText;
        TextView rightVoiceLength;

        TextView sendTime;
        View bottomView;
    }

    /**
     * Handles taps on a whole row; only image messages react, by opening the preview with the
     * message's remote URL.
     */
    class OnItemViewListener implements View.OnClickListener {


        View item_view;
        EMMessage hx_message;

        OnItemViewListener(View v, EMMessage m) {
            this.item_view = v;
            this.hx_message = m;

        }

        @Override
        public void onClick(View view) {
            long currentTime = Calendar.getInstance().getTimeInMillis();
            // A tap within 1000 ms of the last accepted tap on this listener is ignored; the first
            // tap always passes because lastClickTime starts at 0.
            if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
                lastClickTime = currentTime;

                if (hx_message.getType() == EMMessage.Type.IMAGE) {
                    EMImageMessageBody emImageMessageBody = (EMImageMessageBody) hx_message.getBody();
                    String url = emImageMessageBody.getRemoteUrl();
                    start_BigPicture(url, view);
                }
            }
        }

        private long lastClickTime = 0;
        public static final int MIN_CLICK_DELAY_TIME = 1000;
    }


    /**
     * What codes for the handler's messages; for progress arg1 is the percentage and obj the
     * holder, for a finished clip arg1 and arg2 are minutes and seconds and obj is the file path.
     */
    private final int VOICEDOWNLOADING = 0;
    private final int IMAGEDOWNLOADING = 2;
    private final int VOICESUCCESS = 1;
    private final int IMAGESUCCESS = 3;

    /**
     * Made with the no-argument constructor, the handler runs on the looper of the thread that
     * created the adapter, so download callbacks hand view changes to it rather than touching
     * views themselves.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case VOICEDOWNLOADING:
                    // During download the downloading row's length label shows the percentage,
                    // e.g. "42%".
                    ((ViewHolder) msg.obj).leftVoiceLength.setText(msg.arg1 + "%");
                    break;
                case VOICESUCCESS:
                    // Rebuilds m:ss from the two args, e.g. arg1 0 and arg2 7 give "0:07".
                    viewHolder.leftVoiceLength.setText(msg.arg1 + ":" + (msg.arg2 >= 10 ? String.valueOf(msg.arg2) : "0" + msg.arg2));
                    path = (String) msg.obj;
                    viewHolder.leftContentVoice.setEnabled(true);
                    break;
                // For this case obj must be an image message body, and its remote URL is loaded
                // into the left image view of the last bound row.
                case IMAGESUCCESS:
                    EMImageMessageBody emImageMessageBody = (EMImageMessageBody) msg.obj;
                    String url = emImageMessageBody.getRemoteUrl();
                    ImageUtils.displayChatImage(url, viewHolder.leftContentImage);
                    break;
                default:
                    break;
            }
            // Every message ends in a rebind, so after a finished download getView finds the
            // cached file and shows that row's own length and state.
            notifyDataSetChanged();

        }
    };

    /**
     * Null stays null; any other value loses its directory part, e.g. "a/b/c.amr" becomes "c.amr".
     */
    private static String baseFileName(String name) {
        if (name == null) {
            return null;
        }
        return new File(name).getName();
    }

    /**
     * The same URL goes out as both "url" and "smallPath", with a drawable id looked up by name at
     * runtime, which is 0 if that name is not in the package.
     */
    private void start_BigPicture(final String imgURL, View view) {

        Intent intent = new Intent(context, PicturePreviewActivity.class);
        intent.putExtra("url", imgURL);
        intent.putExtra("smallPath", imgURL);
        intent.putExtra("indentify", context.getResources().getIdentifier("image_loader_default", "drawable", context.getPackageName()));

        UtilTools.startAnimationActivity(context, intent);
    }


    //播放语音
    private MediaPlayer mMediaPlayer;
    /**
     * Index of the row whose clip is selected for playback, or -1 for none.
     */
    private int playPosition;
    /**
     * Set by a click and cleared by the first bind of the selected row, so each click acts on the
     * player at most once.
     */
    private boolean playToggle;
    private String path;
    /**
     * Names of clips whose download has started; names are only ever added, so each file is
     * requested at most once for the life of the adapter.
     */
    private Set<String> downloads = new HashSet<>();

    /**
     * Runs when a clip ends: the selection is cleared and the player freed before the rebind, so
     * every voice icon is drawn unselected and the next click starts playback afresh.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {

        playPosition = -1;
        mMediaPlayer.release();
        mMediaPlayer = null;
        viewHolder.leftVoiceIcon.setSelected(false);
        notifyDataSetChanged();
    }

    /**
     * Stops and releases a clip that is still playing; the screen calls it when it is destroyed, and
     * a tap on another voice row before it plays its own.
     */
    public void release() {
        // The null check lets this run any number of times; it leaves playPosition and playToggle
        // unchanged.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
}
