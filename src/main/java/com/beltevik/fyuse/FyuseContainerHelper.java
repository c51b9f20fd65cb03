package com.beltevik.fyuse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The fyuse container (GlobalConstants.g_FYUSE_CONTAINER): one file holding all the files of a
 * fyuse directory, as a zip archive, which backup and restore apps read and write through
 * SDKContentProvider.openFile.
 */
public class FyuseContainerHelper {

    private static final String TAG = "FyuseContainerHelper";

    /**
     * Unpacks the container in the fyuse directory into that directory.
     *
     * @return true when every file was unpacked
     */
    public static boolean unpackFyuseFiles(String fyuseDir) {
        File dir = new File(fyuseDir);
        File container = new File(dir, GlobalConstants.g_FYUSE_CONTAINER);
        byte[] buffer = new byte[64 * 1024];
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(container))) {
            ZipEntry entry;
            boolean any = false;
            String base = dir.getCanonicalPath() + File.separator;
            while ((entry = zip.getNextEntry()) != null) {
                File target = new File(dir, entry.getName());
                if (!target.getCanonicalPath().startsWith(base)) {
                    DLog.e(TAG, "Skipping entry outside " + dir + ": " + entry.getName());
                    continue;
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    copy(zip, out, buffer);
                }
                any = true;
            }
            return any;
        } catch (IOException e) {
            DLog.e(TAG, "Failed to unpack " + container + ": " + e);
            return false;
        }
    }

    private static void copy(InputStream in, OutputStream out, byte[] buffer) throws IOException {
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }
}
