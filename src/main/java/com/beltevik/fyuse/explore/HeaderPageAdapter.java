/*
 * Feeds the carousel pager one new HeaderFragment per CarouselEntry. FragmentStatePagerAdapter
 * destroys pages that scroll away, so getItem builds a fresh one for that entry when needed again.
 */
package com.beltevik.fyuse.explore;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

public class HeaderPageAdapter extends FragmentStatePagerAdapter {

    private List<CarouselEntry> items;
    public HeaderPageAdapter(FragmentManager fm, List<CarouselEntry> items) {
        super(fm);
        this.items = items;
    }

    @Override
    public Fragment getItem(int position) {
        return new HeaderFragment(items.get(position));
    }

    @Override
    public int getCount() {
        return items.size();
    }
}
