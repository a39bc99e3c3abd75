/*
 * Serves a list of BaseFragment pages to a view pager, with tab titles taken from each fragment.
 * Because getItemPosition reports every page as gone, each notifyDataSetChanged makes the pager
 * rebuild its pages, and instantiateItem writes the fragment actually shown back into the list.
 */
package com.bellatro.meets.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.bellatro.meets.base.BaseFragment;

import java.util.List;

public class FragmentTabAdapter extends FragmentPagerAdapter {

    FragmentManager fm;

    private Context context;
    private List<BaseFragment> lists;

    public FragmentTabAdapter(FragmentManager fm, Context context, List<BaseFragment> lists, boolean[] fragmentsUpdateFlag) {
        super(fm);
        this.context = context;
        this.lists = lists;
        this.fm = fm;
    }

    @Override
    public int getCount() {
        // A null list counts as having no pages.
        int i = 0;
        if (lists != null) {
            i = lists.size();
        }
        return i;
    }

    @Override
    public long getItemId(int position) {
        // FragmentPagerAdapter tags each fragment with this id, so the page at a position is found
        // again by its position.
        return position;
    }

    @Override
    public Fragment getItem(int position) {
        // The index wraps around: with 3 fragments, position 4 gives fragment 1.
        return lists.get(position % lists.size());
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return lists.get(position).getFragmentTitle();
    }


    @Override
    public int getItemPosition(Object object) {
        // Tells the pager that no page keeps its place, so all pages are destroyed and
        // instantiated again on each data change.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // After recreation the fragment manager hands back the restored page, not the list's
        // fresh one, so the list takes the page that is actually shown.
        Object item = super.instantiateItem(container, position);
        lists.set(position, (BaseFragment) item);
        return item;
    }
}
