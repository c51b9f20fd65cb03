package com.beltevik.fyuse;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.beltevik.fyuse.feed.FeedProfileImageView;
import com.beltevik.fyuse.feed.FeedUserItem;
import com.beltevik.fyuse.helpers.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves either plain strings or user items. When both lists have entries, the string list decides
 * the count and the text.
 */
public class ChannelsSearchAdapter extends ArrayAdapter<String> {

    private Context context;
    /**
     * These are static, so every instance shares the same lists and layout, and each new
     * constructor replaces them.
     */
    private static  List<String> list;
    private static  List<FeedUserItem> userList;
    private static int layoutResource;

    public ChannelsSearchAdapter(Context context, int resource) {
        super(context, resource);
        this.context = context;
        layoutResource = resource;
        list = new ArrayList<String>();
        userList = new ArrayList<FeedUserItem>();
    }

    @Override
    public void add(String object) {
        list.add(object);
    }

    public void add(FeedUserItem object) { userList.add(object); }

    @Override
    public void clear() {
        list.clear();
        userList.clear();
    }

    /**
     * The count comes from the string list if it has entries, else from the user list, else it is
     * zero.
     */
    @Override
    public int getCount() { return (list.size() > 0) ? list.size() : ((userList.size() > 0) ? userList.size() : 0 ); }

    @Override
    public String getItem(int position) {
        // An empty adapter returns "" instead of throwing. Users are shown by display name, not
        // user name.
        return (list.size() > 0) ? list.get(position): ((userList.size() > 0) ? userList.get(position).getDisplayName() : "");
    }

    public String getUserName(int position) {
        return userList.get(position).getUserName();
    }

    public FeedUserItem getUser(int position) {
        return userList.get(position);
    }

    /**
     * True only when there are strings and no users. getView uses it to choose between the plain
     * row and the user row.
     */
    public static boolean isHash() {
        return (list.size() > 0 && !(userList.size() > 0));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // If a view id is missing from the layout, the NullPointerException is logged and the row
        // is returned as far as it was filled.
        try {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(layoutResource, parent, false);
            }

            TextView textViewItem = ViewHolder.get(convertView, R.id.autoCompleteResult);
            FeedProfileImageView profileImg = ViewHolder.get(convertView, R.id.profileImg);
            View verifiedBadge = ViewHolder.get(convertView, R.id.verifiedBadge);
            if (isHash()) {
                profileImg.setVisibility(View.GONE);
                verifiedBadge.setVisibility(View.INVISIBLE);
            } else {
                profileImg.setVisibility(View.VISIBLE);
                FeedUserItem item = getUser(position);
                profileImg.setImageUrl(item.getThumb());

                if (item.isVerified())
                    verifiedBadge.setVisibility(View.VISIBLE);
                else
                    verifiedBadge.setVisibility(View.INVISIBLE);
            }
            textViewItem.setText(getItem(position));
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return convertView;
    }
}
