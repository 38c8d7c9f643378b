/*
 * A map widget built on SurfaceView. It drives a native renderer from its own render thread, which
 * holds the native handle. Public setters store their values in fields and then queue a Runnable
 * through doAtRender. Each new render thread replays that stored state into a fresh handle, so
 * settings made while no surface exists still take effect once one does. The Android surface
 * callbacks start the thread, size it and stop it. Touch gestures become zoom, scroll and fling
 * calls, and location callbacks move the user-position images and can recenter the map.
 */
package com.selnerex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The view registers itself both as its own surface callback and as the LocationListener passed to
 * LocationManager, so the surface lifecycle and location updates arrive through the methods below.
 */
@SuppressLint("ClickableViewAccessibility")
public class SelneRex extends SurfaceView implements SurfaceHolder.Callback, LocationListener {
    
    /////////////
    // Surface //
    /////////////
    
    private static final String TAG = SelneRex.class.getSimpleName();
    
    /**
     * Null when no surface exists; set in surfaceCreated and cleared in stopRenderThread. Methods
     * that read renderThread.data without a null check may only be called while a surface exists.
     */
    private RenderThread renderThread;
    private AssetManager assetManager;
    /**
     * Kept so that every new render thread reloads the last style in run(), not just the thread
     * that was live when loadStyle was called.
     */
    private String stylePath;
    /**
     * Integer division gives 33 ms. This is the longest the render loop sleeps between frames,
     * which caps an idle loop at about 30 iterations a second.
     */
    private long updateTime = 1000/30;

    /**
     * Owns the native handle and a queue of work that runs between frames. Runnables queued from
     * other threads wait for the next loop pass, because enqueueing does not notify the waiting
     * loop.
     */
    private class RenderThread extends Thread {
        /**
         * Handle returned by init(); it is 0 until run() starts and is passed to every native call
         * made for this view.
         */
        private long data = 0;
        /**
         * Set true when run() starts and false as its very last step; setExitAndWait polls it to
         * know when the native handle has been destroyed.
         */
        public AtomicBoolean running = new AtomicBoolean(false);
        public AtomicBoolean exit = new AtomicBoolean(false);
        /**
         * Guarded by this RenderThread's monitor. runRunnable and doWhenSurfaceCreated both lock
         * the thread object before adding.
         */
        private List<Runnable> drawQueue = new ArrayList<Runnable>();

        RenderThread() {
            super();
        }

        /**
         * Builds the native handle, replays every stored setting, loops drawing until exit is set,
         * then saves the camera and destroys the handle.
         */
        public void run() {
            long prev = 0;
            setName("RenderThread " + getId());
            running.set(true);
            data = init();
            _setLanguages(data, GLMapManager.langs);
            if (assetManager != null && stylePath != null) {
                _loadStyle(data, assetManager, stylePath);
            }
            // With no center ever set, the map starts at a default PointD converted from
            // geographic to internal coordinates.
            if (mapCenter == null) {
                mapCenter = convertGeoToInternal(new PointD());
            }
            _setMapCenter(data, mapCenter, false);
            if (! Double.isNaN(mapZoom)) {
                _setMapZoom(data, mapZoom, false);
            }
            // The lists are CopyOnWriteArrayLists, so this loop walks a snapshot and the UI thread
            // can add or remove entries at the same time without an exception.
            for (GLMapVectorObject obj: vectorObjects) {
                _addVectorObjectWithStyle(data, obj, obj.style);
            }
            // Text is committed once after all vector objects, the same order the add and remove
            // methods use after each batch.
            _commitText(data);
            for (GLMapImage obj: images) {
                _addImage(data, obj);
            }
            for (GLMapImageGroup obj: imageGroups) {
                _addImageGroup(data, obj);
            }
            _setScaleHintVisible(data, scaleHintVisible);
            // Replayed only once a style has been set; alignment is read alongside units, so both
            // are expected to be set together by setScaleRulerStyle.
            if (scaleHintUnits != null) {
                _setScaleHintStyle(data, scaleHintAlignment.ordinal(), scaleHintUnits.ordinal(), scaleHintPosition, scaleHintWidth);
            }
            if (attributionPosition != null) {
                _setAttributionPosition(data, attributionPosition.ordinal());
            }
            if (rasterTileSource != null) {
                SelneRex.this.setRasterTileSource(data, rasterTileSource.data);
            }
            while (!exit.get()) {
                // Queued work runs while holding the monitor, so other threads trying to enqueue
                // block until the drain finishes.
                synchronized (this) {
                    for (Runnable r : drawQueue) {
                        r.run();
                    }
                    drawQueue.clear();
                }
                // Runs after the queued Java work and before drawing, on every pass of the loop.
                invokeMainQueue(data);
                long now = System.nanoTime();
                // Elapsed seconds since the last frame. On the first frame prev is 0, so the value
                // is the whole System.nanoTime() reading in seconds.
                draw(data, (now-prev)/1000000000.0);
                prev = now;

                synchronized (this) {
                    int newState = tileStateAtPosition(data, null);
                    // Works because the enum order matches the native codes. For example, native 2
                    // against the current Unknown (ordinal 1) differs, so the state becomes Loaded
                    // and the callback fires.
                    if (centerTileState.ordinal() != newState) {
                        if (newState == 0) {
                            centerTileState = GLMapTileState.NoData;
                        }
                        else if (newState == 2) {
                            centerTileState = GLMapTileState.Loaded;
                        }
                        else {
                            centerTileState = GLMapTileState.Unknown;
                        }
                        if (centerTileStateChangedCallback != null) {
                            // The callback runs on the render thread while it holds this thread's
                            // monitor.
                            centerTileStateChangedCallback.run();
                        }
                    }
                    try {
                        // wait releases the monitor, so enqueuers and setExitAndWait can take it
                        // during the pause, and notifyAll from setExitAndWait ends the pause
                        // early.
                        wait(updateTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // One final drain after exit so work queued during shutdown still runs against the
            // live handle before it is destroyed.
            synchronized (this) {
                for (Runnable r : drawQueue) {
                    r.run();
                }
                drawQueue.clear();
                invokeMainQueue(data);
            }
            // The outer renderThread field still points here, because stopRenderThread clears it
            // only after running turns false. getMapCenter therefore reads this handle, and the
            // saved center and zoom seed the next thread's replay.
            mapCenter = new PointD();
            getMapCenter(mapCenter);
            mapZoom = getMapZoom();
            SelneRex.this.destroy(data);

            running.set(false);
        }
        
        /**
         * Turns a display-space drag into an internal delta (the passed PointD is overwritten),
         * adds it to the current center and sets the result as the new center.
         */
        void scrollMap(PointD delta, boolean animated) {
            _convertDisplayDeltaToInternal(data, delta);
            PointD tmpPoint = new PointD();
            _getMapCenter(data, tmpPoint);
            tmpPoint.x += delta.x;
            tmpPoint.y += delta.y;
            _setMapCenter(data, tmpPoint, animated);
        }
        
        /**
         * Converts the display-space velocity in place, then lets native code run the deceleration
         * animation.
         */
        void decelerate(PointD delta) {
            _convertDisplayDeltaToInternal(data, delta);
            _startDecelerate(data, delta);
        }

        /**
         * Blocks the caller until run() finishes. It polls every updateTime because run() does not
         * notify when it clears running, and wait frees the monitor so the render thread can
         * finish its own synchronized steps.
         */
        public void setExitAndWait() {
            synchronized (this) {
                exit.set(true);
                notifyAll();
                while (running.get()) {
                    try {
                        wait(updateTime);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }

        public void runRunnable(Runnable r) {
            // On the render thread the Runnable runs at once, so work issued from queued runnables
            // or callbacks never adds to drawQueue while it is being iterated.
            if (Thread.currentThread() == renderThread) {
                r.run();
            } else {
                synchronized (this) {
                    drawQueue.add(r);
                }
            }
        }
    }

    /**
     * Declaration order must stay NoData, Unknown, Loaded, because the render loop compares
     * ordinal() with the native state code.
     */
    public enum GLMapTileState {
        NoData,
        Unknown,
        Loaded
    }
    
    // 0 no data
    // 1 unknown
    // 2 loaded
    private GLMapTileState centerTileState = GLMapTileState.Unknown;
    /**
     * Invoked from the render thread whenever the center tile state changes.
     */
    private Runnable centerTileStateChangedCallback;
    
    public void setCenterTileStateChangedCallback(Runnable callback) {
        this.centerTileStateChangedCallback = callback;
    }

    public GLMapTileState getCenterTileState() {
        return centerTileState;
    }
    
    /**
     * Converts in place and returns the same object; the call reads renderThread.data directly.
     */
    public PointD convertDisplayDeltaToInternal(PointD val) {
        _convertDisplayDeltaToInternal(renderThread.data, val);
        return val;
    }

    public PointD convertDisplayToInternal(PointD val) {
        _convertDisplayToInternal(renderThread.data, val);
        return val;
    }

    public PointD convertInternalToDisplay(PointD val) {
        _convertInternalToDisplay(renderThread.data, val);
        return val;
    }

    /**
     * Static and handle-free, so run() can use it before any view state exists.
     */
    public static native PointD convertGeoToInternal(PointD val);
    public static native PointD convertInternalToGeo(PointD val);

    /////////////////
    // User canvas //
    /////////////////

    private GLMapImage userMovementImage = null,
        userLocationImage = null;
    /**
     * Work submitted through doWhenSurfaceCreated while no render thread exists; surfaceChanged
     * drains it on the render thread after the first resize.
     */
    private List<Runnable> startQueue = new ArrayList<Runnable>();
    private GLMapRasterTileSource rasterTileSource = null;
    /**
     * NaN means no zoom has been set, and run() then skips restoring it.
     */
    private double mapZoom = Double.NaN;
    private PointD mapCenter;
    /**
     * The setters keep these lists so each new render thread can re-add every object, image and
     * group to its fresh native handle.
     */
    private List<GLMapVectorObject> vectorObjects = new CopyOnWriteArrayList<GLMapVectorObject>();
    private List<GLMapImage> images = new CopyOnWriteArrayList<GLMapImage>();
    private List<GLMapImageGroup> imageGroups = new CopyOnWriteArrayList<GLMapImageGroup>();
    private boolean scaleHintVisible = true;
    private GLUnits scaleHintUnits;
    private GLAlignment scaleHintAlignment;
    private PointD scaleHintPosition;
    private double scaleHintWidth;
    private GLMapAttibutionPosition attributionPosition;
    /**
     * Null means no updates are requested, "none" means updates are requested but no provider was
     * enabled, and otherwise it holds the provider that is updating at 1000 ms.
     */
    private String currentLocationProvider = null;
    private boolean isLocationShowEnabled = false;
    private boolean isFollowLocationEnabled = false;
    private Location userLocation;
    public ImageManager imageManager;
    /**
     * Density rounded to halves; touch coordinates are divided by it before being handed to native
     * zoom calls.
     */
    private float screenScale;

    /**
     * The context must be an Activity, because it is cast to read display metrics. In the layout
     * editor only the base view is built.
     */
    public SelneRex(Context context, AttributeSet attrs) throws IOException {
        super(context, attrs);
        if (!isInEditMode()) {
            initView();
            DisplayMetrics metrics = new DisplayMetrics();
            Activity activity = (Activity)context;
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Round the scaled density to the nearest half
            screenScale = (float)Math.round(metrics.scaledDensity * 2f) / 2f;
            Log.w("SelneRex", String.format("Density %f (dpi=%d, scale=%f)", metrics.density, metrics.densityDpi, metrics.scaledDensity));
            // For example, a scaledDensity of 2.625 gives round(5.25) = 5, and 5 / 2 = 2.5, which
            // is the scale the image manager and gesture handling use.
            imageManager = new ImageManager(context.getAssets(), screenScale);
            gestureDetector = new GestureDetector(context, new SimpleGestureListener());
            scaleDetector = new ScaleGestureDetector(context, new ZoomGestureListener());
        }
    }

    private void initView() {
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        holder.setFormat(PixelFormat.RGB_565);
    }

    /**
     * Resizes the native surface on the render thread, then runs work that was deferred until a
     * surface existed, so that work sees the final size.
     */
    @Override
    public void surfaceChanged(final SurfaceHolder holder, int format, final int width, final int height) {
        doAtRender(new Runnable() {
            @Override
            public void run() {
                resize(renderThread.data, holder.getSurface(), width, height, screenScale);
                for (Runnable r : startQueue) {
                    r.run();
                }
                startQueue.clear();
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Each surface gets a new thread and native handle; the stored fields are what carry the
        // map state across.
        renderThread = new RenderThread();
        renderThread.start();
        // Location updates are removed in stopRenderThread, so they are re-requested here if
        // showing the location was enabled.
        setShowsUserLocation(isLocationShowEnabled);
    }

    /**
     * Stops location updates first, then blocks until the render thread has destroyed its handle,
     * and only then drops the reference.
     */
    private void stopRenderThread() {
        if (renderThread != null) {
            stopLocationUpdates();
            renderThread.setExitAndWait();
            renderThread = null;
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopRenderThread();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Both detectors see every event, and returning true keeps this view receiving the rest of
        // the gesture whatever the detectors return.
        gestureDetector.onTouchEvent(event);
        return true;
    }

    //////////////////
    // Events queue //
    //////////////////

    public void setAssetManager(AssetManager assetManager) {
        this.assetManager = assetManager;
    }

    /**
     * Work is dropped when no render thread exists; setters rely on their stored fields being
     * replayed in run() instead.
     */
    private void doAtRender(Runnable r) {
        if (renderThread != null) {
            renderThread.runRunnable(r);
        }
    }

    /**
     * Unlike doAtRender, nothing is dropped. With a thread the work waits in drawQueue for the
     * next pass (even when called on the render thread), and without one it waits in startQueue
     * for surfaceChanged.
     */
    public void doWhenSurfaceCreated(Runnable r) {
        if (renderThread != null) {
            synchronized (renderThread) {
                renderThread.drawQueue.add(r);
            }
        } else {
            startQueue.add(r);
        }
    }

    ////////////
    // Styles //
    ////////////

    public void loadStyle(String path) {
        // The runnable reads the field when it runs, so if two calls are queued before a drain,
        // both load the latest path.
        stylePath = path;
        doAtRender(new Runnable() {
            @Override
            public void run() {
                _loadStyle(renderThread.data, assetManager, stylePath);
            }
        });
    }

    ///////////////////
    // User location //
    ///////////////////

    public void setUserLocationImages(Bitmap locationImage, Bitmap movementImage) {
        // Each replacement image is created hidden with its offset at its center (a 32x48 bitmap
        // gets (16, 24)). It takes over the old image's position and visibility before the old one
        // is removed.
        if (locationImage != null) {
            GLMapImage newImage = displayImage(locationImage);
            newImage.setHidden(true);
            newImage.setOffset(new PointD(locationImage.getWidth() / 2, locationImage.getHeight() / 2));
            if (userLocationImage != null) {
                PointD geoPos = userLocationImage.position;
                newImage.setPosition(geoPos);
                newImage.setHidden(userLocationImage.hidden);
                removeImage(userLocationImage);
            }
            userLocationImage = newImage;
        }
        if (movementImage != null) {
            GLMapImage newImage = displayImage(movementImage);
            newImage.setHidden(true);
            newImage.setOffset(new PointD(movementImage.getWidth() / 2, movementImage.getHeight() / 2));
            // Only the movement image turns with the map; its heading is set from the bearing in
            // onLocationChanged.
            newImage.setRotatesWithMap(true);
            if (userMovementImage != null) {
                PointD geoPos = userMovementImage.position;
                newImage.setPosition(geoPos);
                newImage.setHidden(userMovementImage.hidden);
                removeImage(userMovementImage);
            }
            userMovementImage = newImage;
        }
    }

    /**
     * Enabling picks a provider and requests updates. Disabling removes updates, forgets the
     * location and hides both markers.
     */
    public void setShowsUserLocation(boolean val) {
        isLocationShowEnabled = val;
        if (isLocationShowEnabled) {
            updateLocationProvider();
        } else {
            stopLocationUpdates();
            userLocation = null;
            if (userLocationImage != null) {
                userLocationImage.setHidden(true);
            }
            if (userMovementImage != null) {
                userMovementImage.setHidden(true);
            }
        }
    }

    public Location getUserLocation() {
        return userLocation;
    }

    /**
     * Re-selects a provider only when none is chosen, when "none" was chosen and a provider has
     * since been enabled, or when the chosen provider has been disabled; otherwise it returns
     * without changes.
     */
    private void updateLocationProvider() {
        LocationManager ll = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean isGpsEnabled = false, isNetworkEnabled = false;
        try {
            isGpsEnabled = ll.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) { }
        try {
            isNetworkEnabled = ll.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) { }
        if (currentLocationProvider == null || (currentLocationProvider.equals("none") && (isGpsEnabled || isNetworkEnabled)) || (currentLocationProvider.equals(LocationManager.GPS_PROVIDER) && !isGpsEnabled) || (currentLocationProvider.equals(LocationManager.NETWORK_PROVIDER) && !isNetworkEnabled)) {
            currentLocationProvider = null;
            // Seeds the markers with the best cached fix before any new update arrives.
            userLocation = getBestLocation();
            if (userLocation != null) {
                onLocationChanged(userLocation);
            }
            try {
                // GPS is preferred at 1000 ms. If GPS is off it is still registered at 300000 ms
                // but is not recorded as the current provider, so network is tried next.
                if (isGpsEnabled) {
                    ll.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
                    currentLocationProvider = LocationManager.GPS_PROVIDER;
                } else {
                    ll.requestLocationUpdates(LocationManager.GPS_PROVIDER, 300000, 0, this);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
            if (currentLocationProvider == null) {
                try {
                    if (isNetworkEnabled) {
                        ll.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, this);
                        currentLocationProvider = LocationManager.NETWORK_PROVIDER;
                    } else {
                        ll.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 300000, 0, this);
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getLocalizedMessage());
                }
            }
            // Recording "none" lets a later provider-enabled callback trigger another selection.
            if (currentLocationProvider == null) {
                currentLocationProvider = "none";
            }
        }
    }

    private void stopLocationUpdates() {
        LocationManager ll = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        try {
            ll.removeUpdates(this);
            // Resetting to null forces the next updateLocationProvider call to select again.
            currentLocationProvider = null;
        } catch (Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage());
        }
    }

    /**
     * Picks among cached fixes from all providers. The first fix found is always taken; after that
     * a fix replaces the choice only if it is as recent or newer and more accurate. Example: A
     * (t=100, 50 m) is taken, B (t=90, 10 m) is rejected as older, and C (t=120, 20 m) is taken.
     */
    private Location getBestLocation() {
        Location result = null;
        LocationManager ll = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        List<String> matchingProviders = ll.getAllProviders();
        float accuracy = Float.MAX_VALUE;
        long time = Long.MAX_VALUE;
        for (String provider: matchingProviders) {
            Location location = null;
            try {
                location = ll.getLastKnownLocation(provider);
            } catch (Exception ex) {
                Log.e(TAG, ex.getLocalizedMessage());
            }
            if (location != null) {
                float newAccuracy = location.getAccuracy();
                long t = location.getTime();
                if (t >= time && newAccuracy < accuracy) {
                    accuracy = newAccuracy;
                    result = location;
                    time = t;
                } else if (t < time && accuracy == Float.MAX_VALUE) {
                    result = location;
                    time = t;
                    accuracy = newAccuracy;
                }
            }
        }
        return result;
    }
    
    public void setEnableFollowLocation(boolean val) {
        isFollowLocationEnabled = val;
        // Turning following on recenters at once on the best cached fix rather than waiting for
        // the next update.
        if (isFollowLocationEnabled) {
            Location loc = getBestLocation();
            if (loc != null) {
                onLocationChanged(loc);
            }
        }
    }

    public boolean isFollowLocationEnabled() {
        return isFollowLocationEnabled;
    }

    @Override
    public void onLocationChanged(Location location) {
        userLocation = location;
        // Longitude goes into x and latitude into y before conversion to internal coordinates.
        PointD geoPos = convertGeoToInternal(new PointD(userLocation.getLongitude(), userLocation.getLatitude()));
        if (isFollowLocationEnabled) {
            setMapCenter(geoPos, true);
        }
        float bearing = 0;
        if (location.hasBearing()) {
            bearing = location.getBearing();
        }

        // A bearing of 0 (missing, or exactly north) prefers the static location image. Any other
        // bearing prefers the movement image, turned to 45 - bearing, so a bearing of 90 gives
        // -45. Each branch falls back to the other image when its preferred image is absent.
        if (bearing == 0) {
            if (userLocationImage != null) {
                userLocationImage.setHidden(false);
                userLocationImage.setPosition(geoPos);
                if (userMovementImage != null) {
                    userMovementImage.setHidden(true);
                }
            } else if (userMovementImage != null) {
                userMovementImage.setHidden(false);
                userMovementImage.setPosition(geoPos);
                userMovementImage.setAngle(45 - bearing);
            }
        } else if (userMovementImage != null) {
            userMovementImage.setHidden(false);
            userMovementImage.setPosition(geoPos);
            userMovementImage.setAngle(45 - bearing);
            if (userLocationImage != null) {
                userLocationImage.setHidden(true);
            }
        } else if (userLocationImage != null) {
            userLocationImage.setHidden(false);
            userLocationImage.setPosition(geoPos);
        }
    }

    @Override
    public void onStatusChanged(String provider, int st, Bundle extras) {
        // Re-selection is deferred 100 ms through the view's message queue, so it runs on the UI
        // thread.
        postDelayed(new Runnable() {
            public void run() {
                updateLocationProvider();
            }
        }, 100);
    }

    @Override
    public void onProviderEnabled(String provider) {
        postDelayed(new Runnable() {
            public void run() {
                updateLocationProvider();
            }
        }, 100);
    }

    @Override
    public void onProviderDisabled(String provider) {
        postDelayed(new Runnable() {
            public void run() {
                updateLocationProvider();
            }
        }, 100);
    }

    ///////////////////
    // Raster source //
    ///////////////////

    public void setRasterTileSource(GLMapRasterTileSource tileSource) {
        rasterTileSource = tileSource;
        doAtRender(new Runnable() {
            @Override
            public void run() {
                // A null source is passed to native code as handle 0; run() replays the source
                // only when it is non-null.
                SelneRex.this.setRasterTileSource(renderThread.data, rasterTileSource != null ? rasterTileSource.data : 0);
            }
        });
    }

    public GLMapRasterTileSource getRasterTileSource() {
        return rasterTileSource;
    }

    //////////////////////////////
    // Capture screen to bitmap //
    //////////////////////////////

    public void captureFrameWhenFinish(final ScreenCaptureRawCallback callback) {
        // Uses doWhenSurfaceCreated, so a capture requested before the surface exists is kept and
        // run later.
        doWhenSurfaceCreated(new Runnable() {
            @Override
            public void run() {
                _captureFrameWhenFinish(renderThread.data, callback);
            }
        });
    }

    public void captureFrameWhenFinish(final ScreenCaptureCallback callback) {
        // Adapts the raw callback by turning the int pixel array into an ARGB_8888 bitmap of the
        // reported size before calling the bitmap callback.
        class Callback implements ScreenCaptureRawCallback {
            @Override
            public void screenCaptured(int[] pixels, int width, int height) {
                Bitmap bmp = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
                callback.screenCaptured(bmp);
            }
        }
        captureFrameWhenFinish(new Callback());
    }

    /////////////////////////////////////////
    // Gestures handler for zoom and scroll//
    /////////////////////////////////////////

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    
    private class ZoomGestureListener implements ScaleGestureDetector.OnScaleGestureListener {

        ZoomGestureListener() { }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The focus point is divided by screenScale, so a 300 px focus at scale 2 is passed as
            // 150.
            scaleMap(detector.getScaleFactor(), new PointD(detector.getFocusX() / screenScale, detector.getFocusY() / screenScale), false);
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) { }

    }

    private class SimpleGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Longest time in ms between the second tap's down and up that still counts as a
         * double-tap zoom.
         */
        final static int MAX_DURATION = 100;
        float downX, downY;
        long actionDownTime;

        SimpleGestureListener() { }

        @Override
        public boolean onDown(MotionEvent event) {
            return false;
        }

        /**
         * Receives the second tap's down, move and up events. Down records position and time. A
         * move of more than 5 px sets the time to -1, so the elapsed time becomes huge and the tap
         * no longer qualifies. An up within 100 ms zooms in one level at the tap point.
         */
        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (System.currentTimeMillis() - actionDownTime <= MAX_DURATION) {
                    changeMapZoom(1, new PointD(event.getX() / screenScale, event.getY() / screenScale), true);
                    return true;
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (Math.abs(downX - event.getX()) > 5.0f || Math.abs(downY - event.getY()) > 5.0f) {
                    actionDownTime = -1;
                }
            }
            else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                downY = event.getY();
                actionDownTime = System.currentTimeMillis();
            }
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceX and distanceY are the previous position minus the current one, in pixels;
            // scrollMap converts them and adds them to the center.
            moveMap(new PointD(distanceX, distanceY), false);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Velocity in px/s is scaled down by 100 and negated, so a fling of 2000 px/s starts a
            // deceleration of -20.
            startDecelerate(new PointD(-velocityX / 100.0, -velocityY / 100.0));
            return true;
        }
    }

    /**
     * The ordinal is passed to native code, so declaration order defines the position codes; this
     * also holds for GLAlignment and GLUnits.
     */
    public enum GLMapAttibutionPosition {
        TopLeft,
        TopCenter,
        TopRight,
        BottomLeft,
        BottomCenter,
        BottomRight,
        Hidden
    }

    public enum GLAlignment {
        Left,
        Center,
        Right
    }

    public enum GLUnits {
        SI,
        Miles,
        NM
    }

    /////////////////////
    // Public JNI call //
    /////////////////////

    public PointD getMapCenter(PointD point) {
        if (renderThread != null) {
            _getMapCenter(renderThread.data, point);
        }
        return point;
    }

    public void setMapCenter(final PointD center, final boolean animated) {
        // Stored for replay. The runnable reads the field when it runs, so queued calls all apply
        // the newest center, each with its own animated flag.
        mapCenter = center;
        doAtRender(new Runnable() {
            @Override
            public void run() {
                _setMapCenter(renderThread.data, mapCenter, animated);
            }
        });
    }

    public double getMapZoom() {
        // NaN without a render thread, the same marker that mapZoom uses for "not set".
        return renderThread != null ? _getMapZoom(renderThread.data) : Double.NaN;
    }

    public void setMapZoom(final double newZoom, final boolean animated) {
        mapZoom = newZoom;
        doAtRender(new Runnable() {
            @Override
            public void run() {
                _setMapZoom(renderThread.data, mapZoom, animated);
            }
        });
    }

    public void setScaleRulerVisible(final boolean visible) {
        scaleHintVisible = visible;
        doAtRender(new Runnable() {
            @Override
            public void run() {
                _setScaleHintVisible(renderThread.data, scaleHintVisible);
            }
        });
    }

    /**
     * units and alignment must be non-null, because both ordinal() here and the replay in run()
     * dereference them.
     */
    public void setScaleRulerStyle(GLUnits units, final GLAlignment alignment, final PointD position, final double width) {
        scaleHintUnits = units;
        scaleHintAlignment = alignment;
        scaleHintPosition = position;
        scaleHintWidth = width;
        doAtRender(new Runnable() {
            @Override
            public void run() {
                _setScaleHintStyle(renderThread.data, scaleHintAlignment.ordinal(), scaleHintUnits.ordinal(), scaleHintPosition, scaleHintWidth);
            }
        });
    }

    public void setAttributionPosition(GLMapAttibutionPosition position) {
        attributionPosition = position;
        doAtRender(new Runnable() {
            @Override
            public void run() {
                _setAttributionPosition(renderThread.data, attributionPosition.ordinal());
            }
        });
    }

    /**
     * Relative camera changes are not stored, so without a render thread they are dropped and are
     * not replayed.
     */
    public void changeMapZoom(final double diff, final PointD center, final boolean animated) {
        doAtRender(new Runnable() {
            @Override
            public void run() {
                _changeMapZoom(renderThread.data, diff, center, animated);
            }
        });
    }

    public void scaleMap(final double scale, final PointD center, final boolean animated) {
        doAtRender(new Runnable() {
            @Override
            public void run() {
                _scaleMap(renderThread.data, scale, center, animated);
            }
        });
    }

    public void moveMap(final PointD delta, final boolean animated) {
        doAtRender(new Runnable() {
            @Override
            public void run() {
                renderThread.scrollMap(delta, animated);
            }
        });
    }

    public void startDecelerate(final PointD velocity) {
        doAtRender(new Runnable() {
            @Override
            public void run() {
                renderThread.decelerate(velocity);
            }
        });
    }

    public GLMapImageGroup createImageGroup(GLMapImageGroupCallback callback) {
        // The group is recorded for replay and returned at once; the native add happens later on
        // the render thread.
        final GLMapImageGroup rv = new GLMapImageGroup(this, callback);
        imageGroups.add(rv);
        doAtRender(new Runnable() {
            @Override
            public void run() {
                _addImageGroup(renderThread.data, rv);
            }
        });
        return rv;
    }

    public void updateImageGroup(final GLMapImageGroup imageGroup) {
        doAtRender(new Runnable() {
            @Override
            public void run() {
                _updateImageGroup(renderThread.data, imageGroup);
            }
        });
    }

    public void removeImageGroup(final GLMapImageGroup imageGroup) {
        // Removing it from the replay list keeps later render threads from re-adding it.
        imageGroups.remove(imageGroup);
        doAtRender(new Runnable() {
            @Override
            public void run() {
                _removeImageGroup(renderThread.data, imageGroup);
            }
        });
    }

    public GLMapImage displayImage(Bitmap bitmap) {
        // Recorded for replay and returned before the native add runs, so callers such as
        // setUserLocationImages can set its properties immediately.
        final GLMapImage rv = new GLMapImage(this, bitmap);
        images.add(rv);
        doAtRender(new Runnable() {
            @Override
            public void run() {
                _addImage(renderThread.data, rv);
            }
        });
        return rv;
    }

    public void removeImage(final GLMapImage image) {
        images.remove(image);
        doAtRender(new Runnable() {
            @Override
            public void run() {
                _removeImage(renderThread.data, image);
            }
        });
    }

    void updateImage(final GLMapImage val) {
        doAtRender(new Runnable() {
            @Override
            public void run() {
                _updateImage(renderThread.data, val);
            }
        });
    }

    public GLMapVectorStyle createStyle(String val) {
        // A synchronous native call on the caller's thread using renderThread.data, so a render
        // thread must exist.
        return _createStyle(renderThread.data, val, false);
    }
    public GLMapVectorStyle createCascadeStyle(String val) {
        return _createStyle(renderThread.data, val, true);
    }
    public GLMapVectorObject createVectorObject() {
        return new GLMapVectorObject();
    }

    public void addVectorObjectsWithStyle(final GLMapVectorObject[] objects, final GLMapVectorStyle style) {
        for (int i = 0; i < objects.length; i++) {
            // The style is stored on the object before any render thread sees it, so run() can
            // add it with the same style on a new handle.
            objects[i].style = style;
            vectorObjects.add(objects[i]);
        }
        // One queued runnable adds the whole batch and then commits text once.
        doAtRender(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < objects.length; i++) {
                    _addVectorObjectWithStyle(renderThread.data, objects[i], style);
                }
                _commitText(renderThread.data);
            }
        });
    }

    public void addVectorObjectWithStyle(final GLMapVectorObject object, final GLMapVectorStyle style) {
        object.style = style;
        vectorObjects.add(object);
        doAtRender(new Runnable() {
            @Override
            public void run() {
                _addVectorObjectWithStyle(renderThread.data, object, style);
                _commitText(renderThread.data);
            }
        });
    }

    /**
     * Objects leave the replay list at once, and the native removal follows on the render thread
     * with a single text commit.
     */
    public void removeVectorObjects(final GLMapVectorObject[] objects) {
        for (int i = 0; i < objects.length; i++) {
            vectorObjects.remove(objects[i]);
        }
        doAtRender(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < objects.length; i++) {
                    _removeVectorObject(renderThread.data, objects[i]);
                }
                _commitText(renderThread.data);
            }
        });
    }

    public void removeVectorObject(final GLMapVectorObject obj) {
        vectorObjects.remove(obj);
        doAtRender(new Runnable() {
            @Override
            public void run() {
                _removeVectorObject(renderThread.data, obj);
                _commitText(renderThread.data);
            }
        });
    }

    /**
     * Dropped if no render thread exists, like other non-stored commands.
     */
    public void reloadTiles() {
        doAtRender(new Runnable() {
            @Override
            public void run() {
                _reloadTiles(renderThread.data);
            }
        });
    }

    private native void _reloadTiles(long data);

    ////////////////////////////
    // Map event call-backs   //
    ////////////////////////////

    private Runnable mapDidMoveCallback;

    public void setMapDidMoveCallback(Runnable callback) {
        mapDidMoveCallback = callback;
    }

    /**
     * Runs the registered callback synchronously on whichever thread calls this.
     */
    public void mapDidMove() {
        if (mapDidMoveCallback != null) {
            mapDidMoveCallback.run();
        }
    }

    ////////////////////////////////////////////
    // Protected JNI - release mirror objects //
    ////////////////////////////////////////////

    void releaseVectorStyle(GLMapVectorStyle val) {
        // A zero handle means there is nothing native to free. isCascade selects which native
        // release function frees the handle.
        if (val.data != 0) {
            if (val.isCascade) {
                ReleaseCascadeVectorStyle(val.data);
            } else {
                ReleaseVectorStyle(val.data);
            }
        }
    }

    ////////////////////
    // Private JNI    //
    ////////////////////
    
    private native void resize(long data, Object surface, int width, int height, double scale);
    private native boolean draw(long data, double timeSec);
    private native void invokeMainQueue(long data);
    /**
     * Returns the handle that run() stores in RenderThread.data.
     */
    private native long init();
    private native long destroy(long data);
    private native int tileStateAtPosition(long data, PointD position);
    private native void _setLanguages(long data, String[] langs);
    private native void _loadStyle(long data, AssetManager assetManager, String path);
    private native void _getMapCenter(long data, PointD val);
    private native void _setMapCenter(long data, PointD geoPos, boolean animated);
    private native double _getMapZoom(long data);
    private native void _setMapZoom(long data, double val, boolean animated);
    private native void _setScaleHintVisible(long data, boolean visibility);
    private native void _setScaleHintStyle(long data, int alignment, int units, PointD offset, double width);
    private native void _setAttributionPosition(long data, int position);
    private native void _changeMapZoom(long data, double diff, PointD screenPos, boolean animated);
    private native void _scaleMap(long data, double scale, PointD screenPos, boolean animated);
    private native void _convertDisplayDeltaToInternal(long data, PointD val);
    private native void _convertDisplayToInternal(long data, PointD val);
    private native void _convertInternalToDisplay(long data, PointD val);
    private native void _startDecelerate(long data, PointD delta);
    private native void _captureFrameWhenFinish(long data, ScreenCaptureRawCallback callback);
    private native void _addImageGroup(long data, GLMapImageGroup imageGroup);
    private native void _updateImageGroup(long data, GLMapImageGroup imageGroup);
    private native void _removeImageGroup(long data, GLMapImageGroup imageGroup);
    private native void _addImage(long data, GLMapImage image);
    private native void _removeImage(long data, GLMapImage val);
    private native void _updateImage(long data, GLMapImage val);
    private native GLMapVectorStyle _createStyle(long data, String val, boolean cascade);
    private native void _addVectorObjectWithStyle(long data, GLMapVectorObject vectorObject, GLMapVectorStyle style);
    private native void _removeVectorObject(long data, GLMapVectorObject vectorObject);
    private native void _commitText(long data);
    private native void setRasterTileSource(long data, long tileSource);
    native void releaseImage(long data, long imageData);
    native void releaseImageGroup(long data);
    static native void ReleaseCascadeVectorStyle(long data);
    static native void ReleaseVectorStyle(long data);

    static native void ReleaseVectorObjectData(long data);

    /**
     * Public native factory that builds vector objects from a GeoJSON string, with no render
     * handle argument.
     */
    public native GLMapVectorObject[] createVectorObjectsFromGeoJSON(String val);
    public static native void crashNDK();
    public static native void crashNDK2();
}
