/*
 * Binds friend requests to swipe-to-reveal rows. Each row's item view is a HorizontalScrollView
 * holding a screen-wide content view followed by a delete area. When the finger lifts, the row
 * snaps open if it was scrolled past half the delete width, and otherwise snaps closed; opening
 * one row closes the row opened before it. Taps on the content, pass and delete views go to
 * listeners the caller sets. While a row counts as open, content and pass taps only close it. The
 * adapter reads the caller's list by position.
 */
package com.bellatro.meets.adapter;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellatro.meets.R;
import com.bellatro.meets.base.MyApplication;
import com.bellatro.meets.linstener.OnRequestEventLinstener;
import com.bellatro.meets.modle.FriendList;
import com.bellatro.meets.uitls.ImageUtils;
import com.bellatro.meets.uitls.TextUtil;
import com.zhy.autolayout.AutoLinearLayout;

import java.util.List;

public class FriendRequestAdapter extends RecyclerView.Adapter<FriendRequestAdapter.MyViewHolder> {

    /**
     * Width of the hidden delete area in screen pixels. It is converted from 100 units along the
     * height axis, as the delete area's own width is.
     */
    private int deleteWidth;
    /**
     * The list given to the constructor is stored as is; getAl returns that same reference.
     */
    private List<FriendList.Friend> data;
    /**
     * Last horizontal offset reported by any row's scroll listener. This one field is shared by
     * every row and is read when a finger lifts.
     */
    private int scrollWidth;
    /**
     * Whether a row counts as swiped open, shared across all rows; content and pass taps check it
     * before acting.
     */
    private boolean isOpen;

    private OnItemClickListener onItemClickListener;
    /**
     * The row last snapped open, kept so it can be scrolled shut when a different row opens.
     */
    private HorizontalScrollView openScroll;
    private OnRequestEventLinstener onRequestEventLinstener;

    public List<FriendList.Friend> getAl(){
        return data;
    }

    public FriendRequestAdapter(List<FriendList.Friend> data) {
        this.data = data;
        deleteWidth = TextUtil.getPx(100, TextUtil.Orientation.Hieght);
    }

    public interface OnItemClickListener {
        void onItemClick(View view, FriendList.Friend friend, int position);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnRequestEventLinstener(OnRequestEventLinstener onRequestEventLinstener) {
        this.onRequestEventLinstener = onRequestEventLinstener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_layout, parent, false);
        return new MyViewHolder(itemView);
    }

    /**
     * setOnScrollChangeListener needs API 23 (M), which is why this method is marked with that
     * target.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final FriendList.Friend friend = data.get(position);
        holder.userName.setText(friend.getNickname());
        ImageUtils.displayHeadImage(friend.getUser_img(), holder.userHead);

        // The cast requires item_layout's root to be a HorizontalScrollView; any other root throws
        // ClassCastException here.
        final HorizontalScrollView scrollView = (HorizontalScrollView) holder.itemView;
        scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                scrollWidth = scrollX;
            }
        });
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_UP is consumed. Returning false for down and move events leaves the
                // drag to the scroll view itself.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Example: if deleteWidth were 200 px, lifting at offset 101 snaps the row
                    // open and lifting at 100 snaps it shut.
                    if (scrollWidth > deleteWidth / 2) {
                        scrollView.smoothScrollTo(deleteWidth, 0);
                        isOpen = true;
                        // The earlier row is left alone when it is the same view, since recycling
                        // can hand this row back.
                        if (openScroll != null && openScroll != scrollView) {
                            openScroll.smoothScrollTo(0, 0);
                        }
                        openScroll = scrollView;
                    } else {
                        scrollView.smoothScrollTo(0, 0);
                        isOpen = false;
                    }
                } else {
                    return false;
                }
                return true;
            }
        });
        holder.requestDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onRequestEventLinstener != null) {
                    // position is the position at bind time. notifyDataSetChanged then rebinds
                    // every row, so positions captured in the listeners are refreshed.
                    onRequestEventLinstener.onRequestIgnore(friend.getUser_id(),position);
                    notifyDataSetChanged();
                }
            }
        });

        holder.viewContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a row is open, a content tap closes it instead of reporting a click.
                if (isOpen) {
                    scrollView.smoothScrollTo(0, 0);
                    isOpen = false;
                } else {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(holder.itemView, friend, position);
                    }
                }
            }
        });
        holder.requestPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isOpen) {
                    scrollView.smoothScrollTo(0, 0);
                    isOpen = false;
                } else {
                    if (onRequestEventLinstener != null) {
                        onRequestEventLinstener.onRequestPass(friend.getUser_id(),position);
                    }
                }
            }
        });
    }


    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Finds the row's views and sizes them in code. The content view spans
     * MyApplication.getWidth(), so the delete area starts off screen; the delete area's width
     * matches deleteWidth, so snapping to deleteWidth reveals exactly that area.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView userName;
        ImageView userHead;
        TextView requestPass;
        View requestDelete;
        View viewContent;

        public MyViewHolder(View itemView) {
            super(itemView);
            userHead = (ImageView) itemView.findViewById(R.id.userHead);
            userName = (TextView) itemView.findViewById(R.id.userName);
            requestPass = (TextView) itemView.findViewById(R.id.requestPass);
            requestDelete = itemView.findViewById(R.id.requestDelete);
            viewContent = itemView.findViewById(R.id.viewContent);
            AutoLinearLayout.LayoutParams layoutParams = new AutoLinearLayout.LayoutParams(MyApplication.getWidth(), TextUtil.getPx(80, TextUtil.Orientation.Hieght));
            viewContent.setLayoutParams(layoutParams);
            layoutParams = new AutoLinearLayout.LayoutParams(TextUtil.getPx(100, TextUtil.Orientation.Hieght), TextUtil.getPx(80, TextUtil.Orientation.Hieght));
            requestDelete.setLayoutParams(layoutParams);
        }
    }
}
