package com.beltevik.fyuse.MJPEGUtils;

import android.util.Base64;

/**
 * The H.264 sample description of an MP4's video track (the avcC record inside stsd/avc1): its
 * sequence and picture parameter sets.
 */
public class StsdBox {

    private byte[] sps;
    private byte[] pps;

    StsdBox(byte[] sps, byte[] pps) {
        this.sps = sps;
        this.pps = pps;
    }

    public String getB64PPS() {
        return Base64.encodeToString(pps, 0, pps.length, Base64.NO_WRAP);
    }

    public String getB64SPS() {
        return Base64.encodeToString(sps, 0, sps.length, Base64.NO_WRAP);
    }

    /**
     * profile_idc, constraint flags and level_idc, as hex.
     */
    public String getProfileLevel() {
        return MP4Parser.toHexString(sps, 1, 3);
    }
}
