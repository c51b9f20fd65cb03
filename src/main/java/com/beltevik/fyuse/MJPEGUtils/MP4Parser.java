package com.beltevik.fyuse.MJPEGUtils;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads the box tree of an MP4 file far enough to find the video track's stsd box and its avcC
 * record.
 */
public class MP4Parser {

    private static final String[] CONTAINERS = {"moov", "trak", "mdia", "minf", "stbl"};

    private RandomAccessFile file;
    private StsdBox stsdBox;

    private MP4Parser(String path) throws IOException {
        file = new RandomAccessFile(path, "r");
    }

    public static MP4Parser parse(String path) throws IOException {
        MP4Parser parser = new MP4Parser(path);
        try {
            parser.stsdBox = parser.findStsd(0, parser.file.length());
        } catch (IOException e) {
            parser.close();
            throw e;
        }
        if (parser.stsdBox == null) {
            parser.close();
            throw new IOException("no avcC box in " + path);
        }
        return parser;
    }

    public StsdBox getStsdBox() {
        return stsdBox;
    }

    public void close() {
        try {
            file.close();
        } catch (IOException e) {
        }
    }

    public static String toHexString(byte[] buffer, int start, int len) {
        StringBuilder s = new StringBuilder();
        for (int i = start; i < start + len; i++) {
            String c = Integer.toHexString(buffer[i] & 0xff);
            s.append(c.length() < 2 ? "0" + c : c);
        }
        return s.toString();
    }

    private StsdBox findStsd(long from, long to) throws IOException {
        long pos = from;
        while (pos + 8 <= to) {
            file.seek(pos);
            long size = file.readInt() & 0xffffffffL;
            byte[] type = new byte[4];
            file.readFully(type);
            String name = new String(type, "ISO-8859-1");
            int header = 8;
            if (size == 1) {
                size = file.readLong();
                header = 16;
            } else if (size == 0) {
                size = to - pos;
            }
            if (size < header) {
                return null;
            }
            if (name.equals("stsd")) {
                return readAvcC(pos + header, pos + size);
            }
            for (String container : CONTAINERS) {
                if (container.equals(name)) {
                    StsdBox box = findStsd(pos + header, pos + size);
                    if (box != null) {
                        return box;
                    }
                }
            }
            pos += size;
        }
        return null;
    }

    /**
     * Scans the sample descriptions for "avcC" and reads its first SPS and PPS.
     */
    private StsdBox readAvcC(long from, long to) throws IOException {
        byte[] data = new byte[(int) (to - from)];
        file.seek(from);
        file.readFully(data);
        for (int i = 4; i + 4 <= data.length; i++) {
            if (data[i] == 'a' && data[i + 1] == 'v' && data[i + 2] == 'c' && data[i + 3] == 'C') {
                int p = i + 4 + 5;
                int numSps = data[p++] & 0x1f;
                byte[] sps = null, pps = null;
                for (int n = 0; n < numSps; n++) {
                    int len = ((data[p] & 0xff) << 8) | (data[p + 1] & 0xff);
                    if (sps == null) sps = java.util.Arrays.copyOfRange(data, p + 2, p + 2 + len);
                    p += 2 + len;
                }
                int numPps = data[p++] & 0xff;
                for (int n = 0; n < numPps; n++) {
                    int len = ((data[p] & 0xff) << 8) | (data[p + 1] & 0xff);
                    if (pps == null) pps = java.util.Arrays.copyOfRange(data, p + 2, p + 2 + len);
                    p += 2 + len;
                }
                return sps != null && pps != null ? new StsdBox(sps, pps) : null;
            }
        }
        return null;
    }
}
