/*
 * Shows one page of emoji in a grid and reports taps to a listener. getInstance stores the page
 * index in the fragment arguments, and initData reads it back to build the grid adapter for that
 * page. The click handler turns a grid position into an emoji, plus a flag that marks the last
 * cell. Taps reach the outside only after setOnEmojiClickListener has been called; without a
 * listener they are only logged.
 */
package com.bellatro.meets.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.bellatro.meets.R;
import com.bellatro.meets.adapter.EmojiGridAdapter;
import com.bellatro.meets.base.BaseFragment;
import com.bellatro.meets.modle.EmojiModel;
import com.bellatro.meets.uitls.LogUtils;
import com.bellatro.meets.uitls.TextUtil;

public class EmojiFragment extends BaseFragment {

    /**
     * Page number read from the arguments in initData and handed to the adapter. Arguments survive
     * fragment recreation, which is why the index travels there and not through a constructor.
     */
    private int index;
    private EmojiGridAdapter emojiGridAdapter;
    /**
     * 初始化一个对象
     */
    public static EmojiFragment getInstance(int index) {
        EmojiFragment emojiFragment = new EmojiFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        emojiFragment.setArguments(args);
        return emojiFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.emojifragment, null);
        return rootView;
    }

    @Override
    protected void initData() {
        index = getArguments().getInt("index");
        GridView gridView = (GridView) getView(R.id.emojiGrid);
        emojiGridAdapter = new EmojiGridAdapter(getActivity(), index);
        gridView.setAdapter(emojiGridAdapter);
        // Spacing is given as 8 and 5 and passed through TextUtil.getPx with a height and a width
        // orientation.
        gridView.setVerticalSpacing(TextUtil.getPx(8, TextUtil.Orientation.Hieght));
        gridView.setHorizontalSpacing(TextUtil.getPx(5, TextUtil.Orientation.Width));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EmojiModel emojiModel = emojiGridAdapter.getEmoji(position);
                LogUtils.e("i:" + position + "&&size:" + (emojiGridAdapter.getCount()-1));
                if (onEmojiClickListener != null) {
                    // The last cell counts as delete: with 21 cells, position 20 sends isDeleted
                    // true and every other position sends false, along with whatever getEmoji
                    // returned for that position.
                    onEmojiClickListener.onEmojiClick(position == emojiGridAdapter.getCount()-1, emojiModel);
                }
            }
        });
    }

    @Override
    public String getFragmentTitle() {
        return null;
    }

    private OnEmojiClickListener onEmojiClickListener;
    public interface OnEmojiClickListener {
        void onEmojiClick(boolean isDeleted, EmojiModel model);
    }

    public void setOnEmojiClickListener(OnEmojiClickListener onEmojiClickListener) {
        this.onEmojiClickListener = onEmojiClickListener;
    }
}
