/*
 * Ties a callback to a SelneRex map and holds the engine's handle for the group. The group keeps
 * no images itself; finalize returns the handle through the map view once the object is collected.
 */
package com.selnerex;

/**
 * A set of images that the engine reads through its callback, made by SelneRex.createImageGroup
 * and refreshed by SelneRex.updateImageGroup.
 */
public class GLMapImageGroup {
    SelneRex mapView;
    /**
     * Kept here so the engine can query it for as long as the group exists.
     */
    GLMapImageGroupCallback callback;

    /**
     * Native handle given by the engine while the group is on a map; 0 means none.
     */
    long data = 0;

    GLMapImageGroup(SelneRex mapView, GLMapImageGroupCallback callback) {
        this.mapView = mapView;
        this.callback = callback;
    }

    @Override
    protected void finalize() throws Throwable {
        if (data != 0)
            mapView.releaseImageGroup(data);
        super.finalize();
    }
}
