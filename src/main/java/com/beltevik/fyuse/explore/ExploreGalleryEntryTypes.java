/*
 * Four entry kinds; ChannelItem stores one in exploreGalleryEntryType.
 */
package com.beltevik.fyuse.explore;

public enum ExploreGalleryEntryTypes  {
    entryTypeUser,
    entryTypeGallery,
    entryTypeFyuse,
    entryTypeTutorial
}
