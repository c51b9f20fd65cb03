package com.huawei.camera2.utils.exif;

import java.lang.reflect.Array;

/**
 * Stand-in for com.huawei.camera2.utils.exif.ExifTag (served by no registry): one EXIF tag, its id
 * (one of the ExifInterface TAG_ constants) and its value.
 */
public class ExifTag {
    private final int tagId;
    private final Object value;

    ExifTag(int tagId, Object value) {
        this.tagId = tagId;
        this.value = value;
    }

    int getTagId() {
        return tagId;
    }

    Object getValue() {
        return value;
    }

    /** The value, or the first of several, as an int; defaultValue when it is not a number. */
    public int getValueAsInt(int defaultValue) {
        Object first = value;
        if (first != null && first.getClass().isArray()) {
            first = Array.getLength(first) > 0 ? Array.get(first, 0) : null;
        }
        return first instanceof Number ? ((Number) first).intValue() : defaultValue;
    }
}
