package com.beltevik.fyuse.user;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beltevik.fyuse.CustomViewCallback;
import com.beltevik.fyuse.R;

/**
 * The pages of a profile's header: the user (picture, counts, follow button), then the
 * description. The pages' views are made when the pager first lays them out; the listener is told
 * when each page has been laid out, so that the profile can fill views that did not exist before.
 */
public class UserAdapter extends PagerAdapter {

    /**
     * Told once a page's views are laid out.
     */
    public interface ProfileLayoutListener extends CustomViewCallback {
    }

    private static final int[] PAGES = { R.layout.profile_user_page, R.layout.profile_description_page };

    private LayoutInflater inflater;
    private ProfileLayoutListener listener;

    public void setInflater(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    public void setListener(ProfileLayoutListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return PAGES.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = inflater.inflate(PAGES[position], container, false);
        page.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                v.removeOnLayoutChangeListener(this);
                if (listener != null) {
                    listener.onLayout();
                }
            }
        });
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
