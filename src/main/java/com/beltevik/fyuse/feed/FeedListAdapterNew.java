package com.beltevik.fyuse.feed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beltevik.fyuse.FeedFragment;
import com.beltevik.fyuse.FyuseDescriptor;
import com.beltevik.fyuse.GalleryItem;
import com.beltevik.fyuse.R;
import com.beltevik.fyuse.TabActivity;
import com.beltevik.fyuse.helpers.ViewHolder;

import java.util.ArrayList;

/**
 * The rows of a feed: for each fyuse its owner (round avatar and name), its thumbnail and its
 * description. The list is the feed fragment's own, which it fills and clears in place.
 */
public class FeedListAdapterNew extends BaseAdapter {

    private final TabActivity activity;
    private final ArrayList<FyuseDescriptor> fyuses;
    private FeedFragment parentFragment;
    private GalleryItem galleryItem;
    private int firstVisibleItem = 0;
    private int visibleItemCount = 0;
    private int totalItemCount = 0;

    public FeedListAdapterNew(TabActivity activity, ArrayList<FyuseDescriptor> fyuses) {
        this.activity = activity;
        this.fyuses = fyuses;
    }

    public void setParentFragment(FeedFragment parentFragment) {
        this.parentFragment = parentFragment;
    }

    /**
     * The gallery whose feed this is.
     */
    public void setGalleryItem(GalleryItem galleryItem) {
        this.galleryItem = galleryItem;
    }

    /**
     * The visible window of the list, as the list reports it while scrolling.
     */
    public void scrolling(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.firstVisibleItem = firstVisibleItem;
        this.visibleItemCount = visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    public void touching() {
    }

    public void scrollingStopped() {
    }

    @Override
    public int getCount() {
        return fyuses.size();
    }

    @Override
    public FyuseDescriptor getItem(int position) {
        return fyuses.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = LayoutInflater.from(activity).inflate(R.layout.feed_item, parent, false);
        }
        FyuseDescriptor fyuse = fyuses.get(position);
        FeedUserItem owner = fyuse.getOwner();

        TextView name = (TextView) ViewHolder.get(v, R.id.name);
        name.setText(owner != null ? owner.getDisplayName() : "");
        FeedProfileImageView profileImage = (FeedProfileImageView) ViewHolder.get(v, R.id.profileImage);
        profileImage.setImageUrl(owner != null ? owner.getThumb() : "");
        VolleyImageView thumb = (VolleyImageView) ViewHolder.get(v, R.id.thumb);
        thumb.setImageUrl(fyuse.image);
        TextView description = (TextView) ViewHolder.get(v, R.id.description);
        description.setText(fyuse.status);
        description.setVisibility(fyuse.status == null || fyuse.status.isEmpty() ? View.GONE : View.VISIBLE);
        return v;
    }
}
