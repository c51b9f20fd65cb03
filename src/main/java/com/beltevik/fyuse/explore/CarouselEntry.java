/*
 * Holds one carousel item's text, thumbnail URL and type. The type decides how HeaderFragment
 * casts target on a tap, e.g. to a FyuseEntry, a username String or a UserCategory.
 */
package com.beltevik.fyuse.explore;

public class CarouselEntry {
    public enum CarouselType {
        DEFAULT,
        CarouselFyuse,
        CarouselUser,
        CarouselTag,
        CarouselCategory,
        CarouselWeb,
        CarouselLocation,
        CarouselTutorial,
        CarouselYoutube,
    }
    public String uid = "";
    public String title = "";
    public String desc = "";
    public String thumb = "";
    public CarouselType type = CarouselType.DEFAULT;
    public Object target;
}
