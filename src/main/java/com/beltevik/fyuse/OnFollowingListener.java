package com.beltevik.fyuse;

/**
 * Told when the user follows or unfollows someone from a followers or following list.
 */
public interface OnFollowingListener {

    void onAddFollower();

    void onRemoveFollower();
}
