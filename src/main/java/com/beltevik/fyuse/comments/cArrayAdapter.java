package com.beltevik.fyuse.comments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.beltevik.fyuse.R;
import com.beltevik.fyuse.feed.FeedProfileImageView;
import com.beltevik.fyuse.feed.FeedUserItem;
import com.beltevik.fyuse.helpers.ViewHolder;

/**
 * The users offered under the comment box while an @-mention is typed. CommentsFragment fills it
 * with the server's search results; picking one puts the mention "@[username~display]]" into the
 * box, which CommentsFragment then shows as "@display".
 */
public class cArrayAdapter extends ArrayAdapter<FeedUserItem> {

    private int layoutR;
    private boolean isMentioning = false;

    /**
     * resource is the row layout, with the name in R.id.autoCompleteResult and the picture in
     * R.id.profileImg.
     */
    public cArrayAdapter(Context context, int resource) {
        super(context, resource);
        layoutR = resource;
    }

    /**
     * Outside a mention the box offers nothing.
     */
    public void setMentioning(boolean mentioning) {
        isMentioning = mentioning;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layoutR, parent, false);
        }
        FeedUserItem user = getItem(position);
        TextView textViewItem = ViewHolder.get(convertView, R.id.autoCompleteResult);
        textViewItem.setText(user.getDisplayName());
        FeedProfileImageView profileImg = ViewHolder.get(convertView, R.id.profileImg);
        if (user.getThumb() != null && !user.getThumb().isEmpty()) {
            profileImg.setImageUrl(user.getThumb());
        } else {
            // A reused row drops the last user's picture and its pending load.
            profileImg.setImageUrl(null);
        }
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    /**
     * The server has already matched the users to the typed mention, so the filter keeps the list
     * as it is while a mention is typed and offers nothing otherwise.
     */
    private final Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            results.count = isMentioning ? getCount() : 0;
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            FeedUserItem user = (FeedUserItem) resultValue;
            return "@[" + user.getUserName() + "~" + user.getDisplayName() + "]]";
        }
    };
}
