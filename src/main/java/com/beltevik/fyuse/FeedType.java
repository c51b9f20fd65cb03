/*
 * Enumerates the feed kinds; their declaration order sets each constant's ordinal.
 */
package com.beltevik.fyuse;

enum FeedType {
    Undecided,
    Feed,
    Galleries,
    Gallery,
    Posts,
    OwnPosts,
    Local,
    Echoes,
    Followers,
    Following,
    Hash
}
