/*
 * Binds a list of ChannelItem records to grid cells that show a title, an optional count and a
 * thumbnail. getView reuses recycled cells, fills them from the item at that position, and sets a
 * tap that opens either a gallery or a hashtag page through the hosting TabActivity. The list is
 * held in a static field, so every instance shows whichever list the latest constructor received.
 * Changes the owner makes to that list appear after notifyDataSetChanged.
 */
package com.beltevik.fyuse;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beltevik.fyuse.feed.VolleyImageView;
import com.beltevik.fyuse.helpers.ViewHolder;

import java.util.List;

/**
 * For building the channel grid
 */
class ChannelsAdapter extends BaseAdapter {

    private static List<ChannelItem> items;
    private Activity context;
    private LayoutInflater inflater;

    public ChannelsAdapter(Activity context, List<ChannelItem> items_) {

        super();
        ChannelsAdapter.items = items_;      // ChannelItem list
        this.context = context;    // Activity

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

        return position;
    }


    /**
     * Performance optimized
     */
    @Override
    public View getView(int position, View v, ViewGroup parent) {

        // Let's use good old Holder pattern
        final ChannelItem item = items.get(position);

        // The inflater is looked up from the activity on the first call and reused after that.
        if (inflater == null)
            inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        if (v == null)
            v = inflater.inflate(R.layout.channel_item, parent, false);

        LatoTextView title;
        VolleyImageView thumb;

        title = (LatoTextView) ViewHolder.get(v, R.id.title);
        thumb = (VolleyImageView) ViewHolder.get(v, R.id.thumb);

        // -- Title
        if (!title.getText().equals(item.title))
            title.setText(item.title);

        // -- Fyuse count

        final TextView fyuses = (TextView) ViewHolder.get(v, R.id.fyuses);
        // A zero or negative count hides the label with INVISIBLE, which keeps its layout space
        // rather than collapsing it.
        if (item.fyuses > 0) {

            fyuses.setVisibility(View.VISIBLE);
            int _fyuses = item.fyuses;

            fyuses.setText(IOHelper.humanReadableNumbers(_fyuses));


        } else
            fyuses.setVisibility(View.INVISIBLE);

        // -- Thumbnail image
        thumb.setImageUrl(item.thumbURL);

        v.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                Bundle args = new Bundle();
                // Gallery items also set a public GalleryItem carrying the uid as TabActivity's
                // active gallery item before the segue.
                if (item.gallery) {

                    args.putString("type", "gallery");
                    args.putString("uid", item.uid);

                    GalleryItem g = new GalleryItem();
                    g.setUid(item.uid);
                    g.setCategoryPublic(true);
                    TabActivity.setActiveGalleryItem(g);


                } else {

                    args.putString("type", "hashtag");
                    // Every '#' is stripped, so a uid of "#sunset" opens hashtag "sunset" while
                    // the segue tag stays "gallery-#sunset".
                    args.putString("hashtag", item.uid.replace("#", ""));

                }

                ((TabActivity) context).segueWithArgs(args, "gallery-" + item.uid);
            }
        });

        return v;
    }

}
