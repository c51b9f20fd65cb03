package com.beltevik.fyuse.explore;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beltevik.fyuse.R;

/**
 * The pages of a gallery's header (explore_gallery): the owner with the gallery's picture and the
 * subscribe button, then the description. The gallery page fills their views once it has the
 * gallery's details.
 */
public class GalleryAdapter extends PagerAdapter {

    private static final int[] PAGES = { R.layout.explore_gallery_owner, R.layout.explore_gallery_description };

    private LayoutInflater inflater;

    public void setInflater(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    @Override
    public int getCount() {
        return PAGES.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = inflater.inflate(PAGES[position], container, false);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
