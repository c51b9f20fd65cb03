/*
 * Adapter for search suggestions that keeps hashtags as strings and users as FeedUserItem in two
 * static lists of its own. It overrides add, clear, getCount and getItem, so ArrayAdapter's own
 * storage stays empty. When both lists have entries, hashtags win. getView binds the text of each
 * row and shows a profile image only for users.
 */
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
 * Presenting data inside search result row.
 */
public class ExploreSearchAdapter extends ArrayAdapter<String> {
    private static List<String> list = null; // hashtags string
    private static List<FeedUserItem> userList = null; // users
    /**
     * These fields are static and shared by every instance; each constructor replaces both lists.
     */
    private static int layoutR;
    private Context context;

    public ExploreSearchAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        this.context = context;
        layoutR = textViewResourceId;
        list = new ArrayList<>();
        userList = new ArrayList<>();
    }

    /* (non-Javadoc)
     * @see android.widget.ArrayAdapter#add(java.lang.Object)
     */
    @Override
    public void add(String object) {
        list.add(object);
    }

    public void add(FeedUserItem object) {
        userList.add(object);
    }

    /* (non-Javadoc)
     * @see android.widget.ArrayAdapter#clear()
     */
    public void clear() {
        list.clear();
        userList.clear();
    }

    /* (non-Javadoc)
     * @see android.widget.ArrayAdapter#getCount()
     */
    public int getCount() {
        // For example, 3 tags and 5 users give 3, and 0 tags and 5 users give 5.
        return (list.size() > 0) ? list.size() : (userList.size() > 0) ? userList.size() : 0;
    }

    /* (non-Javadoc)
     * @see android.widget.ArrayAdapter#getItem(int)
     */
    public String getItem(int position) {
        // For users the display name is returned, and an empty string when both lists are empty.
        return (list.size() > 0) ? list.get(position) : (userList.size() > 0) ? userList.get(position).getDisplayName() : "";
    }

    public String getUserName(int position) {
        return userList.get(position).getUserName();
    }

    public FeedUserItem getUser(int position) {
        return userList.get(position);
    }

    public boolean isHash() {
        // True only when there are tags and no users.
        return (list.size() > 0 && userList.size() < 1);
    }


    /* (non-Javadoc)
     * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(layoutR, parent, false);
            }

            final TextView textViewItem = (TextView) ViewHolder.get(convertView, R.id.autoCompleteResult);
            final FeedProfileImageView profileImg = (FeedProfileImageView) ViewHolder.get(convertView, R.id.profileImg);

            if (isHash()) {
                profileImg.setVisibility(View.GONE);
            } else {
                profileImg.setVisibility(View.VISIBLE);
                FeedUserItem item = getUser(position);
                profileImg.setImageUrl(item.getThumb());
            }
            textViewItem.setText(getItem(position));
            convertView.setVisibility(View.VISIBLE);

        } catch (Exception e) {
            e.printStackTrace();
            if (convertView != null) {
                convertView.setVisibility(View.INVISIBLE);
            }
        }
        return convertView;
    }
}
