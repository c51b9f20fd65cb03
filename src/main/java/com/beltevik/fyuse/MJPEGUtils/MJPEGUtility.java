/*
 * Keeps an index of the byte ranges of the JPEG frames stored back to back in one motion-JPEG
 * file, and moves that index between memory and a small binary file. An index comes from scanning
 * the video for opening and closing markers in buildIndexTable, from loadIndexTable, or from an
 * instance that appends one entry per written frame with addImage. saveIndexTable and
 * loadIndexTable share one layout: frame count, width and height, then an offset and size pair per
 * frame. Each value is eight bytes little-endian, produced by writeUnsignedLong and parsed by
 * readUnsignedLong.
 */
package com.beltevik.fyuse.MJPEGUtils;

import com.beltevik.fyuse.DLog;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Static class with helper methods and classes for manipulating mjpeg video data.
 *
 */
public class MJPEGUtility {
    private static boolean VERBOSE = false;
    private static int timesLoaded = 0;
    private static boolean loadedTable = false;

    /**
     * Class containing entry information for jpeg frame.
     */
    public static class JPEGEntry {
        /** Offset in bytes in the file. */
        public long offset;
        /** size in bytes. */
        public long size;
    }

    /**
     * Class containing offset entries for every jpeg frame contained in the mjepg file.
     */
    public static class MJPEGIndexTable {
        /** total number of frames */
        public long numberOfFrames = 0;
        /** width */
        long width = 0;
        /** height */
        long height = 0;
        /**
         * Byte position just past the last indexed frame. addImage places the next entry here, and
         * loadIndexTable sets it to the end of the last loaded entry, so appending can resume
         * after a reload.
         */
        long lastFrameOffset = 0;
        /** list of actual jpeg entries. */
        public List<JPEGEntry> entries = new ArrayList<JPEGEntry>();
    }

    /**
     * Table that addImage and setImageDimensions change in place; it is null after
     * destroyIndexTable, and those methods must not be called after that.
     */
    MJPEGIndexTable indexTable = null;
    public void setImageDimensions(int w, int h) {
        indexTable.width = w;
        indexTable.height = h;
    }

    /**
     * A null argument gives a new empty table; otherwise the caller's table is kept by reference,
     * so entries added later show up in it too.
     */
    public MJPEGUtility(MJPEGIndexTable inputIndexTable) {
        if(inputIndexTable == null) {
            if(indexTable == null) {
                indexTable = new MJPEGIndexTable();
            }
        }else{
            indexTable = inputIndexTable;
        }

    }

    public void destroyIndexTable() {
        indexTable = null;
    }

    public void addImage(int sizeWritten,boolean reloaded) {
        long size = (long)sizeWritten;
        JPEGEntry entry = new JPEGEntry();
        // Frames are assumed to be written contiguously: with sizes 100 and 200 the entries get
        // offsets 0 and 100, and lastFrameOffset ends at 300.
        entry.offset = indexTable.lastFrameOffset;
        entry.size = size;
        indexTable.entries.add(entry);

        if (VERBOSE) DLog.e("TAG", "addImage: " + frameNumber);
        frameNumber++;

        indexTable.lastFrameOffset+=sizeWritten;

        indexTable.numberOfFrames+=1;
    }

    public MJPEGIndexTable getIndexTable() {
        return indexTable;
    }

    /**
     * Combines the bytes little-endian, first byte lowest; the length of data decides how many
     * bytes are combined. With eight bytes, a value whose top bit is set comes back as a negative
     * long.
     */
    public static long readUnsignedLong(byte[]data, int numBytes){
        long value=0;
        for(int i=0; i<data.length; i++){
            value += ((long) data[i] & 0xffL) << (8*i);
        }
        return value;
    }

    /**
     * Splits the value into eight little-endian bytes, lowest first: 0x0102 gives 0x02, 0x01 and
     * six zero bytes. Negative values are written as their two's-complement bits.
     */
    public static byte[] writeUnsignedLong(long number){
        byte[] bytes = new byte[8];

        for (int i = 0; i < 8; i++) {
            bytes[i] = (byte)((number >> (8*i)) & 0xffL);
        }

        return bytes;
    }

    private static final BigInteger TWO_64 = BigInteger.ONE.shiftLeft(64);

    /**
     * Reads the long's 64 bits as an unsigned number by adding 2^64 to negative values, so -1
     * becomes 18446744073709551615.
     */
    public static BigInteger asUnsignedDecimalString(long l) {
        BigInteger b = BigInteger.valueOf(l);
        if (b.signum() < 0 ) {
            b = b.add(TWO_64);
        }
        return b;
    }

    /**
     * Loads an index table from file
     * @param fileName the file from which the table is loaded
     */
    public static MJPEGIndexTable loadIndexTable(String fileName) {
        MJPEGIndexTable table = new MJPEGIndexTable();
        table.entries = new ArrayList<>();

        File indexTableFile = new File(fileName);

        // A missing index file yields null rather than an empty table.
        if(!indexTableFile.exists()) {
            table = null;
        } else {

            DataInputStream dis = null;

            if(VERBOSE)DLog.d("loadIndexTable", "IndexTableFile: " + indexTableFile + " indexTableFile.length: " + indexTableFile.length());

            try {


                FileInputStream is = new FileInputStream(indexTableFile);
                dis = new DataInputStream(is);

            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                byte[] bytes = new byte[8];

                // The header is read in the order saveIndexTable writes it. If the count itself
                // cannot be read it stays 0, and the empty-table return below is taken.
                dis.readFully(bytes,0,8);
                long framesNr = readUnsignedLong(bytes,8);
                table.numberOfFrames = framesNr;

                dis.readFully(bytes,0,8);
                long width = readUnsignedLong(bytes,8);
                table.width = width;

                dis.readFully(bytes,0,8);
                long height = readUnsignedLong(bytes,8);
                table.height = height;


            } catch (Exception e) {
                e.printStackTrace();
            }

            if(table.numberOfFrames == 0) {
                try {
                    dis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                DLog.d("loadIndexTable","Empty index table!");
                return table;
            }


            // Reads one offset and size pair per counted frame. A file that ends early cuts
            // numberOfFrames down to the pairs actually read, so the count and the entries stay
            // equal.
            for(long i = 0; i < table.numberOfFrames ; i++){
                long entryOffset = 0, entrySize = 0;

                try {
                    byte[] bytes = new byte[8];

                    dis.readFully(bytes, 0, 8);
                    entryOffset = readUnsignedLong(bytes, 8);

                    dis.readFully(bytes, 0, 8);
                    entrySize = readUnsignedLong(bytes, 8);
                } catch (Exception e) {
                    e.printStackTrace();
                    table.numberOfFrames = i;
                    break;
                }
                JPEGEntry entry = new JPEGEntry();
                entry.offset = entryOffset;
                entry.size = entrySize;
                table.entries.add(entry);
                table.lastFrameOffset = entry.offset + entry.size;
                if (VERBOSE) DLog.e("TAG", "entry: " + i + " | offset: " + entryOffset + " size: " + entrySize);
            }


            if(VERBOSE) DLog.d("loadIndexTable", "Number of frames: " + table.numberOfFrames + " width: " + table.width + " height: " + table.height + " entries: " + table.entries.size());

            try {
                dis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            loadedTable = true;
            timesLoaded++;
        }

        return table;
    }

    /**
     * Builds an index table for a given mjpeg video file
     * @param filename the path to the file
     */
    public static MJPEGIndexTable buildIndexTable(String filename) {

        // Scans the file in 32 KiB chunks for two-byte markers. 0xFFD8 opens an entry and 0xFFD9
        // closes it, and offset holds the file position of data[0].
        MJPEGIndexTable indexTable = new MJPEGIndexTable();
        int offset = 0;

        File mjpegFile = new File(filename);
        byte data [] = new byte[32*1024];

        RandomAccessFile dataFile = null;
        try {
            if(VERBOSE) DLog.d("buildIndexTable","Trying to open: " + mjpegFile.toString());
            dataFile = new RandomAccessFile(mjpegFile,"r");

            int readLen;

            readLen = dataFile.read(data);

            boolean jpegDataEnabled = false;
            boolean prevEndOfBuffer = false;
            JPEGEntry entry = new JPEGEntry();
            while(readLen > 0){
                // Handles a marker split across chunks, where the previous chunk ended with 0xFF
                // and data[0] completes the pair. That 0xFF sat at offset - 1, which becomes the
                // start; a closing marker ends after data[0], giving size offset + 1 -
                // entry.offset.
                if(prevEndOfBuffer){
                    char magicValue = (char)((0xFF << 8) | (data[0] &0xFF));
                    if(magicValue == 0xFFD8){
                        if(entry == null)
                            entry = new JPEGEntry();
                        entry.offset = offset -1;
                        jpegDataEnabled = true;
                    } else if(magicValue == 0xFFD9 && jpegDataEnabled == true){
                        entry.size = offset - entry.offset + 1;
                        indexTable.entries.add(entry);
                        entry = null;
                        jpegDataEnabled = false;
                    }
                    prevEndOfBuffer = false;
                }

                for(int i =0; i < readLen - 1; i++){
                    // Casting to char keeps only the low 16 bits, which drops the sign extension
                    // of data[i]; a 0xFF byte followed by 0xD8 gives 0xFFD8.
                    char magicValue = (char)(((data[i] << 8) | (data[i+1] &0xFF)));
                    // A second opening marker before a close restarts the pending entry at the
                    // newer position, and a close with no open entry is ignored.
                    if(magicValue == 0xFFD8){
                        if(entry == null)
                            entry = new JPEGEntry();
                        entry.offset = offset + i;
                        jpegDataEnabled = true;
                    } else if(magicValue == 0xFFD9 && jpegDataEnabled == true){
                        // The size covers both bytes of the closing marker: an entry starting at
                        // file byte 0 whose close sits at bytes 998 and 999 gets size 1000.
                        entry.size = offset   - entry.offset + i + 2;
                        indexTable.entries.add(entry);
                        entry = null;
                        jpegDataEnabled = false;
                    }
                }
                // Only the final byte is checked here, because the loop above cannot pair it with
                // a byte from the next chunk.
                if((data[readLen-1] & 0xFF) == 255)
                    prevEndOfBuffer = true;
                offset += readLen;
                dataFile.seek(offset);
                // read returns -1 at end of file, which ends the loop.
                readLen = dataFile.read(data);
            }
            dataFile.close();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if(dataFile != null) dataFile.close();
            } catch (Exception ce) {
                ce.printStackTrace();
            }
        }

        // The count is taken from the entries found, so a trailing frame with no closing marker is
        // not counted.
        indexTable.numberOfFrames = indexTable.entries.size();

        if(VERBOSE) DLog.d("buildIndexTable","Number of entries: " + indexTable.entries.size());

        return indexTable;
    }


    /**
     * Count of frames added through addImage, used only in verbose logging.
     */
    int frameNumber = 0;

    /**
     * Saves an index table to file
     * @param filename the file to which the table should be saved
     * @param indexTable the index table to be exported
     */
    public static void saveIndexTable(String filename, MJPEGIndexTable indexTable, boolean overwrite) {
        // Writes the header and then one pair per list entry. The header count comes from
        // numberOfFrames, not entries.size(), and loadIndexTable reads that many pairs back.
        File indexTableFile = new File(filename);
        if(VERBOSE) DLog.d("saveIndexTable","Starting saveIndexTable()!");
        if(VERBOSE) DLog.d("saveIndexTable","Saving index table to: " + indexTableFile.toString());

        if(VERBOSE) DLog.d("saveIndexTable","Number of frames: " + indexTable.numberOfFrames + " width: " + indexTable.width + " height: " + indexTable.height + " entries: " + indexTable.entries.size());

        BufferedOutputStream offsetData = null;
        try {

            offsetData = new BufferedOutputStream(new FileOutputStream(indexTableFile));
            byte b[] =  writeUnsignedLong(indexTable.numberOfFrames);
            offsetData.write(b);
            long w = indexTable.width;
            b =  writeUnsignedLong(w);

            offsetData.write(b);
            b =  writeUnsignedLong(indexTable.height);
            offsetData.write(b);

            for (int i = 0; i < indexTable.entries.size(); i++) {
                JPEGEntry entry = indexTable.entries.get(i);
                long entryOffset = entry.offset;
                long entrySize = entry.size;

                if (VERBOSE) DLog.e("TAG", "entry: " + i + " | offset: " + entry.offset + " size: " + entry.size);
                b = writeUnsignedLong(entryOffset);
                offsetData.write(b);

                b = writeUnsignedLong(entrySize);
                offsetData.write(b);
            }


            offsetData.flush();
            offsetData.close();


        } catch (Exception e) {
            e.printStackTrace();
            // On failure a partly written file is closed and deleted, so no truncated index is
            // left; if the stream never opened, nothing is deleted.
            if(offsetData != null) {
                try {
                    offsetData.close();
                } catch (Exception ce) {
                    ce.printStackTrace();
                }
                indexTableFile.delete();
            }
        }

        if(VERBOSE) DLog.d("saveIndexTable","finished saveIndexTable()!");
    }

}
