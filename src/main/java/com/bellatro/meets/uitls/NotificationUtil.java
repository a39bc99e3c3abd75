/*
 * Turns an incoming Hyphenate chat message into a system notification that opens ChatActivity for
 * the sender. sendNotifi does nothing unless Contacts.showChatNotifi is true. It reads the
 * sender's nickname, image and user id from a JSON attribute stored on the message under the
 * sender's own id. It then builds the content text, with inline emoji images for text messages,
 * and posts the notification under id 1, so each new message replaces the previous one.
 */
package com.bellatro.meets.uitls;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.v7.app.NotificationCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.exceptions.HyphenateException;
import com.bellatro.meets.R;
import com.bellatro.meets.activity.ChatActivity;
import com.bellatro.meets.modle.FriendList;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 给通知栏发送通知的工具
 *
 */
public class NotificationUtil {
    public static void sendNotifi(Context context, EMMessage msg) {
        if (Contacts.showChatNotifi) {
            // 获得系统通知栏服务
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            // If getJSONObjectAttribute throws HyphenateException, as the note below expects for
            // messages without that attribute, the catch logs it and no notification is posted.
            try {
                //消息可能是空的，会发生错误
                JSONObject jsonObject = msg.getJSONObjectAttribute(msg.getFrom());
                // 设置显示小图标
                builder.setSmallIcon(R.mipmap.icon02);

                // 设置大图标
                builder.setLargeIcon(
                        BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon02));
                // 设定通知标题
                builder.setContentTitle(jsonObject.optString("hx_nickname"));
                // 设置通知内容文本
                if (msg.getType() == EMMessage.Type.TXT) {
                    EMTextMessageBody body=(EMTextMessageBody)msg.getBody();
                    String content=body.getMessage();
                    SpannableString spannableString =new SpannableString(content);
                    // Lazily matches bracketed names without whitespace, so "[smile][cry]" yields
                    // two tokens. Each token found in EmojiUtils' name list is covered by the
                    // drawable at the same index in its emoji list; unknown tokens stay as plain
                    // text.
                    String regex = "\\[(\\S+?)\\]";
                    Pattern patten = Pattern.compile(regex);
                    Matcher matcher = patten.matcher(content);
                    while (matcher.find()) {
                        if (EmojiUtils.getNameArray().contains(matcher.group())) {
                            int i = EmojiUtils.getNameArray().indexOf(matcher.group());
                            int res = EmojiUtils.getEmojiArray().get(i);
                            Drawable drawable = context.getResources().getDrawable(res);
                            // Both sides use TextUtil.getPx(20, Hieght), so every emoji is drawn
                            // as a square.
                            drawable.setBounds(0, 0, TextUtil.getPx(20, TextUtil.Orientation.Hieght), TextUtil.getPx(20, TextUtil.Orientation.Hieght));
                            ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
                            spannableString.setSpan(span, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                    builder.setContentText(spannableString);
                }else if(msg.getType() == EMMessage.Type.IMAGE){
                    builder.setContentText("[图片]");
                }else if(msg.getType() == EMMessage.Type.VOICE){
                    builder.setContentText("[语音]");
                }
                // 设定顶部状态栏的提示信息
                builder.setTicker("有新的消息");

                // 动作
                Intent it = new Intent(context, ChatActivity.class);
                // The Friend extra carries the sender into ChatActivity; hx_username comes from
                // the message sender and the other fields from the JSON attribute.
                FriendList.Friend f=new FriendList.Friend();
                f.setNickname(jsonObject.optString("hx_nickname"));
                f.setHx_username(msg.getFrom());
                f.setUser_img(jsonObject.optString("hx_image"));
                f.setUser_id(jsonObject.optString("hx_userid"));
                it.putExtra("friend", f);

                // The fixed request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
                // swaps in this message's Friend extra.
                PendingIntent pi = PendingIntent.getActivity(context, 1,
                        it, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pi);
                //打开声音
                builder.setDefaults(Notification.DEFAULT_SOUND);
                Notification ntf = builder.build();
                // Because the id is always 1, a new message replaces the shown notification
                // instead of stacking another.
                nm.notify(1, ntf);
                LogUtils.e("notification readly");
            } catch (HyphenateException e) {
                LogUtils.e("error:"+e.getMessage());
                e.printStackTrace();
            }
        }

    }
}
