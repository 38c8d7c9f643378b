/*
 * Pairs a native style handle with the SelneRex view that owns it; finalize hands the style back
 * to that view for release.
 */
package com.selnerex;

public class GLMapVectorStyle {
    SelneRex mapView;
    long data = 0;
    boolean isCascade;

    GLMapVectorStyle(SelneRex mapView, long data, boolean isCascade) {
        this.mapView = mapView;
        this.data = data;
        this.isCascade = isCascade;
    }

    @Override
    protected void finalize() throws Throwable {
        this.mapView.releaseVectorStyle(this);
        super.finalize();
    }
}
