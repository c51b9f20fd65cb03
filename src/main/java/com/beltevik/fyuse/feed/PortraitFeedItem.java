/*
 * Organized feed entry that carries two FyuseDescriptors, item1 and item2.
 */
package com.beltevik.fyuse.feed;

import com.beltevik.fyuse.FyuseDescriptor;

class PortraitFeedItem extends OrganizedFeedItem {
    FyuseDescriptor item1;
    FyuseDescriptor item2;
}
