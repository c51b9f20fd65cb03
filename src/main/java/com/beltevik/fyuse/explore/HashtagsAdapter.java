/*
 * Binds a list of ChannelItem to hashtag_item rows, showing each title and fyuse count without a
 * thumbnail. getView reuses recycled rows and fetches the inflater lazily from the Activity. A tap
 * hands a Bundle to TabActivity.segueWithArgs with the item uid as tag. Gallery items first set a
 * public GalleryItem carrying only the uid as the active gallery. Others open as a hashtag with
 * '#' removed.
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
import com.beltevik.fyuse.helpers.ViewHolder;

import java.util.List;

public class HashtagsAdapter extends BaseAdapter {

    /**
     * The caller's list is kept by reference, so counts and rows follow its current contents.
     */
    private List<ChannelItem> items;
    /**
     * Must be a TabActivity, because the click handler casts it to call segueWithArgs.
     */
    private Activity context;
    private LayoutInflater inflater;

    public HashtagsAdapter(Activity context, List<ChannelItem> items) {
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
        // The position serves as the id, so ids change if the list is reordered.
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
            v = inflater.inflate(R.layout.hashtag_item, parent, false);
        }

        final ChannelItem item = items.get(position);
        final LatoTextView title = (LatoTextView) ViewHolder.get(v, R.id.title);

        // The text is skipped when a recycled row already shows this title.
        if (!((LatoTextView) title).getText().equals(item.title)) {
            ((LatoTextView) title).setText(item.title);
        }

        final TextView fyuses = (TextView) ViewHolder.get(v, R.id.fyuses);
        // Counts of zero or less hide the label but keep its space, so rows stay aligned.
        if (item.fyuses > 0) {
            fyuses.setVisibility(View.VISIBLE);
            fyuses.setText(IOHelper.humanReadableNumbers(item.fyuses));
        } else {
            fyuses.setVisibility(View.INVISIBLE);
        }

        // The listener is replaced on each bind so a recycled row opens its current item.
        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle data = new Bundle();
                // Unlike ChannelsAdapter, no subscribeable flag or thumbnail is passed on here.
                if(item.gallery){
                    data.putString("type", "gallery");
                    data.putString("uid",item.uid);
                    GalleryItem galleryItem = new GalleryItem();
                    galleryItem.setUid(item.uid);
                    galleryItem.setCategoryPublic(true);
                    TabActivity.setActiveGalleryItem(galleryItem);
                }
                else{
                    data.putString("type", "hashtag");
                    // For example uid '#travel' becomes hashtag 'travel'; the segue tag keeps the
                    // '#'.
                    data.putString("hashtag", item.uid.replace("#", ""));
                }

                ((TabActivity) context).segueWithArgs(data, item.uid);
            }
        });
        return v;
    }
}
