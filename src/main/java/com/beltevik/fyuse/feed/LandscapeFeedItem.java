/*
 * Organized feed entry that carries one FyuseDescriptor, item1.
 */
package com.beltevik.fyuse.feed;

import com.beltevik.fyuse.FyuseDescriptor;

class LandscapeFeedItem extends OrganizedFeedItem {
    FyuseDescriptor item1;
}
