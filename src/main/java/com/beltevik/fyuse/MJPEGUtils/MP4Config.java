/*
 * Holds three strings that describe a video stream's setup: a profile-level-id in hex plus base64
 * SPS and PPS parameter sets. They come straight from the caller, from raw or base64 SPS and PPS
 * data, or from the stsd box of an MP4 file read through MP4Parser. After construction the values
 * are only read back through the getters. Two static helpers turn MediaCodecInfo MPEG-4 profile
 * and level constants into readable names.
 */
package com.beltevik.fyuse.MJPEGUtils;

import android.media.MediaCodecInfo;
import android.util.Base64;

import com.beltevik.fyuse.DLog;

import java.io.FileNotFoundException;
import java.io.IOException;

public class MP4Config {

  public static final String TAG = "MP4Config";

  private String mProfilLevel;
  private String mPPS;
  private String mSPS;

  private MP4Parser mp4Parser;

  /**
   * Stores the given profile-level-id and sprop-parameter-sets as they are.
   *
   * @param profil profile-level-id
   * @param sps sprop-parameter-sets
   * @param pps sprop-parameter-sets
   */
  public MP4Config(String profil, String sps, String pps) {
    // Stored as given, with no check or decoding.
    mProfilLevel = profil;
    mPPS = pps;
    mSPS = sps;
  }

  /**
   * Stores the given base64 SPS and PPS and extracts the profile-level-id from the SPS.
   *
   * @param sps sprop-parameter-sets
   * @param pps sprop-parameter-sets
   */
  public MP4Config(String sps, String pps) {

    mPPS = pps;
    mSPS = sps;
    // Decoding with NO_WRAP matches the encoding used by the byte-array constructor, so both
    // constructors derive the profile-level-id from the same raw SPS bytes through
    // MP4Parser.toHexString.
    byte[] spsdata = Base64.decode(sps, Base64.NO_WRAP);
    mProfilLevel = MP4Parser.toHexString(spsdata, 1, 3);
  }

  /**
   * Encodes the SPS and PPS to base64 and extracts the profile-level-id from the SPS.
   *
   * @param sps
   * @param pps
   */
  public MP4Config(byte[] sps, byte[] pps) {

    // NO_WRAP keeps each base64 string on a single line with no line breaks.
    mPPS = Base64.encodeToString(pps, 0, pps.length, Base64.NO_WRAP);
    mSPS = Base64.encodeToString(sps, 0, sps.length, Base64.NO_WRAP);
    mProfilLevel = MP4Parser.toHexString(sps, 1, 3);
  }

  public static String mpeg4LevelToString(int level) {

    // Any value without a matching case keeps this default, so 12345 returns "not found(12345)".
    String ret = "not found(" + level + ")";

    switch (level) {
      case MediaCodecInfo.CodecProfileLevel.MPEG4Level0:
        ret = "MPEG4Level0";
        break;
      case MediaCodecInfo.CodecProfileLevel.MPEG4Level0b:
        ret = "MPEG4Level0b";
        break;
      case MediaCodecInfo.CodecProfileLevel.MPEG4Level1:
        ret = "MPEG4Level1";
        break;
      case MediaCodecInfo.CodecProfileLevel.MPEG4Level2:
        ret = "MPEG4Level2";
        break;
      case MediaCodecInfo.CodecProfileLevel.MPEG4Level3:
        ret = "MPEG4Level3";
        break;
      case MediaCodecInfo.CodecProfileLevel.MPEG4Level4:
        ret = "MPEG4Level4";
        break;
      case MediaCodecInfo.CodecProfileLevel.MPEG4Level4a:
        ret = "MPEG4Level4a";
        break;
      case MediaCodecInfo.CodecProfileLevel.MPEG4Level5:
        ret = "MPEG4Level5";
        break;
    }

    return ret;
  }

  public static String mpeg4ProfileToString(int profile) {
    // Same scheme as mpeg4LevelToString: a known profile constant maps to its field name, and
    // anything else maps to "not found(value)".
    String ret = "not found(" + profile + ")";

    switch (profile) {
      case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileSimple:
        ret = "MPEG4ProfileSimple";
        break;
      case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileSimpleScalable:
        ret = "MPEG4ProfileSimpleScalable";
        break;
      case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileCore:
        ret = "MPEG4ProfileCore";
        break;
      case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileMain:
        ret = "MPEG4ProfileMain";
        break;
      case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileNbit:
        ret = "MPEG4ProfileNbit";
        break;
      case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileScalableTexture:
        ret = "MPEG4ProfileScalableTexture";
        break;
      case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileSimpleFace:
        ret = "MPEG4ProfileSimpleFace";
        break;
      case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileSimpleFBA:
        ret = "MPEG4ProfileSimpleFBA";
        break;
      case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileBasicAnimated:
        ret = "MPEG4ProfileBasicAnimated";
        break;
      case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileHybrid:
        ret = "MPEG4ProfileHybrid";
        break;
      case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileAdvancedRealTime:
        ret = "MPEG4ProfileAdvancedRealTime";
        break;
      case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileCoreScalable:
        ret = "MPEG4ProfileCoreScalable";
        break;
      case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileAdvancedCoding:
        ret = "MPEG4ProfileAdvancedCoding";
        break;
      case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileAdvancedCore:
        ret = "MPEG4ProfileAdvancedCore";
        break;
      case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileAdvancedScalable:
        ret = "MPEG4ProfileAdvancedScalable";
        break;
      case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileAdvancedSimple:
        ret = "MPEG4ProfileAdvancedSimple";
        break;
    }
    return ret;
  }

  /**
   * Parses the mp4 file and reads the profile-level-id and sprop-parameter-sets
   * from its stsd box.
   *
   * @param path   The path to an mp4 file
   * @throws IOException
   * @throws FileNotFoundException
   */
  public MP4Config(String path) throws IOException, FileNotFoundException {

    try {
      // The catch only rethrows, so parse failures reach the caller unchanged and no fields are
      // set.
      mp4Parser = MP4Parser.parse(path);
    } catch (IOException e) {
      throw e;
    }

    // All three values come from the stsd box, and the parser is closed once they have been copied
    // out.
    StsdBox stsdBox = mp4Parser.getStsdBox();
    mPPS = stsdBox.getB64PPS();
    mSPS = stsdBox.getB64SPS();

    mProfilLevel = stsdBox.getProfileLevel();

    mp4Parser.close();

  }

  public String getProfileLevel() {
    return mProfilLevel;
  }

  /**
   * Each getter call logs the value it returns.
   */
  public String getB64PPS() {
    DLog.d(TAG, "PPS: " + mPPS);
    return mPPS;
  }

  public String getB64SPS() {
    DLog.d(TAG, "SPS: " + mSPS);
    return mSPS;
  }

}
