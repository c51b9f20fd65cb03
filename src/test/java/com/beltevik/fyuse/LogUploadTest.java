package com.beltevik.fyuse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.server.StubServer;
import com.beltevik.fyuse.util.LogUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {

    private static final byte[] LOG = "12-01 10:00:00.000 V/com.beltevik.sdk: started\n".getBytes(StandardCharsets.UTF_8);

    private StubServer server;
    private String logDirectory;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        logDirectory = IOHelper.getLogDirectory();
        for (File f : new File(logDirectory).listFiles()) {
            f.delete();
        }
    }

    /** Splits an archive into IV, salt and ciphertext as LogThread's check block does, decrypts, unzips. */
    private static byte[] open(byte[] archive, String entryName) throws Exception {
        ByteBuffer in = ByteBuffer.wrap(archive);
        byte[] iv = new byte[SecurityUtils.getIV().length];
        byte[] salt = new byte[SecurityUtils.getSalt().length];
        in.get(iv).get(salt);
        SecurityUtils.setIV(iv);
        SecurityUtils.setSalt(salt);
        byte[] data = new byte[in.remaining()];
        in.get(data);
        ZipInputStream unzip = new ZipInputStream(new ByteArrayInputStream(SecurityUtils.decryptPBE(data)));
        ZipEntry entry = unzip.getNextEntry();
        assertEquals(entryName, entry.getName());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = unzip.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private String archiveName() {
        for (String name : new File(logDirectory).list()) {
            if (name.endsWith(GlobalConstants.g_LOGS_ARCHIVED_FILE_EXTENSION)) {
                return name;
            }
        }
        return null;
    }

    @Test
    public void lastSessionIsZippedEncryptedAndDecryptsBackToTheSameBytes() throws Exception {
        File last = new File(logDirectory, GlobalConstants.g_LAST_SESSION_LOG_FILE);
        SecurityUtils.saveBytesToFile(last.getPath(), LOG);
        LogThread thread = new LogThread(last, false);
        thread.start();
        thread.join();

        byte[] archive = SecurityUtils.getBytesForFile(logDirectory + File.separator + GlobalConstants.g_SESSION_ENCRYPTED_FILE);
        assertFalse(new String(archive, StandardCharsets.ISO_8859_1).contains("started"));
        // Another encryption in between changes the IV and salt: the archive's own are read back.
        SecurityUtils.encryptPBE(new byte[1]);
        assertArrayEquals(LOG, open(archive, GlobalConstants.g_LAST_SESSION_LOG_FILE));
    }

    @Test
    public void crashLogIsUploadedAndDeletedOnceStored() throws Exception {
        SecurityUtils.saveBytesToFile(logDirectory + File.separator + GlobalConstants.g_SESSION_LOG_FILE, LOG);
        LogUtils.sendLog(true);

        long end = System.currentTimeMillis() + 5000;
        while ((server.data.logUploads.isEmpty() || archiveName() != null) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(1, server.data.logUploads.size());
        StubServer.Request upload = server.data.logUploads.get(0);
        assertEquals("/api/hw/1.0/logs/", upload.path);
        assertEquals("1", upload.param("crash"));
        assertEquals("android", upload.param("os"));
        assertEquals("sdk", upload.param("platform"));
        assertEquals(AppController.getInstance().getVersionNumber(), upload.param("id"));
        assertEquals(AppController.getInstance().getUid(), upload.param("uid"));
        assertNull(upload.param("access_token"));
        assertArrayEquals(LOG, open(upload.body, GlobalConstants.g_LAST_SESSION_LOG_FILE));
        assertNull("deleted after the upload", archiveName());
    }

    @Test
    public void archiveTheServerDidNotStoreStaysForLater() throws Exception {
        AppController.getInstance().getSharedPreferences("AppController", Context.MODE_PRIVATE)
                .edit().putString("token", "token-1").commit();
        server.route("PUT", "/api/hw/1.0/logs", request -> {
            server.data.logUploads.add(request);
            return StubServer.Reply.json(new JSONObject().put("success", 0));
        });
        SecurityUtils.saveBytesToFile(logDirectory + File.separator + GlobalConstants.g_SESSION_LOG_FILE, LOG);
        LogUtils.sendLog(false);

        long end = System.currentTimeMillis() + 5000;
        while (server.data.logUploads.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        StubServer.Request upload = server.data.logUploads.get(0);
        assertEquals("token-1", upload.param("access_token"));
        assertNull(upload.param("crash"));
        assertTrue(archiveName() != null);
    }

    @Test
    public void theAppsStartSendsTheLastSessionsLogAndStartsANewOne() throws Exception {
        File session = new File(logDirectory, GlobalConstants.g_SESSION_LOG_FILE);
        SecurityUtils.saveBytesToFile(session.getPath(), LOG);
        Robolectric.buildActivity(SplashScreen.class).setup();

        long end = System.currentTimeMillis() + 5000;
        while (server.data.logUploads.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(1, server.data.logUploads.size());
        assertNull(server.data.logUploads.get(0).param("crash"));
        assertArrayEquals(LOG, open(server.data.logUploads.get(0).body, GlobalConstants.g_LAST_SESSION_LOG_FILE));
        assertTrue("this session's log is started afresh", session.exists() && session.length() < LOG.length);
    }
}
