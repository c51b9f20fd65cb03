package com.huawei.camera2.utils.exif;

import android.graphics.Bitmap;

import org.apache.commons.imaging.ImagingException;
import org.apache.commons.imaging.bytesource.ByteSource;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.common.RationalNumber;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.JpegImageParser;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.JpegImageData;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.GpsTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffDirectoryConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfo;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfoAscii;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfoRationals;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfoShort;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfoShortOrLong;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for com.huawei.camera2.utils.exif.ExifInterface (the camera's EXIF library, served by
 * no registry): reads the EXIF of JPEG data, takes new tags and a new thumbnail, and writes the
 * whole EXIF into JPEG data or a file. The reading and writing are handed on to Apache Commons
 * Imaging. A tag id holds its directory (IFD0, Exif, GPS) in its high bits and the EXIF tag number
 * in its low 16 bits.
 */
public class ExifInterface {
    private static final int IFD_0 = 0;
    private static final int IFD_EXIF = 1;
    private static final int IFD_GPS = 2;
    /** EXIF keeps the thumbnail in the second image directory, IFD1. */
    private static final int THUMBNAIL_IFD = TiffDirectoryConstants.DIRECTORY_TYPE_DIR_1;
    private static final Map<Integer, TagInfo> TAG_INFOS = new HashMap<Integer, TagInfo>();

    public static final int TAG_IMAGE_WIDTH = define(IFD_0, TiffTagConstants.TIFF_TAG_IMAGE_WIDTH);
    public static final int TAG_IMAGE_LENGTH = define(IFD_0, TiffTagConstants.TIFF_TAG_IMAGE_LENGTH);
    public static final int TAG_IMAGE_DESCRIPTION = define(IFD_0, TiffTagConstants.TIFF_TAG_IMAGE_DESCRIPTION);
    public static final int TAG_MAKE = define(IFD_0, TiffTagConstants.TIFF_TAG_MAKE);
    public static final int TAG_MODEL = define(IFD_0, TiffTagConstants.TIFF_TAG_MODEL);
    public static final int TAG_ORIENTATION = define(IFD_0, TiffTagConstants.TIFF_TAG_ORIENTATION);
    public static final int TAG_DATE_TIME = define(IFD_0, TiffTagConstants.TIFF_TAG_DATE_TIME);
    public static final int TAG_DATE_TIME_ORIGINAL = define(IFD_EXIF, ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL);
    public static final int TAG_DATE_TIME_DIGITIZED = define(IFD_EXIF, ExifTagConstants.EXIF_TAG_DATE_TIME_DIGITIZED);
    public static final int TAG_SUB_SEC_TIME_ORIGINAL = define(IFD_EXIF, ExifTagConstants.EXIF_TAG_SUB_SEC_TIME_ORIGINAL);
    public static final int TAG_GPS_LATITUDE_REF = define(IFD_GPS, GpsTagConstants.GPS_TAG_GPS_LATITUDE_REF);
    public static final int TAG_GPS_LATITUDE = define(IFD_GPS, GpsTagConstants.GPS_TAG_GPS_LATITUDE);
    public static final int TAG_GPS_LONGITUDE_REF = define(IFD_GPS, GpsTagConstants.GPS_TAG_GPS_LONGITUDE_REF);
    public static final int TAG_GPS_LONGITUDE = define(IFD_GPS, GpsTagConstants.GPS_TAG_GPS_LONGITUDE);
    public static final int TAG_GPS_TIME_STAMP = define(IFD_GPS, GpsTagConstants.GPS_TAG_GPS_TIME_STAMP);
    public static final int TAG_GPS_DATE_STAMP = define(IFD_GPS, GpsTagConstants.GPS_TAG_GPS_DATE_STAMP);

    private TiffImageMetadata readExif;
    private TiffOutputSet exif = new TiffOutputSet();
    private final Map<Integer, ExifTag> tagsSet = new HashMap<Integer, ExifTag>();

    private static int define(int ifd, TagInfo info) {
        int id = (ifd << 16) | info.tag;
        TAG_INFOS.put(id, info);
        return id;
    }

    /** The rotation in degrees clockwise that an EXIF orientation value stands for. */
    public static int getRotationForOrientationValue(short orientation) {
        switch (orientation) {
            case TiffTagConstants.ORIENTATION_VALUE_ROTATE_90_CW:
                return 90;
            case TiffTagConstants.ORIENTATION_VALUE_ROTATE_180:
                return 180;
            case TiffTagConstants.ORIENTATION_VALUE_ROTATE_270_CW:
                return 270;
            default:
                return 0;
        }
    }

    /** The EXIF orientation value for a rotation in degrees clockwise (0, 90, 180 or 270). */
    public static short getOrientationValueForRotation(int degrees) {
        switch (degrees) {
            case 90:
                return TiffTagConstants.ORIENTATION_VALUE_ROTATE_90_CW;
            case 180:
                return TiffTagConstants.ORIENTATION_VALUE_ROTATE_180;
            case 270:
                return TiffTagConstants.ORIENTATION_VALUE_ROTATE_270_CW;
            default:
                return TiffTagConstants.ORIENTATION_VALUE_HORIZONTAL_NORMAL;
        }
    }

    /** Reads the EXIF of the JPEG data; data without EXIF leaves this empty. */
    public void readExif(byte[] jpeg) throws IOException {
        ImageMetadata metadata = new JpegImageParser().getMetadata(ByteSource.array(jpeg), null);
        readExif = metadata instanceof JpegImageMetadata ? ((JpegImageMetadata) metadata).getExif() : null;
        exif = readExif != null ? readExif.getOutputSet() : new TiffOutputSet();
        tagsSet.clear();
    }

    /** The tag as set or as read, or null when there is none. */
    public ExifTag getTag(int tagId) {
        if (tagsSet.containsKey(tagId)) {
            return tagsSet.get(tagId);
        }
        TagInfo info = TAG_INFOS.get(tagId);
        try {
            TiffField field = readExif == null || info == null ? null : readExif.findField(info);
            return field == null ? null : new ExifTag(tagId, field.getValue());
        } catch (ImagingException e) {
            return null;
        }
    }

    /**
     * A tag with the value: an Integer or Long, a String, or Rational[]. Null for an id this
     * class does not know.
     */
    public ExifTag buildTag(int tagId, Object value) {
        return TAG_INFOS.containsKey(tagId) ? new ExifTag(tagId, value) : null;
    }

    /** Puts the tags in place of the ones with the same ids. */
    public void setTags(Collection<ExifTag> tags) {
        try {
            for (ExifTag tag : tags) {
                TagInfo info = TAG_INFOS.get(tag.getTagId());
                TiffOutputDirectory directory = directory(tag.getTagId() >> 16);
                directory.removeField(info);
                Object value = tag.getValue();
                if (info instanceof TagInfoAscii) {
                    directory.add((TagInfoAscii) info, String.valueOf(value));
                } else if (info instanceof TagInfoShort) {
                    directory.add((TagInfoShort) info, ((Number) value).shortValue());
                } else if (info instanceof TagInfoShortOrLong) {
                    directory.add((TagInfoShortOrLong) info, ((Number) value).intValue());
                } else if (info instanceof TagInfoRationals) {
                    Rational[] rationals = (Rational[]) value;
                    RationalNumber[] numbers = new RationalNumber[rationals.length];
                    for (int i = 0; i < rationals.length; i++) {
                        numbers[i] = new RationalNumber((int) rationals[i].getNumerator(),
                                (int) rationals[i].getDenominator(), true);
                    }
                    directory.add((TagInfoRationals) info, numbers);
                }
                tagsSet.put(tag.getTagId(), tag);
            }
        } catch (ImagingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private TiffOutputDirectory directory(int ifd) throws ImagingException {
        switch (ifd) {
            case IFD_EXIF:
                return exif.getOrCreateExifDirectory();
            case IFD_GPS:
                return exif.getOrCreateGpsDirectory();
            default:
                return exif.getOrCreateRootDirectory();
        }
    }

    public void removeCompressedThumbnail() {
        TiffOutputSet withoutThumbnail = new TiffOutputSet(exif.byteOrder);
        try {
            for (TiffOutputDirectory directory : exif.getDirectories()) {
                if (directory.getType() != THUMBNAIL_IFD) {
                    withoutThumbnail.addDirectory(directory);
                }
            }
        } catch (ImagingException e) {
            throw new IllegalStateException(e);
        }
        exif = withoutThumbnail;
    }

    /** The bitmap, as JPEG, becomes the thumbnail (IFD1) written with the EXIF. */
    public void setCompressedThumbnail(Bitmap thumbnail) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        byte[] data = jpeg.toByteArray();
        removeCompressedThumbnail();
        TiffOutputDirectory directory = new TiffOutputDirectory(THUMBNAIL_IFD, exif.byteOrder);
        directory.setJpegImageData(new JpegImageData(0, data.length, data));
        try {
            exif.getOrCreateRootDirectory();
            exif.addDirectory(directory);
        } catch (ImagingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes the JPEG data with this EXIF in place of its own. */
    public void writeExif(byte[] jpeg, OutputStream out) throws IOException {
        exif.getOrCreateRootDirectory();
        new ExifRewriter().updateExifMetadataLossy(jpeg, out, exif);
    }

    /** Writes the JPEG file inFile, with this EXIF in place of its own, to outFile. */
    public void writeExif(String inFile, String outFile) throws IOException {
        byte[] jpeg = Files.readAllBytes(Paths.get(inFile));
        try (OutputStream out = new FileOutputStream(outFile)) {
            writeExif(jpeg, out);
        }
    }
}
