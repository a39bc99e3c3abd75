/*
 * Binds a list of friends, already sorted by letter, to rows with a heading, a name and an avatar.
 * A row shows its heading only when getPositionForSection finds that this row is the first with
 * that letter. The list is assumed to be grouped by sortLetters, as PinyinComparator orders it,
 * and each sortLetters must be non-empty.
 */
package com.bellatro.meets.sortlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellatro.meets.R;
import com.bellatro.meets.modle.FriendList;
import com.bellatro.meets.uitls.ImageUtils;

import java.util.List;

/**
 * Friend rows sorted by letter. The first row of each letter shows the letter as a heading. Each
 * row shows the alias, or the nickname when there is none, and the avatar.
 */
public class SortAdapter extends BaseAdapter {
    private Context mContext;
    private List<FriendList.Friend> list;

    public SortAdapter(Context mContext, List<FriendList.Friend> list) {
        this.mContext = mContext;
        this.list = list;
    }

    @Override
    public int getCount() {
        // A null list shows as empty.
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder vh;
        // The first inflation stores the child views in a ViewHolder tag. Recycled rows reuse it
        // and skip the findViewById calls.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.sort_item, parent, false);
            vh = new ViewHolder();
            vh.catalog = (TextView) view.findViewById(R.id.sort_catalog);
            vh.name = (TextView) view.findViewById(R.id.sort_name);
            vh.userimage = (ImageView) view.findViewById(R.id.userimage);
            view.setTag(vh);
        } else {
            vh = (ViewHolder) view.getTag();
        }
        FriendList.Friend friend = list.get(position);
        // The heading shows only on the first row of its letter. With rows A, A, B, the headings
        // appear at positions 0 and 2.
        if (position == getPositionForSection(friend.getSortLetters().charAt(0))) {
            vh.catalog.setVisibility(View.VISIBLE);
            vh.catalog.setText(friend.getSortLetters());
        } else {
            vh.catalog.setVisibility(View.GONE);
        }
        // Only an empty alias falls back to the nickname.
        vh.name.setText("".equals(friend.getAlias()) ? friend.getNickname() : friend.getAlias());
        ImageUtils.displayHeadImage(friend.getUser_img(), vh.userimage);
        return view;
    }

    /**
     * The first position whose sort letter is the given char, or -1 when there is none.
     */
    public int getPositionForSection(int section) {
        // A linear scan, so the cost grows with the list, and getView runs it for every row.
        for (int i = 0; i < getCount(); i++) {
            if (list.get(i).getSortLetters().charAt(0) == section) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Caches a row's child views so they are looked up only once.
     */
    static class ViewHolder {
        TextView catalog;
        TextView name;
        ImageView userimage;
    }
}
