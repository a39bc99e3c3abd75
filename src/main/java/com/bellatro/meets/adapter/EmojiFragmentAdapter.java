/*
 * Pages emoji in a view pager: each page is an EmojiFragment built for its index, and every page
 * gets the same click listener that was passed to the constructor.
 */
package com.bellatro.meets.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.bellatro.meets.activity.EmojiFragment;
import com.bellatro.meets.uitls.EmojiUtils;

public class EmojiFragmentAdapter extends FragmentPagerAdapter {

    private EmojiFragment.OnEmojiClickListener onEmojiClickListener;

    public EmojiFragmentAdapter(FragmentManager fm, EmojiFragment.OnEmojiClickListener onEmojiClickListener) {
        super(fm);
        this.onEmojiClickListener = onEmojiClickListener;
    }

    @Override
    public Fragment getItem(int position) {
        EmojiFragment emojiFragment = EmojiFragment.getInstance(position);
        emojiFragment.setOnEmojiClickListener(onEmojiClickListener);
        return emojiFragment;
    }

    @Override
    public int getCount() {
        // Ceiling division of the emoji count by PAGE_SIZE, so a partial last page still gets a
        // page: with a page size of 20, 45 emojis give 3 pages and 40 give 2.
        return EmojiUtils.getAllEmojiList().size() % EmojiGridAdapter.PAGE_SIZE == 0 ? EmojiUtils.getAllEmojiList().size() / EmojiGridAdapter.PAGE_SIZE : EmojiUtils.getAllEmojiList().size() / EmojiGridAdapter.PAGE_SIZE + 1;

    }
}
