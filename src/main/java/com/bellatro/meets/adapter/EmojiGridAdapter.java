/*
 * Builds one page of the emoji grid. The page is a slice of the full emoji list, cut in the
 * constructor, followed by one delete cell, which getEmoji reports as null.
 */
package com.bellatro.meets.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bellatro.meets.R;
import com.bellatro.meets.modle.EmojiModel;
import com.bellatro.meets.uitls.EmojiUtils;

import java.util.List;

/**
 * One page of the emoji grid: up to 20 emojis from pageIndex*20 on, then the delete cell last.
 */
public class EmojiGridAdapter extends BaseAdapter {
    public static final int PAGE_SIZE = 20;

    private Context context;
    private List<EmojiModel> data;

    public EmojiGridAdapter(Context context, int pageIndex) {
        this.context = context;
        List<EmojiModel> all = EmojiUtils.getAllEmojiList();
        // The page must lie within the list, because subList throws when start is past its size.
        // With 8 emojis, page 0 is indices 0 to 7, so the slice ends at min(20, 8) = 8.
        int start = pageIndex * PAGE_SIZE;
        data = all.subList(start, Math.min(start + PAGE_SIZE, all.size()));
    }

    /**
     * null for the delete cell.
     */
    public EmojiModel getEmoji(int position) {
        return position < data.size() ? data.get(position) : null;
    }

    @Override
    public int getCount() {
        // The extra cell is the delete button. With 8 emojis the grid has 9 cells, and position 8
        // is delete.
        return data.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return getEmoji(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled cell is reused, but its picture is set again on every call.
            convertView = LayoutInflater.from(context).inflate(R.layout.emoji_grid_item, parent, false);
        }
        ImageView image = convertView.findViewById(R.id.emoji_image);
        EmojiModel model = getEmoji(position);
        image.setImageResource(model == null ? android.R.drawable.ic_input_delete : model.getRes());
        return convertView;
    }
}
