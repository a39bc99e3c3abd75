/*
 * Lists chat conversations, one row per user name, each showing the last stored message as a dated
 * preview with emoji images and an unread badge. onBindViewHolder reads the last message and
 * unread count from DBHelper for the row's name, takes nickname and avatar from a JSON attribute
 * on that message, and wires the row's gestures. Every row is a HorizontalScrollView that can be
 * swiped to reveal a delete button. The fields scrollWidth, isOpen and openScroll are shared by
 * all rows so that at most one row stays open. Item taps and deletions are reported through
 * listeners registered with the two setters.
 */
package com.bellatro.meets.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.exceptions.HyphenateException;
import com.bellatro.meets.R;
import com.bellatro.meets.base.MyApplication;
import com.bellatro.meets.db.DBHelper;
import com.bellatro.meets.uitls.EmojiUtils;
import com.bellatro.meets.uitls.ImageUtils;
import com.bellatro.meets.uitls.TextUtil;
import com.zhy.autolayout.AutoLinearLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.MyViewHolder> {

    /**
     * User names, one per row, in display order; the adapter keeps the caller's list object
     * itself, so changes made to it show after a notify call.
     */
    private List<String> data;
    private Context context;

    private int deleteWidth;
    /**
     * Horizontal offset most recently reported by any row's scroll listener; shared across rows
     * and read when a finger lifts.
     */
    private int scrollWidth;
    /**
     * Set when a swipe snaps a row open, and cleared when a release, a content tap or a rebind of
     * that row closes it; while set, content taps only close the row.
     */
    private boolean isOpen;
    /**
     * The row last snapped open, which is scrolled shut when another row opens; a release that
     * closes a row clears only isOpen, so this can still point to a closed row.
     */
    private HorizontalScrollView openScroll;

    public ContactAdapter(Context context, List<String> data) {
        this.context = context;
        this.data = data;
        // Distance that fully reveals the delete button, on the same scale as the button's width.
        // Releasing past half of it snaps the row open.
        deleteWidth = TextUtil.getPx(100, TextUtil.Orientation.Hieght);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_item, parent, false);
        return new MyViewHolder(view);
    }


    /**
     * Needed because View.setOnScrollChangeListener exists only from API 23. The annotation adds
     * no runtime check, so the call is guarded by the SDK level.
     */
    @Override
    @TargetApi(23)
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final String hxName = data.get(position);
        // Precondition: DBHelper must return a last message for every name in the list, since
        // time, preview and attributes are all read from it.
        final EMMessage emMessage = DBHelper.getInstance().getLastMessage(hxName);
        holder.userName.setText(hxName);
        Date time = new Date(emMessage.getMsgTime());
        // Only the calendar date is shown, in the device's default time zone; the time of day is
        // dropped.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
        holder.messageTime.setText(sdf.format(time));
        try {
            // Nickname and avatar come from a JSON attribute keyed by the user name. If this
            // throws, the row keeps the user name; content, unread badge and listeners are still
            // set below.
            JSONObject jsonObject = emMessage.getJSONObjectAttribute(hxName);
            holder.userName.setText(jsonObject.optString("hx_nickname"));
            ImageUtils.displayHeadImage(jsonObject.optString("hx_image"), holder.userHead);
        } catch (HyphenateException e) {
            e.printStackTrace();
        }

            if (emMessage.getType() == EMMessage.Type.TXT) {
                String content = ((EMTextMessageBody) emMessage.getBody()).getMessage();
                SpannableString spannableString = new SpannableString(content);
                // Replace emoji tokens such as [name] with their image
                Pattern pattern = Pattern.compile("\\[(\\S+?)\\]");
                Matcher matcher = pattern.matcher(content);
                while (matcher.find()) {
                    int id;
                    if (EmojiUtils.getNameArray().contains(matcher.group())) {
                        // The name list and the drawable list are parallel: the token's index in
                        // the one picks the resource id in the other.
                        id = EmojiUtils.getEmojiArray().get(EmojiUtils.getNameArray().indexOf(matcher.group()));
                        Drawable d = context.getResources().getDrawable(id);
                        // Each emoji is drawn as a square of 20 on the height scale, aligned to
                        // the text baseline by the span below.
                        d.setBounds(0, 0,
                                TextUtil.getPx(20, TextUtil.Orientation.Hieght),
                                TextUtil.getPx(20, TextUtil.Orientation.Hieght));
                        ImageSpan imageSpan = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
                        spannableString.setSpan(imageSpan, matcher.start(), matcher.end(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                holder.messageContent.setText(spannableString, TextView.BufferType.SPANNABLE);
            } else if (emMessage.getType() == EMMessage.Type.IMAGE) {
                // Image and voice messages show a fixed placeholder label instead of content; any
                // other non-text type leaves the preview empty.
                holder.messageContent.setText("[图片]");
            } else if (emMessage.getType() == EMMessage.Type.VOICE) {
                holder.messageContent.setText("[语音]");
            } else {
                holder.messageContent.setText("");
            }
            // Counts below 99 are shown as they are, and 99 or more as "99+": 98 shows "98", 99
            // shows "99+".
            holder.newMessageCount.setText(DBHelper.getInstance().getUnReadCount(hxName) < 99 ? String.valueOf(DBHelper.getInstance().getUnReadCount(hxName)) : "99+");
            // With no unread messages the badge is GONE, so it takes no space in the row.
            if (DBHelper.getInstance().getUnReadCount(hxName) != 0) {
                holder.newMessageCount.setVisibility(View.VISIBLE);
            } else {
                holder.newMessageCount.setVisibility(View.GONE);
            }

            // Precondition: the root view of contact_item must be a HorizontalScrollView, or this
            // cast throws.
            final HorizontalScrollView scrollView = (HorizontalScrollView) holder.itemView;
            // A recycled row starts closed; if it was the open row, no row is open any more.
            scrollView.scrollTo(0, 0);
            if (openScroll == scrollView) {
                isOpen = false;
                openScroll = null;
            }
            // Below API 23 nothing updates scrollWidth, so it stays 0; for a positive deleteWidth
            // the half-width test then fails and every release snaps the row closed.
            if (Build.VERSION.SDK_INT >= 23) {
            scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    scrollWidth = scrollX;
                }
            });
            }
            // Only the finger lift is handled here; other events return false, which leaves
            // dragging to the scroll view. On lift the row snaps by the half-width rule: with
            // deleteWidth 200, a release at 101 opens to 200 and a release at 100 closes.
            // Returning true consumes the lift.
            scrollView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean flag = false;
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (scrollWidth > deleteWidth / 2) {
                            scrollView.smoothScrollTo(deleteWidth, 0);
                            isOpen = true;
                            // Opening a second row scrolls the first one shut, so at most one row
                            // stays open.
                            if (openScroll != null && openScroll != scrollView) {
                                openScroll.smoothScrollTo(0, 0);
                            }
                            openScroll = scrollView;
                        } else {
                            scrollView.smoothScrollTo(0, 0);
                            isOpen = false;
                        }
                        flag = true;
                    }
                    return flag;
                }
            });
            // Reports the name and the position captured at bind time, then redraws all rows from
            // the list, so a removal the listener makes in that same list shows up. Acts only when
            // a delete listener is registered.
            holder.contactDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onContactDeleteListener != null) {
                        onContactDeleteListener.onContactDelete(position, hxName);
                        notifyDataSetChanged();
                    }
                }
            });
            holder.viewContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While isOpen is set, a tap closes the open row instead of reporting the click.
                    if (isOpen) {
                        // openScroll is the row opened last, which may be a different row from the
                        // one tapped.
                        openScroll.smoothScrollTo(0, 0);
                        isOpen = false;
                    } else {
                        if (onItemClickListener != null) {
                            onItemClickListener.onItemClick(holder.itemView, position);
                        }
                    }
                }
            });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    private OnItemClickListener onItemClickListener;

    private OnContactDeleteListener onContactDeleteListener;

    public void setOnContactDeleteListener(OnContactDeleteListener onContactDeleteListener) {
        this.onContactDeleteListener = onContactDeleteListener;
    }

    public interface OnContactDeleteListener {
        void onContactDelete(int position, String hxName);
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }


    /**
     * The content view is set to the full screen width, so the delete button stays out of view
     * until the row scrolls; the button's width, 100 on the height scale, equals deleteWidth, so
     * snapping to deleteWidth shows it in full.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        private ImageView userHead;
        private TextView userName;
        private TextView messageTime;
        private TextView messageContent;
        private TextView newMessageCount;
        private View contactDelete;
        private View viewContent;

        public MyViewHolder(View itemView) {
            super(itemView);
            userHead = itemView.findViewById(R.id.userHead);
            userName = itemView.findViewById(R.id.userName);
            messageTime = itemView.findViewById(R.id.messageTime);
            messageContent = itemView.findViewById(R.id.messageContent);
            newMessageCount = itemView.findViewById(R.id.newMessageCount);
            contactDelete = itemView.findViewById(R.id.contactDelete);
            viewContent = itemView.findViewById(R.id.viewContent);
            AutoLinearLayout.LayoutParams params = new AutoLinearLayout.LayoutParams(MyApplication.getWidth(), TextUtil.getPx(80, TextUtil.Orientation.Hieght));
            viewContent.setLayoutParams(params);
            AutoLinearLayout.LayoutParams deleteParams = new AutoLinearLayout.LayoutParams(TextUtil.getPx(100, TextUtil.Orientation.Hieght), TextUtil.getPx(80, TextUtil.Orientation.Hieght));
            contactDelete.setLayoutParams(deleteParams);
        }
    }
}
