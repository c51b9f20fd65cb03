package com.beltevik.fyuse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.ViewGroup;

import com.beltevik.sdk.ShareActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Other apps reach the app through its providers and FileSelectActivity; the test plays those apps. */
@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {

    private static final Uri FYUSES = Uri.parse(ContentConstants.CONTENT_URI);
    private ContentResolver resolver;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // IOHelper keeps its fyuse directory for the whole run: start each test with it empty.
        deleteAll(new File(IOHelper.getFyuseDirectory()));
    }

    private static void deleteAll(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteAll(file);
                file.delete();
            }
        }
    }

    private File fyuse(String id, byte[] thumb) throws Exception {
        File dir = new File(IOHelper.getFyuseDirectory(), id);
        dir.mkdirs();
        Files.write(new File(dir, GlobalConstants.g_THUMBNAIL).toPath(), thumb);
        Files.write(new File(dir, GlobalConstants.g_FYUSE_CONTAINER).toPath(), new byte[] {1, 2, 3});
        return dir;
    }

    /** The provider that the manifest declares for the authority, as the caller's package sees it. */
    private ContentProvider provider(String authority, String callingPackage) {
        ContentProvider provider = resolver.acquireContentProviderClient(authority).getLocalContentProvider();
        shadowOf(provider).setCallingPackage(callingPackage);
        return provider;
    }

    @Test
    public void queryListsEachLocalFyuseWithAReadableThumbnail() throws Exception {
        provider("com.beltevik.fyuse.contentprovider", "com.huawei.hidisk");
        fyuse("one", new byte[] {7, 7});
        // The second one is only a container, as a restore leaves it: the query unpacks it.
        File packed = new File(IOHelper.getFyuseDirectory(), "two");
        packed.mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(packed, GlobalConstants.g_FYUSE_CONTAINER)))) {
            zip.putNextEntry(new ZipEntry(GlobalConstants.g_THUMBNAIL));
            zip.write(new byte[] {9});
            zip.closeEntry();
        }

        Cursor cursor = resolver.query(FYUSES, null, null, null, null);
        ArrayList<String> metadata = new ArrayList<>();
        while (cursor.moveToNext()) {
            metadata.add(cursor.getString(2));
            try (InputStream in = resolver.openInputStream(Uri.parse(cursor.getString(1)))) {
                assertTrue(in.read() > 0);
            }
        }
        assertEquals(metadata.toString(), 2, metadata.size());
        assertTrue(metadata.toString(), metadata.toString().contains("id=one&") && metadata.toString().contains("id=two&"));

        Cursor single = resolver.query(FYUSES, null, "two", null, null);
        assertTrue(single.getString(1).endsWith("/two/" + GlobalConstants.g_THUMBNAIL));
    }

    @Test
    public void onlyWhitelistedCallersOpenAFyuse() throws Exception {
        fyuse("f1", new byte[] {1});
        Uri uri = Uri.withAppendedPath(FYUSES, "f1");
        ContentProvider provider = provider("com.beltevik.fyuse.contentprovider", "com.example.other");
        try {
            provider.openFile(uri, "r");
            fail("a caller off the whitelist opened a fyuse");
        } catch (FileNotFoundException expected) {
        }
        shadowOf(provider).setCallingPackage("com.huawei.KoBackup");
        try (ParcelFileDescriptor fd = provider.openFile(uri, "r")) {
            assertEquals(3, fd.getStatSize());
        }
        // A restoring app writes a new fyuse; its package is remembered.
        try (ParcelFileDescriptor fd = provider.openFile(Uri.withAppendedPath(FYUSES, "restored"), "w")) {
            assertNotNull(fd);
        }
        File flag = new File(IOHelper.getFyuseDirectory(), "restored/" + GlobalConstants.g_FYUSE_RESTORE_PACKAGE_FLAG);
        assertEquals("com.huawei.KoBackup", new String(Files.readAllBytes(flag.toPath())).trim());
    }

    @Test
    public void deleteRemovesOnlyTheGivenPathOrTheWholeFyuse() throws Exception {
        provider("com.beltevik.fyuse.contentprovider", "com.huawei.hidisk");
        File dir = fyuse("f2", new byte[] {1});
        resolver.query(FYUSES, null, null, null, null);
        File galleryA = File.createTempFile("gallery-a", ".jpg");
        File galleryB = File.createTempFile("gallery-b", ".jpg");
        for (File path : new File[] {galleryA, galleryB}) {
            ContentValues values = new ContentValues();
            values.put(ContentConstants.THUMBNAIL_PATHS, path.getPath());
            resolver.update(FYUSES, values, "f2", null);
        }

        resolver.delete(FYUSES, "f2", new String[] {galleryA.getPath()});
        assertFalse(galleryA.exists());
        assertTrue(galleryB.exists());
        assertTrue(dir.exists());
        Cursor row = resolver.query(FYUSES, null, "f2", null, null);
        assertEquals(galleryB.getCanonicalPath(), row.getString(3));

        resolver.delete(FYUSES, "f2", null);
        assertFalse(dir.exists());
        assertNull(resolver.query(FYUSES, null, "f2", null, null));
    }

    @Test
    public void fileSelectListsAndDeletesForItsCaller() throws Exception {
        File dir = fyuse("f3", new byte[] {1});
        Files.write(new File(dir, GlobalConstants.g_THUMBNAIL_SMALL).toPath(), new byte[] {2});
        HashMap<String, String> command = new HashMap<>();
        command.put("listDirectory", "");
        Intent intent = new Intent().putExtra("version", 2).putExtra("command", command);
        Activity activity = Robolectric.buildActivity(FileSelectActivity.class, intent).setup().get();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("com.beltevik.fyuse.ACTION_SEND_MULTIPLE", result.getAction());
        assertArrayEquals(new String[] {dir.getPath()}, result.getStringArrayExtra("directoryListing"));
        ArrayList<Uri> files = result.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, files.size());
        try (InputStream in = resolver.openInputStream(files.get(0))) {
            assertEquals(2, in.read());
        }

        command.clear();
        command.put("deleteFile", "f3");
        Robolectric.buildActivity(FileSelectActivity.class, new Intent().putExtra("version", 2).putExtra("command", command)).setup();
        assertFalse(dir.exists());
    }

    @Test
    public void authProviderKeepsOneLoginRowAndClearsItOnLogout() {
        Uri auth = Uri.parse(AuthProvider.getOwnProviderUrl());
        ContentProvider provider = provider("com.beltevik.fyuse.AuthProvider", "com.beltevik.sdk");
        for (String user : new String[] {"ann", "bob"}) {
            ContentValues row = new ContentValues();
            for (String key : new String[] {"emailKey", "phoneKey", "NameKey", "locationKey", "descriptionKey", "phoneNumberKey", "thumbURLKey"}) {
                row.put(key, user + "-" + key);
            }
            row.put("usernameKey", user);
            row.put("LogoutFlagKey", "0");
            assertNotNull(resolver.insert(auth, row));
        }
        Cursor cursor = resolver.query(auth, null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("bob", cursor.getString(cursor.getColumnIndex("usernameKey")));

        assertEquals(1, resolver.update(auth, new ContentValues(), null, null));
        cursor = resolver.query(auth, null, null, null, null);
        cursor.moveToFirst();
        assertEquals(1, cursor.getCount());
        assertEquals("", cursor.getString(cursor.getColumnIndex("usernameKey")));
        assertEquals("1", cursor.getString(cursor.getColumnIndex("LogoutFlagKey")));

        shadowOf(provider).setCallingPackage("com.example.other");
        assertNull(resolver.query(auth, null, null, null, null));
    }

    @Test
    public void shareActivityOpensTheViewerInShareModeForALocalFyuse() throws Exception {
        File dir = fyuse("shared", new byte[] {1});
        FyuseClass local = new FyuseClass();
        local.setNumberOfProcessedFrames(1);
        assertTrue(local.writeToFile(dir.getPath(), GlobalConstants.g_FYUSE_MAGIC));
        // Another app names the activity; the manifest must declare it open to other apps.
        Intent share = new Intent().setClassName("com.beltevik.sdk", "com.beltevik.sdk.ShareActivity").putExtra("fyuse_id", "shared");
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(share, 0).activityInfo.exported);

        Activity activity = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
        assertTrue(activity.isFinishing());
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullScreenActivity.class.getName(), viewer.getComponent().getClassName());
        FullScreenActivity full = Robolectric.buildActivity(FullScreenActivity.class, viewer).setup().get();
        assertEquals(FullScreenActivity.ActionType.SHARE, full.actionType);
        assertEquals(1, ((ViewGroup) full.findViewById(R.id.fyuse_container)).getChildCount());
    }
}
