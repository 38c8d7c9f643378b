/*
 * Tests the map view SelneRex and its render thread. State set before a surface exists is applied
 * once one is created and kept across a new surface. Touch gestures move and zoom the map. Images,
 * image groups and vector objects are added, removed and replayed on a new surface. Location fixes
 * place the user images, and a frame capture is delivered. setUp initializes GLMapManager before
 * building the view, and tearDown destroys the surface so the render thread stops between tests.
 */
package com.selnerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class SelneRexTest {
    private Activity activity;
    private SelneRex view;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        GLMapManager.initialize(activity, "platguide", null);
        view = new SelneRex(activity, null);
    }

    @After
    public void tearDown() throws Exception {
        // A render thread that died would never answer the request to stop.
        Thread renderThread = (Thread) field("renderThread");
        // The surface is still destroyed when no thread exists yet; only a thread that has died is
        // left alone.
        if (renderThread == null || renderThread.isAlive())
            view.surfaceDestroyed(view.getHolder());
    }

    private void surface() {
        view.surfaceCreated(view.getHolder());
        // A 400 × 600 surface puts the viewport middle at display point (200, 300), which drag and
        // the conversion checks rely on.
        view.surfaceChanged(view.getHolder(), PixelFormat.RGB_565, 400, 600);
    }

    private PointD center() {
        return view.getMapCenter(new PointD());
    }

    private void touch(long down, int action, long time, float x, float y) {
        // Every event of a gesture shares the down time, and time is the offset from it, so the
        // spacing of events sets the gesture's speed.
        view.onTouchEvent(MotionEvent.obtain(down, down + time, action, x, y, 0));
    }

    /** Finger down at (200, 300), moved right by dx in steps ms apart, then up after upDelay ms. */
    private void drag(float dx, long step, long upDelay) {
        long t = SystemClock.uptimeMillis();
        touch(t, MotionEvent.ACTION_DOWN, 0, 200, 300);
        // The move comes in two steps, step ms apart, so the view sees a speed. A step of 500
        // makes a slow drag and a step of 10 makes a fling.
        touch(t, MotionEvent.ACTION_MOVE, step, 200 + dx / 2, 300);
        touch(t, MotionEvent.ACTION_MOVE, 2 * step, 200 + dx, 300);
        touch(t, MotionEvent.ACTION_UP, 2 * step + upDelay, 200 + dx, 300);
    }

    @Test
    public void stateSurvivesANewSurfaceAndGesturesMoveTheMap() throws Exception {
        final AtomicInteger moves = new AtomicInteger();
        view.setMapDidMoveCallback(moves::incrementAndGet);
        final AtomicInteger tileStates = new AtomicInteger();
        view.setCenterTileStateChangedCallback(tileStates::incrementAndGet);
        // Set before any surface exists. The values are held and applied once the render thread
        // runs, which the wait for zoom 5 shows.
        view.setMapCenter(new PointD(1000, 2000), false);
        view.setMapZoom(5, false);
        surface();
        Probe.until(() -> view.getMapZoom() == 5);
        assertEquals(1000, center().x, 1e-9);
        view.setMapZoom(7, false);
        Probe.until(() -> view.getMapZoom() == 7);
        view.surfaceDestroyed(view.getHolder());
        // Without a surface the zoom reads NaN, but the value set is kept and returns with the
        // next surface.
        assertTrue(Double.isNaN(view.getMapZoom()));
        surface();
        Probe.until(() -> view.getMapZoom() == 7);
        assertEquals(2000, center().y, 1e-9);

        // The viewport's middle is the center once the render thread has sized the new surface;
        // one display point is mpp internal units.
        Probe.until(() -> Math.abs(view.convertDisplayToInternal(new PointD(200, 300)).x - 1000) < 1e-6);
        PointD middle = view.convertDisplayToInternal(new PointD(200, 300));
        assertEquals(2000, middle.y, 1e-6);
        // mpp is the internal distance covered by one display pixel along x at the current zoom.
        final double mpp = view.convertDisplayDeltaToInternal(new PointD(1, 0)).x;
        // (1000 + 10 mpp, 2000 − 20 mpp) shows at (210, 320), so internal y grows upward while
        // display y grows downward.
        PointD shown = view.convertInternalToDisplay(new PointD(1000 + 10 * mpp, 2000 - 20 * mpp));
        assertEquals(210, shown.x, 1e-6);
        assertEquals(320, shown.y, 1e-6);

        // A slow drag to the right moves the center west by as much; a fast one flings further.
        drag(100, 500, 500);
        // The slow 100-pixel drag to the right moves the center exactly 100 × mpp toward smaller x
        // and leaves y unchanged.
        Probe.until(() -> Math.abs(center().x - (1000 - 100 * mpp)) < 1e-6);
        assertEquals(2000, center().y, 1e-6);
        drag(100, 10, 10);
        // The fast drag covers the same 100 pixels, but the center ends more than 200 × mpp from
        // the start: 100 from the first drag plus more than 100 from this one.
        Probe.until(() -> center().x < 1000 - 200 * mpp - 1e-6);

        // A double tap zooms in one level and keeps the tapped point where it was.
        final PointD tapped = view.convertDisplayToInternal(new PointD(100, 100));
        long t = SystemClock.uptimeMillis();
        // Two taps 150 ms apart at the same point, each held down for 50 ms.
        touch(t, MotionEvent.ACTION_DOWN, 0, 100, 100);
        touch(t, MotionEvent.ACTION_UP, 50, 100, 100);
        touch(t + 150, MotionEvent.ACTION_DOWN, 0, 100, 100);
        touch(t + 150, MotionEvent.ACTION_UP, 50, 100, 100);
        Probe.until(() -> view.getMapZoom() == 8);
        PointD after = view.convertDisplayToInternal(new PointD(100, 100));
        assertEquals(tapped.x, after.x, 1e-6);
        assertEquals(tapped.y, after.y, 1e-6);
        assertTrue(moves.get() >= 4);

        // The center tile is loaded once tiles may be downloaded.
        GLMapManager.SetAllowedTileDownload(true);
        Probe.until(() -> view.getCenterTileState() == SelneRex.GLMapTileState.Loaded);
        assertTrue(tileStates.get() > 0);
        GLMapManager.SetAllowedTileDownload(false);
    }

    @Test
    public void contentIsAddedRemovedAndReplayedOnANewSurface() throws Exception {
        // One bitmap serves as both images and as the group's only variant.
        final Bitmap dot = view.imageManager.open("location.png", 1, -1);
        final GLMapImage image = view.displayImage(dot);
        image.setPosition(new PointD(10, 10));
        image.setAngle(30);
        final GLMapImage removed = view.displayImage(dot);
        // The group has three images at (0, 0), (1, 1) and (2, 2), all using variant 0 with offset
        // (8, 8).
        final GLMapImageGroup group = view.createImageGroup(new GLMapImageGroupCallback() {
            public int getImagesCount() { return 3; }
            public PointD getImagePos(int index) { return new PointD(index, index); }
            public int getImageVariantIndex(int index) { return 0; }
            public int getImageVariantsCount() { return 1; }
            public Bitmap getImageVariantBitmap(int variant) { return dot; }
            public PointD getImageVariantOffset(int variant) { return new PointD(8, 8); }
        });
        final List<String> tiles = new ArrayList<String>();
        view.setRasterTileSource(new GLMapRasterTileSource(activity.getCacheDir().getPath()) {
            @Override
            public String urlForTilePos(int x, int y, int zoom) {
                tiles.add(x + "/" + y + "/" + zoom);
                return null;
            }
        });
        view.setAssetManager(activity.getAssets());
        view.loadStyle("style.mapcss");
        view.setScaleRulerStyle(SelneRex.GLUnits.SI, SelneRex.GLAlignment.Right, new PointD(10, 10), 100);
        view.setAttributionPosition(SelneRex.GLMapAttibutionPosition.TopLeft);
        surface();
        // Everything added before the first surface gets a non-zero data once that surface exists.
        Probe.until(() -> image.data != 0 && group.data != 0 && removed.data != 0);
        view.removeImage(removed);
        // Removing an image clears both its data and its imageData.
        Probe.until(() -> removed.data == 0 && removed.imageData == 0);

        // The default view shows the whole world at zoom 2: the center is tile 2/2.
        Probe.until(() -> tiles.contains("2/2/2"));

        final GLMapVectorObject line = view.createVectorObject();
        // A single line of two points.
        line.loadMultiline(new PointD[][]{{new PointD(0, 0), new PointD(100, 100)}});
        // Three features, a polygon with a hole, a point and a multiline string, come back as two
        // objects.
        final GLMapVectorObject[] shapes = view.createVectorObjectsFromGeoJSON("{\"type\":\"FeatureCollection\",\"features\":["
                + "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Polygon\",\"coordinates\":"
                + "[[[0,0],[1,0],[1,1],[0,0]],[[0.2,0.2],[0.5,0.2],[0.5,0.5],[0.2,0.2]]]}},"
                + "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[0,0]}},"
                + "{\"type\":\"Feature\",\"geometry\":{\"type\":\"MultiLineString\",\"coordinates\":[[[0,0],[1,1]],[[2,2],[3,3]]]}}]}");
        assertEquals(2, shapes.length);
        assertNotEquals(0, shapes[0].data);
        final GLMapVectorStyle red = view.createStyle("{line-color:red;}");
        view.addVectorObjectWithStyle(line, red);
        view.addVectorObjectsWithStyle(shapes, view.createCascadeStyle("area{fill-color:blue;}"));
        // These ids become non-zero once the render thread has added the objects with their
        // styles.
        Probe.until(() -> line.batchesID != 0 && line.labelsID != 0 && shapes[1].batchesID != 0);
        view.removeVectorObject(line);
        Probe.until(() -> line.batchesID == 0);

        // A new surface gets back what is on the map, and not what was removed; what is added
        // while there is no surface comes with its style.
        view.surfaceDestroyed(view.getHolder());
        // Destroying the surface clears the handles at once: image data and shape batches are 0
        // right after the call, without waiting.
        assertEquals(0, image.data);
        assertEquals(0, shapes[0].batchesID);
        final GLMapVectorObject late = view.createVectorObject();
        // Added while there is no surface. It keeps its style and reaches the map with the next
        // surface.
        view.addVectorObjectWithStyle(late, red);
        surface();
        Probe.until(() -> image.data != 0 && group.data != 0 && shapes[0].batchesID != 0 && shapes[1].batchesID != 0);
        assertEquals(0, line.batchesID);
        assertNotEquals(0, late.batchesID);
        assertSame(red, late.style);
        assertEquals(0, removed.data);
        // reloadTiles is called while a surface is present.
        view.reloadTiles();
    }

    @Test
    public void aLocationFixShowsTheUserImageAndFollowMovesTheCenter() throws Exception {
        // Location permission is granted and GPS is enabled before the view starts showing the
        // user location.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager locations = shadowOf(manager);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Bitmap dot = view.imageManager.open("location.png", 1, -1);
        // The same 16-pixel bitmap serves as both the location and the movement image. The offset
        // of 8 checked below is half its width.
        view.setUserLocationImages(dot, dot);
        surface();
        view.setShowsUserLocation(true);
        view.setEnableFollowLocation(true);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(36.19);
        fix.setLongitude(44.01);
        fix.setTime(System.currentTimeMillis());
        locations.simulateLocation(fix);
        final PointD at = SelneRex.convertGeoToInternal(new PointD(44.01, 36.19));
        // These private fields are read by reflection.
        final GLMapImage location = (GLMapImage) field("userLocationImage");
        final GLMapImage movement = (GLMapImage) field("userMovementImage");
        // A fix without a bearing shows the location image and keeps the movement image hidden.
        Probe.until(() -> !location.hidden);
        assertTrue(movement.hidden);
        assertEquals(at.x, location.position.x, 1e-6);
        assertEquals(8, location.offset.x, 0);
        // Follow mode moves the map center onto the fix.
        Probe.until(() -> Math.abs(center().x - at.x) < 1e-6 && Math.abs(center().y - at.y) < 1e-6);

        // Moving with a bearing shows the movement image, turned by it.
        // Updates come at most once a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        fix.setBearing(90);
        fix.setTime(System.currentTimeMillis());
        // The fix is given a fresh time and elapsed realtime before it is sent again.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locations.simulateLocation(fix);
        Probe.until(() -> location.hidden);
        assertFalse(movement.hidden);
        assertEquals(-45, movement.angle, 0);
        assertEquals(at.y, movement.position.y, 1e-6);

        // A replaced image leaves the map; a fix after a new surface is still shown.
        view.setUserLocationImages(dot, dot);
        final GLMapImage replacement = (GLMapImage) field("userMovementImage");
        Probe.until(() -> movement.data == 0 && replacement.data != 0);
        // After a new surface, a fix at latitude 35.56 moves the replacement image.
        view.surfaceDestroyed(view.getHolder());
        surface();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        fix.setLatitude(35.56);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locations.simulateLocation(fix);
        final PointD moved = SelneRex.convertGeoToInternal(new PointD(44.01, 35.56));
        Probe.until(() -> Math.abs(replacement.position.y - moved.y) < 1e-6);
    }

    @Test
    public void imagesAddedWhileANewSurfaceReplaysTheListAllReachTheMap() throws Exception {
        Bitmap dot = view.imageManager.open("location.png", 1, -1);
        final List<GLMapImage> added = new ArrayList<GLMapImage>();
        // 20000 images are added before any surface, so the new surface has a long list to hand
        // over.
        for (int i = 0; i < 20000; i++)
            added.add(view.displayImage(dot));
        surface();
        // More come while the render thread gives the list to the new handle.
        final GLMapImage last = added.get(19999);
        // Keeps adding, up to 2000 more, while the last of the first batch still has no handle, so
        // some arrive during the hand-over. Every image, early or late, must end up with a handle.
        for (int i = 0; i < 2000 && last.data == 0; i++)
            added.add(view.displayImage(dot));
        Probe.until(() -> added.stream().allMatch(image -> image.data != 0));
    }

    private Object field(String name) throws Exception {
        // Reads a private field of the view by reflection; the tests use it for renderThread and
        // the user location images.
        java.lang.reflect.Field f = SelneRex.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(view);
    }

    @Test
    public void captureDeliversABitmapOfTheViewport() throws Exception {
        final AtomicReference<Bitmap> captured = new AtomicReference<Bitmap>();
        // The capture is requested before the surface exists. The cast selects
        // ScreenCaptureCallback as the target type of the method reference.
        view.captureFrameWhenFinish((ScreenCaptureCallback) captured::set);
        surface();
        Probe.until(() -> captured.get() != null);
        assertEquals(400, captured.get().getWidth());
        assertEquals(600, captured.get().getHeight());
        // The bitmap has the surface's 400 × 600 size, and its middle pixel is compared with a
        // fixed colour.
        assertEquals(0xFFF2EFE9, captured.get().getPixel(200, 300));
    }
}
