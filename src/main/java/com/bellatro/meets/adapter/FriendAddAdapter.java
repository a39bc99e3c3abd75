/*
 * Shows user search results in a list, each row with avatar, nickname and a button whose look
 * follows the user's friend status string. Tapping a row opens FriendInfoActivity with the row and
 * avatar as shared transition elements. Tapping an enabled button posts a friend request to the
 * server and, on success, marks the user as requested and sends a contact request through
 * EMClient. getView and both click handlers share the list al and read entries by the position
 * captured at bind time.
 */
package com.bellatro.meets.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.bellatro.meets.R;
import com.bellatro.meets.activity.FriendInfoActivity;
import com.bellatro.meets.modle.ObjectResponse;
import com.bellatro.meets.modle.User;
import com.bellatro.meets.uitls.Contacts;
import com.bellatro.meets.uitls.HttpUtils;
import com.bellatro.meets.uitls.ImageUtils;
import com.bellatro.meets.uitls.LogUtils;
import com.bellatro.meets.uitls.MySharedPreferencesTools;
import com.bellatro.meets.uitls.ToastUtils;
import com.bellatro.meets.uitls.UtilTools;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class FriendAddAdapter extends BaseAdapter {

    List<User.UsersBean> al;
    Activity context;
    LayoutInflater lif;

    public FriendAddAdapter(Activity context, List<User.UsersBean> al) {
        super();
        this.al = al;
        this.context = context;
        lif = LayoutInflater.from(context);
    }

    public void setAl(List<User.UsersBean> al) {
        // A null list empties the current one in place instead of replacing it, which also clears
        // the caller's list object; a non-null list becomes the new backing list.
        if (al == null) {
            if (this.al != null) {
                this.al.clear();
                this.notifyDataSetChanged();
            }
        } else {
            this.al = al;
            this.notifyDataSetChanged();
        }
    }

    public List<User.UsersBean> getAl() {
        return al;
    }

    /**
     * Appends without notifying, so the caller must call notifyDataSetChanged; needs a non-null
     * current list.
     */
    public void addAl(List<User.UsersBean> al) {
        this.al.addAll(al);
    }

    @Override
    public int getCount() {
        return al == null ? 0 : al.size();
    }

    @Override
    public Object getItem(int position) {
        // With no list, returns the position itself, boxed as an Integer.
        return al == null ? position : al.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder vh = null;
        // Row views are recycled: a fresh view caches its child lookups in a ViewHolder tag, and a
        // reused view reads them back.
        if (convertView == null) {
            vh = new ViewHolder();
            convertView = lif.inflate(R.layout.blacklist_item, null);
            vh.linear_item = (LinearLayout) convertView.findViewById(R.id.linear_item);
            vh.blacklist_image = (CircleImageView) convertView.findViewById(R.id.blacklist_image);
            vh.tv_nickname = (TextView) convertView.findViewById(R.id.tv_nickname);
            vh.tv_remove = (TextView) convertView.findViewById(R.id.tv_remove);

            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        vh.tv_nickname.setText(al.get(position).getNicknameX());

        ImageUtils.displayImage(al.get(position).getImgX(), vh.blacklist_image);

        // Statuses "-1", "3" and "4" give the same enabled add button with an add listener; "1"
        // and "2" show a disabled already-friends label; any other value, including "0", which is
        // set after a sent request, shows a disabled sent label.
        if (al.get(position).getFriend_statusX().equals("-1")) {
            vh.tv_remove.setText("添加");
            vh.tv_remove.setClickable(true);
            vh.tv_remove.setBackgroundResource(R.drawable.button_green_select);
            vh.tv_remove.setTextColor(ContextCompat.getColorStateList(context, R.color.agree_white_green_btselector));
            vh.tv_remove.setOnClickListener(new onclick_add(position, vh.tv_remove));
        } else if (al.get(position).getFriend_statusX().equals("3")) {
            vh.tv_remove.setText("添加");
            vh.tv_remove.setClickable(true);
            vh.tv_remove.setBackgroundResource(R.drawable.button_green_select);
            vh.tv_remove.setTextColor(ContextCompat.getColorStateList(context, R.color.agree_white_green_btselector));
            vh.tv_remove.setOnClickListener(new onclick_add(position, vh.tv_remove));
        } else if (al.get(position).getFriend_statusX().equals("4")) {
            vh.tv_remove.setText("添加");
            vh.tv_remove.setClickable(true);
            vh.tv_remove.setBackgroundResource(R.drawable.button_green_select);
            vh.tv_remove.setTextColor(ContextCompat.getColorStateList(context, R.color.agree_white_green_btselector));
            vh.tv_remove.setOnClickListener(new onclick_add(position, vh.tv_remove));
        } else if (al.get(position).getFriend_statusX().equals("1") || al.get(position).getFriend_statusX().equals("2")) {
            vh.tv_remove.setText("已为好友");
            vh.tv_remove.setClickable(false);
            vh.tv_remove.setBackgroundResource(R.drawable.button_white_select);
            vh.tv_remove.setTextColor(ContextCompat.getColorStateList(context, R.color.agree_green_white_btselector));
        } else {
            vh.tv_remove.setText("已发送");
            vh.tv_remove.setClickable(false);
            vh.tv_remove.setBackgroundResource(R.drawable.button_white_select);
            vh.tv_remove.setTextColor(ContextCompat.getColorStateList(context, R.color.agree_green_white_btselector));
        }

        // The row click gets the avatar so that it can serve as a shared transition element.
        vh.linear_item.setOnClickListener(new onclick_item(position, vh.blacklist_image, vh.tv_nickname, vh.tv_remove));

        return convertView;
    }

    private class ViewHolder {
        LinearLayout linear_item;
        CircleImageView blacklist_image;//头像
        TextView tv_nickname;//昵称
        TextView tv_remove;
    }

    /**
     * Holds one row's position and views for launching the detail screen.
     */
    private class onclick_item implements View.OnClickListener {
        int position;
        CircleImageView mImageView;
        TextView mTextView, tv_remove;

        onclick_item(int position, CircleImageView mImageView, TextView mTextView, TextView tv_remove) {
            super();
            this.position = position;
            this.mImageView = mImageView;
            this.mTextView = mTextView;
            this.tv_remove = tv_remove;
        }

        @Override
        public void onClick(final View v) {
            // Passes the search-list origin and the user's status, id and list position to the
            // detail screen.
            Intent intent = new Intent(context, FriendInfoActivity.class);
            intent.putExtra("type", "searchList");
            intent.putExtra("Friend_statusX", al.get(position).getFriend_statusX());
            intent.putExtra("currentId", al.get(position).getUser_idX());
            intent.putExtra("search_position", position);

            // The clicked row and the avatar become shared elements under their own transition
            // names.
            Pair<View, String> p1 = new Pair<View, String>(v, ViewCompat.getTransitionName(v));
            Pair<View, String> p2 = new Pair<View, String>(mImageView, ViewCompat.getTransitionName(mImageView));

            UtilTools.startAnimationActivity(context, intent, p1, p2);
        }
    }

    /**
     * Bound to one row's add button, which it keeps so the server reply can restyle it directly.
     */
    private class onclick_add implements View.OnClickListener {
        int position;
        TextView tv_remove;

        protected onclick_add(int position, TextView tv_remove) {
            super();
            this.position = position;
            this.tv_remove = tv_remove;
        }

        @Override
        public void onClick(View v) {
            LogUtils.e("hahahah" + al.get(position).getFriend_statusX());
            // The status is checked again at click time, so a request goes out only while the user
            // is still in an addable status ("-1", "3" or "4"); a null or empty status does
            // nothing.
            if (al.get(position).getFriend_statusX() != null && !al.get(position).getFriend_statusX().equals("")) {
                if (al.get(position).getFriend_statusX().equals("-1") || al.get(position).getFriend_statusX().equals("3") || al.get(position).getFriend_statusX().equals("4")) {
                    // Posts the target's user id as friend_id to the signup path under the friend
                    // URL.
                    String url = Contacts.friendUrl + "signup";
                    ArrayMap<String, String> map = new ArrayMap<String, String>();
                    map.put("friend_id", al.get(position).getUser_idX());

                    // The reply updates the user tapped, wherever the list has moved it since.
                    final User.UsersBean item = al.get(position);
                    new HttpUtils<ObjectResponse>().doPost(url, map, new HttpUtils.OnObjectSuccessListener() {
                        @Override
                        public void onObjectSuccess(ObjectResponse objectResponse) {
                            // On a refused request the server's message is shown and the user goes
                            // back to "-1", which restores the add button.
                            if (!objectResponse.isSuccess) {
                                ToastUtils.showToast(objectResponse.message);
                                item.setFriend_statusX("-1");
                                tv_remove.setText("添加");
                                tv_remove.setClickable(true);
                                tv_remove.setBackgroundResource(R.drawable.button_green_select);
                                tv_remove.setTextColor(ContextCompat.getColorStateList(context, R.color.agree_white_green_btselector));
                                // Redraws every row from the updated statuses, so the list matches
                                // the data even if tv_remove has since been bound to another row.
                                notifyDataSetChanged();
                            } else {
                                // "0" falls into the last branch of getView, so redrawn rows keep
                                // the disabled sent label.
                                item.setFriend_statusX("0");
                                tv_remove.setText("已发送");
                                tv_remove.setClickable(false);
                                tv_remove.setBackgroundResource(R.drawable.button_white_select);
                                tv_remove.setTextColor(ContextCompat.getColorStateList(context, R.color.agree_green_white_btselector));
                                notifyDataSetChanged();
                                //主动发起好友请求
                                LogUtils.e("环信：username=" + item.getHx_usernameX());
                                // Sends the chat contact request to the user's chat username, with
                                // the stored user id as the second argument. Its callbacks only
                                // log, and the row already shows the sent label whatever this
                                // call's outcome.
                                EMClient.getInstance().contactManager().aysncAddContact(item.getHx_usernameX(), MySharedPreferencesTools.getInstance().getUserid(), new EMCallBack() {//需异步处理
                                    @Override
                                    public void onSuccess() {
                                        LogUtils.e("环信：onSuccess");
                                    }

                                    @Override
                                    public void onError(int code, String message) {
                                        LogUtils.e("环信：onError" + code + ";" + message);
                                    }

                                    @Override
                                    public void onProgress(int progress, String status) {
                                    }
                                });

                            }
                        }
                    });
                }
            }
        }
    }

}
