/*
 * Adapts a list of FeedUserItem objects for a dropdown of user suggestions, where each row shows
 * the user's thumbnail, display name and a verified badge, and also keeps a second list of users
 * picked so far. The suggestion list is filled through setUserList, add and clear, and getCount,
 * getItem and getView read from it instead of from the ArrayAdapter's own storage. The selection
 * list changes only through addToSelected, which toggles an entry, and removeLastSelectedUser,
 * which drops the newest one; callers read it with getSelectedUserList.
 */
package com.beltevik.fyuse.messaging;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.beltevik.fyuse.R;
import com.beltevik.fyuse.feed.FeedProfileImageView;
import com.beltevik.fyuse.feed.FeedUserItem;
import com.beltevik.fyuse.helpers.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class MultipleSelectionSearchAdapter extends ArrayAdapter<String> {

    /**
     * Backs every count, item and row. setUserList swaps in the caller's reference, so later add
     * and clear calls change the caller's list as well.
     */
    private List<FeedUserItem> userList;
    /**
     * Kept in the order users were added, which removeLastSelectedUser relies on to undo the
     * newest pick.
     */
    private List<FeedUserItem> selectedUserList;

    private Context context;
    private int layoutR;

    public MultipleSelectionSearchAdapter(Context pContext, int textViewResourceId) {
        super(pContext, textViewResourceId);
        context = pContext;
        // The same layout id the superclass receives is kept so getView can inflate each row from
        // it.
        layoutR = textViewResourceId;
        userList = new ArrayList<FeedUserItem>();
        selectedUserList = new ArrayList<FeedUserItem>();
    }

    public void setUserList(List<FeedUserItem> users) {
        this.userList = users;
    }

    public void add(FeedUserItem object) {
        userList.add(object);
    }

    public List<FeedUserItem> getSelectedUserList() {
        return selectedUserList;
    }

    public boolean isSelectedUserListEmpty() {
        return (selectedUserList == null || selectedUserList.size() <= 0) ? true : false;
    }

    public void removeLastSelectedUser() {
        if (!isSelectedUserListEmpty()) {
            selectedUserList.remove(selectedUserList.size() - 1);
        }
    }

    /**
     * Works as a toggle: a user already present, matched by equals, is taken out instead of being
     * added a second time.
     */
    public void addToSelected(FeedUserItem object) {
        if (selectedUserList.contains(object)) {
            selectedUserList.remove(object);
        } else {
            selectedUserList.add(object);
        }
    }

    @Override
    public void clear() {
        userList.clear();
    }

    @Override
    public int getCount() {
        return (userList.size() > 0) ? userList.size() : 0;
    }

    @Override
    public String getItem(int position) {
        // An empty list gives an empty string instead of indexing into it. On a non-empty list, a
        // position past the end still throws.
        return (userList.size() > 0) ? userList.get(position).getDisplayName() : "";
    }

    public String getUserName(int pos) {
        return userList.get(pos).getUserName();
    }

    public FeedUserItem getUser(int pos) {
        return userList.get(pos);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(layoutR, parent, false);
            }
            TextView textViewItem = ViewHolder.get(convertView, R.id.autoCompleteResult);
            FeedProfileImageView profileImg = ViewHolder.get(convertView, R.id.profileImg);

            View verifiedBadge = ViewHolder.get(convertView, R.id.verifiedBadge);
            FeedUserItem item = getUser(position);
            profileImg.setImageUrl(item.getThumb());
            if (item.isVerified()) {
                verifiedBadge.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the badge's space in the row for unverified
                // users.
                verifiedBadge.setVisibility(View.INVISIBLE);
            }

            textViewItem.setText(getItem(position));
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

}
