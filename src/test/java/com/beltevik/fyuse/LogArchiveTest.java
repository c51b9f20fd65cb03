package com.beltevik.fyuse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The log archive as LogThread and LogUtils.encryptFile write it (zip, then IV + salt +
 * ciphertext), read back the way LogThread's check block reads it (those callers are not in the
 * build yet).
 */
@RunWith(RobolectricTestRunner.class)
public class LogArchiveTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void sessionLogIsZippedEncryptedAndDecryptedBackToTheSameBytes() throws Exception {
        byte[] log = "12-01 10:00:00.000 V/com.beltevik.sdk: started\n".getBytes(StandardCharsets.UTF_8);
        File session = new File(folder.getRoot(), "session.old");
        SecurityUtils.saveBytesToFile(session.getPath(), log);
        String zip = new File(folder.getRoot(), "session.zip").getPath();
        new Compress(new String[] { session.getPath() }, zip).zip();

        byte[] encrypted = SecurityUtils.encryptPBE(SecurityUtils.getBytesForFile(zip));
        byte[] iv = SecurityUtils.getIV(), salt = SecurityUtils.getSalt();
        ByteBuffer file = ByteBuffer.allocate(iv.length + salt.length + encrypted.length);
        file.put(iv).put(salt).put(encrypted);
        String magic = new File(folder.getRoot(), "session.magic").getPath();
        SecurityUtils.saveBytesToFile(magic, file.array());
        assertFalse(new String(file.array(), StandardCharsets.ISO_8859_1).contains("started"));

        // Another encryption in between changes the IV and salt; the file's own must be set back.
        SecurityUtils.encryptPBE(new byte[1]);
        ByteBuffer in = ByteBuffer.wrap(SecurityUtils.getBytesForFile(magic));
        byte[] readIV = new byte[SecurityUtils.getIV().length];
        byte[] readSalt = new byte[SecurityUtils.getSalt().length];
        in.get(readIV).get(readSalt);
        SecurityUtils.setIV(readIV);
        SecurityUtils.setSalt(readSalt);
        byte[] data = new byte[in.remaining()];
        in.get(data);
        ZipInputStream unzip = new ZipInputStream(new ByteArrayInputStream(SecurityUtils.decryptPBE(data)));
        ZipEntry entry = unzip.getNextEntry();
        assertEquals("session.old", entry.getName());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = unzip.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        assertArrayEquals(log, out.toByteArray());
    }
}
