package com.beltevik.fyuse.device;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Stands in for the device's MediaExtractor on a video file. Here a movie file (as Robolectric's
 * MediaMuxer writes it, and as the server stand-in serves slices) is an H.264 Annex B stream: it
 * has one track, "video/avc" at the size of its first picture, and each sample is one access unit
 * (H264.accessUnits), 30 a second.
 */
@Implements(MediaExtractor.class)
public class ShadowStandInMediaExtractor {

    private List<byte[]> samples;
    private MediaFormat format;
    private int sample = 0;
    private boolean selected = false;

    @Implementation
    protected void setDataSource(String path) throws IOException {
        open(Files.readAllBytes(Paths.get(path)), path);
    }

    /** The file open at fd, read from its start (left open: its owner closes it). */
    @Implementation
    protected void setDataSource(FileDescriptor fd) throws IOException {
        open(new FileInputStream(fd).readAllBytes(), fd.toString());
    }

    private void open(byte[] stream, String name) throws IOException {
        int[] size = H264.pictureSize(stream);
        if (size == null) {
            throw new IOException("no H.264 picture in " + name);
        }
        samples = H264.accessUnits(stream);
        format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, size[0], size[1]);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, size[0] * size[1] * 3 / 2);
    }

    @Implementation
    protected int getTrackCount() {
        return samples == null ? 0 : 1;
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return format;
    }

    @Implementation
    protected void selectTrack(int index) {
        selected = true;
    }

    @Implementation
    protected void unselectTrack(int index) {
        selected = false;
    }

    @Implementation
    protected int getSampleTrackIndex() {
        return selected && sample < samples.size() ? 0 : -1;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (!selected || sample >= samples.size()) {
            return -1;
        }
        byte[] unit = samples.get(sample);
        buffer.position(offset);
        buffer.put(unit);
        return unit.length;
    }

    @Implementation
    protected long getSampleTime() {
        return selected && sample < samples.size() ? sample * 1000000L / 30 : -1;
    }

    @Implementation
    protected boolean advance() {
        sample++;
        return sample < samples.size();
    }

    @Implementation
    protected void release() {
        samples = null;
    }
}
