/*
 * Empty base type shared by the one- and two-descriptor feed entries.
 */
package com.beltevik.fyuse.feed;

class OrganizedFeedItem {
}
