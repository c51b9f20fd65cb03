/*
 * Kinds of activity events; the adapter picks icons and status text by these.
 */
package com.beltevik.fyuse.Activity;

//activity types
enum ActivityType {
    ActivityLiked, ActivityCommented, ActivityRefyused, ActivityMentionComment, ActivityMentionFyuse, ActivityFollow, ActivityUpload, ActivityUpgraded, ActivityMessaged, ActivityFeatured, ActivityGallery;
}
