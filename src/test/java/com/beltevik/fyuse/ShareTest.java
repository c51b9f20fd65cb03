package com.beltevik.fyuse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.device.H264;
import com.beltevik.fyuse.device.StandInDevice;
import com.beltevik.fyuse.filtering.FilterType;
import com.beltevik.fyuse.feed.ListView;
import com.beltevik.fyuse.location.NearbyLocationsFragment;
import com.beltevik.fyuse.server.Fyuse;
import com.beltevik.fyuse.server.StubServer;

import fi.foyt.foursquare.api.entities.CompactVenue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Sharing a processed fyuse from its full-screen viewer: upload, edit (description, place, visibility), share. */
@RunWith(RobolectricTestRunner.class)
// Native graphics: the fyuse's thumbnail, decoded from its file, has real pixels for the filters.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {

    private StubServer server;
    private TabActivity tabs;

    @Before
    public void setUp() throws Exception {
        StandInDevice.install();
        server = StubServer.start();
        server.data.accounts.put("ann@mail.example", new JSONObject().put("email", "ann@mail.example")
                .put("username", "ann").put("display", "Ann").put("thumb", ""));
        server.data.sessions.put("token-ann", "ann@mail.example");
        AppController.getInstance().getSharedPreferences("AppController", Context.MODE_PRIVATE).edit()
                .putString("token", "token-ann").putString("username", "ann").putString("name", "Ann").commit();
        tabs = Robolectric.buildActivity(TabActivity.class).setup().get();
    }

    private static void idleUntil(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 1800 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** A sweep recorded as the camera screen records it, handed back to the tabs, which process and show it. */
    private FullScreenActivity processedFyuseInTheViewer(String id) throws Exception {
        ProcessingTest.record(id);
        Intent intent = ProcessingTest.processedFromTheCaptureTab(tabs, id);
        assertEquals(FullScreenActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(FullScreenActivity.class, intent).setup().get();
    }

    @Test
    public void aSharedFyuseIsUploadedThenEditedWithANearbyPlaceAndIsInTheFeed() throws Exception {
        server.data.addVenue("Square Cafe", StandInDevice.LATITUDE + 0.004, StandInDevice.LONGITUDE);
        server.data.addVenue("Corner Park", StandInDevice.LATITUDE + 0.001, StandInDevice.LONGITUDE);
        server.data.addVenue("Other Town", StandInDevice.LATITUDE + 1, StandInDevice.LONGITUDE);
        final FullScreenActivity viewer = processedFyuseInTheViewer("20261217_150000");

        viewer.findViewById(R.id.fullscreen_share).performClick();
        assertEquals(1, AppController.getUploadItems().size());
        idleUntil(() -> viewer.getSupportFragmentManager().findFragmentByTag("edit") != null
                && AppController.getUploadItems().isEmpty());
        final Fyuse uploaded = server.data.fyuses.get(0);
        assertEquals("ann", uploaded.username);
        assertTrue(uploaded.slices.size() > 0 && uploaded.slices.get(0).length > 0);
        assertTrue(new File(IOHelper.getFyuseDirectory(), "20261217_150000/uploaded.txt").exists());
        // its feed entry spans the uploaded frames; its low-resolution file is its slice's frames
        JSONObject magic = new JSONObject(new String(Files.readAllBytes(
                new File(IOHelper.getFyuseDirectory(), "20261217_150000/" + GlobalConstants.g_FYUSE_MAGIC).toPath())));
        assertEquals(magic.getInt("f") - 1, uploaded.entry("Ann", "").getJSONObject("fy").getJSONArray("l").getInt(1));
        int[] size = H264.pictureSize(uploaded.slices.get(0));
        assertEquals(H264.decode(uploaded.slices.get(0), size[0], size[1]).size(),
                H264.decode(uploaded.lowResolutionSlice, size[0] / 2, size[1] / 2).size());

        // the description, a place near the phone (nearest first, then found by name), and private
        View edit = viewer.getSupportFragmentManager().findFragmentByTag("edit").getView();
        ((EditText) edit.findViewById(R.id.description)).setText("at the park");
        edit.findViewById(R.id.changeLocation).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.selectLocation).performClick();
        idleUntil(() -> viewer.getFragmentManager().findFragmentByTag("locations") != null);
        NearbyLocationsFragment nearby = (NearbyLocationsFragment) viewer.getFragmentManager().findFragmentByTag("locations");
        final ListView venues = (ListView) nearby.getView().findViewById(R.id.locationsList);
        idleUntil(() -> venues.getAdapter().getCount() == 2);
        assertEquals("Corner Park", ((CompactVenue) venues.getItemAtPosition(0)).getName());
        ((EditText) nearby.getView().findViewById(R.id.searchInput)).setText("cafe");
        idleUntil(() -> venues.getAdapter().getCount() == 1);
        assertEquals("Square Cafe", ((CompactVenue) venues.getItemAtPosition(0)).getName());
        venues.performItemClick(null, 0, 0);
        assertEquals("Square Cafe", ((TextView) edit.findViewById(R.id.location)).getText().toString());
        ((Switch) edit.findViewById(R.id.pubSwitch)).setChecked(false);
        edit.findViewById(R.id.saveBtn).performClick();
        idleUntil(() -> "at the park".equals(uploaded.description));
        assertTrue(uploaded.isPrivate);
        assertEquals("Square Cafe", uploaded.address);
        assertEquals(StandInDevice.LATITUDE + 0.004, uploaded.latitude, 1e-9);

        // the share screen follows: no service is switched on
        idleUntil(() -> viewer.getFragmentManager().findFragmentByTag("share") != null);
        viewer.getFragmentManager().findFragmentByTag("share").getView().findViewById(R.id.shareBtn).performClick();
        assertEquals(viewer.getString(R.string.m_SHARE_NO_SERVICE), ShadowToast.getTextOfLatestToast());

        // the owner's feed lists it, with its description
        final FeedFragment feed = (FeedFragment) Robolectric.buildActivity(TabActivity.class).setup().get()
                .getFragmentManager().findFragmentById(R.id.tabContent);
        idleUntil(() -> feed.listAdapter != null && feed.listAdapter.getCount() == 1);
        assertEquals(uploaded.id, feed.listAdapter.getItem(0).fyuseId);
        assertEquals("at the park", feed.listAdapter.getItem(0).status);
    }

    @Test
    public void anUploadTheServerRefusesIsReported() throws Exception {
        final FullScreenActivity viewer = processedFyuseInTheViewer("20261217_160000");
        server.data.sessions.clear();
        viewer.findViewById(R.id.fullscreen_share).performClick();
        idleUntil(() -> AppController.getUploadItems().isEmpty());
        assertEquals(viewer.getString(R.string.m_UPLOAD_FAILED), ShadowToast.getTextOfLatestToast());
        assertTrue(server.data.fyuses.isEmpty());

        // A session answered without success ends the same way.
        server.route("POST", "/api/1.4/uploads/session",
                request -> StubServer.Reply.json(new JSONObject().put("success", 0).put("msg", "")));
        ShadowToast.reset();
        FullScreenActivity again = Robolectric.buildActivity(FullScreenActivity.class, viewer.getIntent()).setup().get();
        again.findViewById(R.id.fullscreen_share).performClick();
        assertEquals(1, AppController.getUploadItems().size());
        idleUntil(() -> AppController.getUploadItems().isEmpty());
        assertEquals(viewer.getString(R.string.m_UPLOAD_FAILED), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUploadCutOffMidSliceResumesFromItsOffsetAndAFailedSaveOfItsDetailsIsTold() throws Exception {
        final FullScreenActivity viewer = processedFyuseInTheViewer("20261217_170000");
        server.data.cutUploadAt = 1000;
        viewer.findViewById(R.id.fullscreen_share).performClick();
        idleUntil(() -> AppController.getUploadItems().isEmpty());
        assertEquals(-1, server.data.cutUploadAt);
        File slice = new File(IOHelper.getFyuseDirectory(), "20261217_170000/fyuse_h264_slice0.mp4");
        assertArrayEquals(Files.readAllBytes(slice.toPath()), server.data.fyuses.get(0).slices.get(0));

        server.route("POST", "/api/1.1/data/edit", request -> StubServer.Reply.error(500, "down"));
        idleUntil(() -> viewer.getSupportFragmentManager().findFragmentByTag("edit") != null);
        viewer.getSupportFragmentManager().findFragmentByTag("edit").getView().findViewById(R.id.saveBtn).performClick();
        idleUntil(() -> viewer.getString(R.string.m_EDIT_FAILED).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A look chosen in the editor goes into the fyuse's magic and its thumbnail when the viewer is left. */
    @Test
    public void aLookChosenInTheEditorIsSavedWithTheFyuseOnLeaving() throws Exception {
        FullScreenActivity viewer = processedFyuseInTheViewer("20261217_180000");
        File dir = new File(IOHelper.getFyuseDirectory(), "20261217_180000");
        viewer.findViewById(R.id.filtersList).findViewWithTag(FilterType.GINGER).performClick();
        viewer.findViewById(R.id.check).performClick();
        viewer.findViewById(R.id.fullscreen_back).performClick();
        JSONObject magic = new JSONObject(new String(Files.readAllBytes(new File(dir, GlobalConstants.g_FYUSE_MAGIC).toPath())));
        assertEquals(FilterType.GINGER.getName(), magic.getString("selected_filter_id"));
        // the thumbnail shows the look; the plain one is kept beside it
        assertFalse(java.util.Arrays.equals(Files.readAllBytes(new File(dir, GlobalConstants.g_THUMBNAIL_UNFILTERED).toPath()),
                Files.readAllBytes(new File(dir, GlobalConstants.g_THUMBNAIL).toPath())));
    }

    /** A snapshot of the viewer with a look keeps that picture in the phone's gallery; each snapshot adds one. */
    @Test
    public void aSnapshotKeepsThePictureWithItsLookInThePhonesGallery() throws Exception {
        FullScreenActivity viewer = processedFyuseInTheViewer("20261217_190000");
        Bitmap plain = BitmapFactory.decodeFile(new File(IOHelper.getFyuseDirectory(), "20261217_190000/" + GlobalConstants.g_THUMBNAIL).getPath());
        int before = gallery(viewer).size();
        viewer.findViewById(R.id.filtersList).findViewWithTag(FilterType.GINGER).performClick();
        viewer.findViewById(R.id.snapshot).performClick();
        List<String> pictures = gallery(viewer);
        assertEquals(before + 1, pictures.size());
        Bitmap snapshot = BitmapFactory.decodeFile(pictures.get(before));
        assertEquals(plain.getWidth(), snapshot.getWidth());
        assertEquals(plain.getHeight(), snapshot.getHeight());
        long difference = 0;
        for (int x = 0; x < plain.getWidth(); x += 4) {
            for (int y = 0; y < plain.getHeight(); y += 4) {
                int a = plain.getPixel(x, y), b = snapshot.getPixel(x, y);
                difference += Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                        + Math.abs(Color.blue(a) - Color.blue(b));
            }
        }
        assertTrue("difference " + difference, difference > 10L * (plain.getWidth() / 4) * (plain.getHeight() / 4));

        viewer.findViewById(R.id.snapshot).performClick();
        assertEquals(before + 2, gallery(viewer).size());
    }

    /** The files of the pictures in the phone's gallery, in the order they came. */
    private static List<String> gallery(Context context) {
        List<String> files = new ArrayList<>();
        try (Cursor rows = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            while (rows.moveToNext()) {
                files.add(rows.getString(0));
            }
        }
        return files;
    }
}
