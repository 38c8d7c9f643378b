/*
 * Wraps one bitmap shown on a SelneRex map, with its position, offset, angle and visibility. Each
 * setter stores the new value and at once calls mapView.updateImage with the whole object, so
 * several changes cost several updates. The native handles tie the object to the engine, and
 * finalize hands them back through the map view.
 */
package com.selnerex;

import android.graphics.Bitmap;

/**
 * An image on the map, made by SelneRex.displayImage. Every change is kept here and handed to the
 * engine, which reads these fields.
 */
public class GLMapImage {
    SelneRex mapView;
    Bitmap bitmap;
    /**
     * Both start at (0, 0) until a setter replaces them.
     */
    PointD position = new PointD();
    PointD offset = new PointD();
    float angle;
    boolean hidden;
    boolean rotatesWithMap;

    /**
     * Native handles given by the engine while the image is on a map; 0 means none.
     */
    long data = 0;
    long imageData = 0;

    /**
     * Package-private, so images are created only by the map view and always hold a reference to
     * it.
     */
    GLMapImage(SelneRex mapView, Bitmap bitmap) {
        this.mapView = mapView;
        this.bitmap = bitmap;
    }

    @Override
    protected void finalize() throws Throwable {
        // Like GLMapVectorStyle, the native data is released through the map view.
        if (data != 0 || imageData != 0)
            mapView.releaseImage(data, imageData);
        super.finalize();
    }

    /**
     * The PointD is kept as passed, not copied, so changing it afterwards alters the stored
     * position without an update.
     */
    public void setPosition(PointD position) {
        this.position = position;
        mapView.updateImage(this);
    }

    public void setOffset(PointD offset) {
        this.offset = offset;
        mapView.updateImage(this);
    }

    public void setAngle(float angle) {
        this.angle = angle;
        mapView.updateImage(this);
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
        mapView.updateImage(this);
    }

    public void setRotatesWithMap(boolean rotatesWithMap) {
        this.rotatesWithMap = rotatesWithMap;
        mapView.updateImage(this);
    }
}
