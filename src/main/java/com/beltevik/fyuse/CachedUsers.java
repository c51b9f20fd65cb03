/*
 * Keeps one list of feed users, without duplicate usernames, and returns search results capped at
 * 16 entries. The list is static but created anew by every constructor, so all instances share it
 * and each new instance empties it. Lookups are linear scans using exact, case-sensitive username
 * comparison.
 */
package com.beltevik.fyuse;

import com.beltevik.fyuse.feed.FeedUserItem;

import java.util.ArrayList;

/**
 * The class caches user list
 */
public class CachedUsers {


    private static final int MAX_USERS_LIMIT = 16;

    /**
     * This is null until the first CachedUsers is constructed, so getUsers returns null before
     * then.
     */
    static ArrayList<FeedUserItem> users;

    public CachedUsers(){
        users = new ArrayList<>();
    }

    public static ArrayList<FeedUserItem> getUsers() {
        return users;
    }

    /**
     * The username must not be null, because equals is called on it.
     */
    private Boolean exists(String username){
        for (int i = 0;i<users.size(); i++){
            if (username.equals(users.get(i).getUserName())){
                return true;
            }
        }
        return false;
    }

    public void add(FeedUserItem item){
        if (!exists(item.getUserName())){
            users.add(item);
        }
    }

    /**
     * A user already present keeps its current position instead of moving to the top.
     */
    public void addToTop(FeedUserItem item){
        if (!exists(item.getUserName())){
            users.add(0, item);
        }
    }

    public void add(String username, String name, String url){
        if (!exists(username)) {
            FeedUserItem item = new FeedUserItem();
            item.setUserName(username);
            item.setDisplayName(name);
            item.setThumb(url);
            users.add(item);
        }
    }

    public FeedUserItem getUser(String username){
        for (int i = 0;i<users.size(); i++){
            if (username.equals(users.get(i).getUserName())){
                return users.get(i);
            }
        }
        return null;
    }

    /**
     * Only the first match is removed; the add methods keep usernames unique.
     */
    public void removeUser(String username){
        for (int i = 0;i<users.size(); i++){
            if (username.equals(users.get(i).getUserName())){
                users.remove(i);
                break;
            }
        }
    }

    /**
     * Filters the current list of users on search criteria
     * @param search text the display name starts with, or one of its words starts with
     * @return filtered array list
     */
    public ArrayList<FeedUserItem> getFilteredList(String search){

        // An empty or null search returns a copy of the first 16 cached users.
        if (search == null || search.isEmpty() || search.length() < 1){
            return getLimitList(getUsers());
        } else {
            ArrayList<FeedUserItem> users = new ArrayList<>();
            int i = 0;
            for (FeedUserItem cached_user: getUsers()) {
                String name = cached_user.getDisplayName().toLowerCase();
                // Matches case-insensitively at the start of the display name or after a space.
                // For example, with the name "Anna Maria Lee", the search "mar" matches through "
                // mar", but "aria" does not.
                if(name.startsWith(search.toLowerCase()) ||
                        (name.contains(' ' + search.toLowerCase()))){
                    users.add(cached_user);
                    i++;
                    if(i >= MAX_USERS_LIMIT) break;
                }

            }

            return users;
        }

    }

    /**
     * Limits the user list size
     * @param orig_list list to limit
     * @return copy of at most the first MAX_USERS_LIMIT users
     */
    private ArrayList<FeedUserItem> getLimitList(ArrayList<FeedUserItem> orig_list){

        // Returns a new list, so changes to it do not alter the cache, although the user objects
        // themselves are shared.
        return new ArrayList<>(orig_list.subList(0, Math.min(orig_list.size(), MAX_USERS_LIMIT)));
    }
    

}
