/*
 * Binds a list of ChannelItem to rows of the explore_channel_item layout, showing each channel's
 * title, fyuse count and thumbnail. getView reuses a recycled row when one is given and fetches
 * the inflater lazily from the Activity on first use. Tapping a row builds a Bundle and passes it
 * to TabActivity.segueWithArgs with the channel uid as tag. Gallery channels also publish a
 * GalleryItem as TabActivity's active gallery first. Other channels open as a hashtag with '#'
 * stripped.
 */
package com.beltevik.fyuse.explore;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beltevik.fyuse.GalleryItem;
import com.beltevik.fyuse.IOHelper;
import com.beltevik.fyuse.LatoTextView;
import com.beltevik.fyuse.R;
import com.beltevik.fyuse.TabActivity;
import com.beltevik.fyuse.feed.VolleyImageView;
import com.beltevik.fyuse.helpers.ViewHolder;

import java.util.List;

public class ChannelsAdapter extends BaseAdapter {

    /**
     * The caller's list is kept by reference, so getCount and getView always read its current
     * contents.
     */
    private List<ChannelItem> items;
    /**
     * Must be a TabActivity, because the click handler casts it to call segueWithArgs.
     */
    private Activity context;
    private LayoutInflater inflater;

    public ChannelsAdapter(Activity context, List<ChannelItem> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int location) {
        return items.get(location);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the slot, not the channel, if the list
        // is reordered.
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {

        // Inflate view if has not been yet.
        if (inflater == null) {
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        if (v == null) {
            v = inflater.inflate(R.layout.explore_channel_item, parent,
                    false);
        }

        final ChannelItem item = items.get(position);
        final LatoTextView title = (LatoTextView) ViewHolder.get(v, R.id.title);
        final VolleyImageView thumb = (VolleyImageView) ViewHolder.get(v, R.id.thumb);

        // The text is compared first so a recycled row already showing this title is not set
        // again.
        if (!((LatoTextView) title).getText()
                .equals(item.title)) {
            ((LatoTextView) title).setText(item.title);
        }

        final TextView fans = (TextView) ViewHolder.get(v, R.id.fyuses);
        // A count of zero or less hides the label with INVISIBLE, which keeps its space so titles
        // stay aligned across rows.
        if (item.fyuses > 0) {
            fans.setVisibility(View.VISIBLE);
            fans.setText(IOHelper.humanReadableNumbers(item.fyuses));
        } else {
            fans.setVisibility(View.INVISIBLE);
        }

        // Set on every bind, because a recycled row would otherwise keep the previous channel's
        // image.
        thumb.setImageUrl(item.thumbURL);

        // A new listener is attached on each bind so the click uses this position's item, not the
        // one the recycled row showed before.
        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle data = new Bundle();
                if(item.gallery){
                    data.putString("type", "gallery");
                    data.putString("uid",item.uid);
                    GalleryItem galleryItem = new GalleryItem();
                    galleryItem.setUid(item.uid);
                    galleryItem.setCategoryPublic(true);
                    galleryItem.setSubscribeable(item.subscribeable);
                    // The thumbnail already drawn in the row is handed on only once it has loaded.
                    // A null bitmap leaves the GalleryItem without one.
                    if(thumb.getBitmap() != null){
                        galleryItem.setThumbnail(thumb.getBitmap());
                    }
                    TabActivity.setActiveGalleryItem(galleryItem);
                }
                else{
                    data.putString("type", "hashtag");
                    // For example uid '#sunset' is sent as hashtag 'sunset', while the segue tag
                    // below stays '#sunset'.
                    data.putString("hashtag", item.uid.replace("#", ""));
                }

                ((TabActivity) context).segueWithArgs(data, item.uid);
            }
        });
        return v;
    }
}
