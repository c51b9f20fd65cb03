/*
 * Collects device CPU details once and tracks the media color format the device reports, so
 * callers can decide whether to take the RGBA processing path. The single eagerly built instance
 * reads /proc/cpuinfo, parses named fields with extract, and restores the last media format saved
 * in preferences. setMediaFormat later replaces that format, persisting and reporting changes, and
 * useRGBAProcessingPath reads the result. Because the instance is built when the class loads,
 * AppController must already answer preference queries at that point.
 */
package com.beltevik.fyuse;

import android.media.MediaFormat;
import android.os.Build;

import com.beltevik.fyuse.AppController.AppController;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

/**
 * Singleton class to extract device details to check hardware processing capability
 */

public class HardwareAbstractionLayer {
    private static final String TAG = "HardwareAbstractionLayer";
    private static final boolean VERBOSE = false;
    private static HardwareAbstractionLayer ourInstance = new HardwareAbstractionLayer();

    /**
     * Null until restored from preferences or set through setMediaFormat, and a null format forces
     * the RGBA path.
     */
    MediaFormat mMediaFormat = null;

    public String mCpuInfo = "-";
    public String mProcessor = "-";
    public String mFeatures = "-";
    public String mCPUImplementer = "-";
    public String mCPUArchitecture = "-";
    public String mCPUVariant = "-";
    public String mCPUPart = "-";
    public String mCPURevision = "-";
    public String mHardware = "-";
    public String mRevision = "-";
    public String mSerial = "-";

    private boolean mSawUnknownColorFormatForFirstTime = false;
    private boolean mProcessingModeSet = false;

    private boolean overrideUseRGBAProcessingPath = false;

    public static HardwareAbstractionLayer getInstance() {
        return ourInstance;
    }

    private HardwareAbstractionLayer() {
        mCpuInfo = getcpuinfo();
        mProcessor = extract(mCpuInfo, "Processor");
        mFeatures = extract(mCpuInfo, "Features");
        mCPUImplementer = extract(mCpuInfo, "CPU implementer");
        mCPUArchitecture = extract(mCpuInfo, "CPU architecture");
        mCPUVariant = extract(mCpuInfo, "CPU variant");
        mCPUPart = extract(mCpuInfo, "CPU part");
        mCPURevision = extract(mCpuInfo, "CPU revision");
        mHardware = extract(mCpuInfo, "Hardware");
        mRevision = extract(mCpuInfo, "Revision");
        mSerial = extract(mCpuInfo, "Serial");
        String mediaFormatString = AppController.getInstance().getMediaFormatStringFromPreferences();
        DLog.i("HardwareAbstractionLayer","Media format loaded from Preferences: " + mediaFormatString);

        if (mediaFormatString != null) {
            mMediaFormat = MediaFormatHelper.populateMediaFormat(mediaFormatString);
        }
    }

    /**
     * Returns the text after the first case-sensitive match of target, up to the end of that line,
     * or "-" when target is absent.
     */
    public String extract(String source, String target) {
        String result;
        if (source.contains(target)) {
            int index = source.indexOf(target);
            // Skips the key plus the tab and colon, then one optional space: for "Hardware\t: X\n"
            // the index lands on the space, steps past it, and the result is "X".
            index = index + target.length() + 2;

            if (source.substring(index, index + 1).equals(" "))
                index++;

            char[] lineEndArray = {'\n'};
            String lineEnd = new String(lineEndArray);

            // Relies on every line ending in a newline, which getcpuinfo provides; with no newline
            // after index, indexOf returns -1 and substring throws.
            int lineEndIndex = source.indexOf(lineEnd, index);
            result = source.substring(index, lineEndIndex);
        } else
            result = "-";

        return result;
    }

    public boolean sawUnknownColorFormatForFirstTime()
    {
        return mSawUnknownColorFormatForFirstTime;
    }

    public MediaFormat getMediaFormat()
    {
        return mMediaFormat;
    }

    public String cpuinfo()
    {
        return mCpuInfo;
    }

    public String processor()
    {
        return mProcessor;
    }
    public String features()
    {
        return mFeatures;
    }
    public String CPUImplementer()
    {
        return mCPUImplementer;
    }
    public String CPUArchitecture()
    {
        return mCPUArchitecture;
    }
    public String CPUVariant()
    {
        return mCPUVariant;
    }
    public String CPUPart()
    {
        return mCPUPart;
    }
    public String CPURevision()
    {
        return mCPURevision;
    }
    public String hardware()
    {
        return mHardware;
    }
    public String revision()
    {
        return mRevision;
    }
    public String serial()
    {
        return mSerial;
    }

    /**
     * Media-format keys are added only when a format is known, so the map holds either 11 or 14
     * entries.
     */
    public HashMap<String, String> segmentation()
    {
        HashMap<String, String> segmentation = new HashMap<String, String>();

        segmentation.put("cpuinfo", mCpuInfo);
        segmentation.put("processor", mProcessor);
        segmentation.put("features", mFeatures);
        segmentation.put("cpuimplementor", mCPUImplementer);
        segmentation.put("cpuarchitecture", mCPUArchitecture);
        segmentation.put("cpuvariant", mCPUVariant);
        segmentation.put("cpupart", mCPUPart);
        segmentation.put("cpurevision", mCPURevision);
        segmentation.put("hardware", mHardware);
        segmentation.put("revision", mRevision);
        segmentation.put("serial", mSerial);

        if (mMediaFormat != null)
        {
            segmentation.put("mediaformat", mMediaFormat.toString());
            segmentation.put("colorformat", MediaFormatHelper.extractString(mMediaFormat.toString(), "color-format"));
            segmentation.put("mime", MediaFormatHelper.extractString(mMediaFormat.toString(), "mime"));
        }

        return segmentation;
    }

    /**
     * A change of color format category replaces, saves and reports the format; within the same
     * category it re-saves to preferences only when the full string differs, then still replaces
     * the stored object.
     */
    public void setMediaFormat(MediaFormat mediaFormat)
    {
        final String colorFormat = MediaFormatHelper.extractString(mediaFormat.toString(), "color-format");
        if (( colorFormat == "" ) || ( colorFormat == "-" ))
        {
            return;
        }
        // Compares enum categories, so two different unrecognized codes count as no change. A null
        // stored format maps to null while the new one maps to a non-null constant, so the first
        // format always takes this branch.
        if (colorFormat(mMediaFormat) != colorFormat(mediaFormat))
        {
            try {
                mMediaFormat = mediaFormat;

                DLog.i("HardwareAbstractionLayer","Media format changed color-format to: " + mediaFormat.toString());
                AppController.getInstance().saveMediaFormatStringInPreferences(mMediaFormat.toString());

                CountlyEvents.recordDeviceInfo();

                // The flag is written only here, so it keeps its old value when the format later
                // changes to a recognized one.
                if (colorFormat(mMediaFormat) == ColorFormatEnum.COLOR_FormatUnrecognized) {
                    // report an unrecognized color format only if it was not uploaded before
                    mSawUnknownColorFormatForFirstTime = !AppController.getInstance().uploadedColorFormat(colorFormat);

                    if (mSawUnknownColorFormatForFirstTime) {
                        CountlyEvents.unknownVideoFormat();
                    }
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch(IllegalArgumentException ie) {
                ie.printStackTrace();
            }
        }
        else
        {
            // mMediaFormat is non-null here, since a null stored format would have taken the
            // branch above.
            if (!mediaFormat.toString().equals(mMediaFormat.toString())) {
                AppController.getInstance().saveMediaFormatStringInPreferences(mediaFormat.toString());
            }

            mMediaFormat = mediaFormat;
        }
    }

    /**
     * Starts with an "abi: " line, then appends each /proc/cpuinfo line with its newline restored;
     * a missing file or a read error leaves only what was gathered so far.
     */
    private String getcpuinfo() {
        StringBuffer sb = new StringBuffer();
        sb.append("abi: ").append(Build.CPU_ABI).append("\n");
        if (new File("/proc/cpuinfo").exists()) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));
                String aLine;
                while ((aLine = br.readLine()) != null) {
                    sb.append(aLine + "\n");
                }
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Codes compared against KEY_COLOR_FORMAT; a stored value of -1 also matches
     * COLOR_FormatUnrecognized directly.
     */
    public enum ColorFormatEnum{
        COLOR_FormatYUV420Planar(19),
        COLOR_FormatYUV420SemiPlanar(21),
        COLOR_FormatYUV420PlanarVU(256),
        OMX_QCOM_COLOR_FormatYUV420PackedSemiPlanar32m(2141391876),
        COLOR_FormatUnrecognized(-1);

        private int value;

        ColorFormatEnum(int value){
            this.value = value;
        }

        public int getValue(){
            return this.value;
        }

        public void setValue(int value) {
            this.value = value;
        }
    }

    /**
     * Returns null for a null format, the constant whose value equals KEY_COLOR_FORMAT, or
     * COLOR_FormatUnrecognized when none matches; a NullPointerException from getInteger only
     * skips that comparison.
     */
    public static ColorFormatEnum colorFormat(final MediaFormat mf) {
        ColorFormatEnum cfe = null;
        if (mf != null) {
            for(final ColorFormatEnum e:ColorFormatEnum.values()){
                try{
                    if(e.getValue() == mf.getInteger(MediaFormat.KEY_COLOR_FORMAT)){
                        return e;
                    }
                }catch(NullPointerException np){

                }
            }
            cfe = ColorFormatEnum.COLOR_FormatUnrecognized;
        }
        return cfe;
    }

    /**
     * For example, a stored format with code 21 and no override returns false; an unknown code, a
     * null format or the override returns true.
     */
    public boolean useRGBAProcessingPath()
    {
        return overrideUseRGBAProcessingPath || mMediaFormat == null || colorFormat(mMediaFormat) == ColorFormatEnum.COLOR_FormatUnrecognized;
    }

    public void setOverrideUseRGBAProcessingPath(boolean useRGBAPath)
    {
        overrideUseRGBAProcessingPath = useRGBAPath;
    }
}
