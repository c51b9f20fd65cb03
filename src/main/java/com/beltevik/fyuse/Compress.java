package com.beltevik.fyuse;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips the given files, each under its own file name, into one zip file (replacing it).
 */
public class Compress {
    private static final String TAG = "Compress";
    private static final int BUFFER = 8192;

    private String[] files;
    private String zipFile;

    public Compress(String[] files, String zipFile) {
        this.files = files;
        this.zipFile = zipFile;
    }

    /**
     * Failures are only logged; a file that can't be read stops the zip there.
     */
    public void zip() {
        try {
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
            try {
                byte[] data = new byte[BUFFER];
                for (String file : files) {
                    BufferedInputStream in = new BufferedInputStream(new FileInputStream(file), BUFFER);
                    try {
                        out.putNextEntry(new ZipEntry(new File(file).getName()));
                        int count;
                        while ((count = in.read(data, 0, BUFFER)) != -1) {
                            out.write(data, 0, count);
                        }
                        out.closeEntry();
                    } finally {
                        in.close();
                    }
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            DLog.e(TAG, "zip: " + e.getMessage());
        }
    }
}
