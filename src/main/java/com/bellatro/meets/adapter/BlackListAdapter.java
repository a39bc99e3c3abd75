/*
 * Lists blocked friends, each row showing an avatar, a nickname and a remove button. Pressing
 * remove posts an "again_add" operation for that friend to the server. The outcome is broadcast as
 * a refresh event carrying the success flag, and the list itself is not changed here.
 */
package com.bellatro.meets.adapter;

import android.content.Context;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bellatro.meets.R;
import com.bellatro.meets.modle.EventBusMode;
import com.bellatro.meets.modle.FriendList;
import com.bellatro.meets.modle.ObjectResponse;
import com.bellatro.meets.uitls.Contacts;
import com.bellatro.meets.uitls.EventBusManager;
import com.bellatro.meets.uitls.HttpUtils;
import com.bellatro.meets.uitls.ImageUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class BlackListAdapter extends BaseAdapter {

    List<FriendList.Friend> al;
    LayoutInflater lif;	//细粒度控制布局


    public BlackListAdapter(Context context, List<FriendList.Friend> al ) {

        this.al = al;
        this.lif = LayoutInflater.from(context);

    }
    /**
     * A null list is ignored and keeps the current data; a new list replaces it and redraws.
     */
    public  void setAl(List<FriendList.Friend> al){
        if(al!=null){
            this.al=al;
            this.notifyDataSetChanged();
        }
    }
    public  List<FriendList.Friend> getAl(){

        return al;
    }
    /**
     * Appends to the current list, which must be non-null, and does not call notifyDataSetChanged,
     * so the caller must trigger the redraw.
     */
    public void addAl(List<FriendList.Friend> al){
        this.al.addAll(al);
    }
    @Override
    public int getCount() {
        return  al == null ? 0 : al.size();
    }

    @Override
    public Object getItem(int i) {
        // With no list this returns the boxed index instead of an item.
        return al == null ? i : al.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder vh = null;
        if (view == null) {
            vh = new ViewHolder();
            view = lif.inflate(R.layout.blacklist_item, null);
            vh.blacklist_image = (CircleImageView) view.findViewById(R.id.blacklist_image);
            vh.tv_nickname = (TextView) view.findViewById(R.id.tv_nickname);
            vh.tv_remove = (TextView) view.findViewById(R.id.tv_remove);
            view.setTag(vh);

        } else {
            // Recycled rows reuse their cached child views, so findViewById runs only when a row
            // is first inflated.
            vh = (ViewHolder) view.getTag();
        }


        vh.tv_nickname.setText(al.get(i).getNickname());
        ImageUtils.displayImage(al.get(i).getUser_img(), vh.blacklist_image);

        // A new listener is set on every bind so a recycled row holds its current position instead
        // of an old one.
        vh.tv_remove.setOnClickListener(new onclick_remove(i));
        return view;
    }

    private  class ViewHolder {
     CircleImageView blacklist_image;
        TextView tv_nickname;
        TextView tv_remove;
    }

    private class onclick_remove implements View.OnClickListener {
        int position;

        protected onclick_remove(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            // The friend is looked up at click time by position, so it is whatever entry sits at
            // that index when the click happens.
            String uid = al.get(position).getUser_id();
            String passUrl = Contacts.friendUrl + "operate";
            ArrayMap<String,String> passParams = new ArrayMap<>();
            passParams.put("friend_id",uid);
            passParams.put("action","again_add");
            // No response type is given, so only the success flag of the reply is used.
            new HttpUtils<>().doPost(passUrl, passParams,null, new HttpUtils.OnObjectSuccessListener(){

                @Override
                public void onObjectSuccess(ObjectResponse objectResponse) {
                    //通知界面刷新数据

                    EventBusMode eb=new EventBusMode();
                    eb.setType(EventBusMode.BlackListActivity_Refresh);
                    // The success flag is passed on so the listener can decide whether to reload
                    // the list.
                    eb.setIs_success(objectResponse.isSuccess);
                    EventBusManager.getInstance().getGlobalEventBus().post(eb);
                }
            });
        }
    }

}
