/*
 * Bundles one frame for a work item: its pixels as either an RGBA ByteBuffer or a NativeImage,
 * depending on the constructor used, with the other left null, plus the owning FyuseDescriptor,
 * frame number, listener and slice index.
 */
package com.beltevik.fyuse;

import java.nio.ByteBuffer;

public class ImageDescriptor {
    ImageDescriptor(ByteBuffer image, FyuseDescriptor item, int frameNumber, DpaWorkItemListener l, int index) {
        nativeImage = null;
        rgbaImage = image;
        this.item = item;
        this.frameNumber = frameNumber;
        listener = l;
        sliceIndex = index;
    }

    ImageDescriptor(NativeImage image, FyuseDescriptor item, int frameNumber, DpaWorkItemListener l, int index) {
        nativeImage = image;
        rgbaImage = null;
        this.item = item;
        this.frameNumber = frameNumber;
        listener = l;
        sliceIndex = index;
    }
    public NativeImage nativeImage;
    public ByteBuffer rgbaImage;
    DpaWorkItemListener listener;
    public FyuseDescriptor item;
    public int frameNumber;
    int sliceIndex = 0;
};
