/*
 * A mutable pair of doubles passed by reference between the map code and the app, with its public
 * fields set directly.
 */
package com.selnerex;

/**
 * A point of doubles: x is the longitude or internal x, y the latitude or internal y.
 */
public class PointD {
    public double x;
    public double y;

    /**
     * Starts at (0, 0).
     */
    public PointD() {
    }

    public PointD(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
