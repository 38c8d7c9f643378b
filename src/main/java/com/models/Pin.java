/*
 * Mutable holder that pairs a Store with a PointD position and an image variant number.
 */
package com.models;

import com.selnerex.PointD;

public class Pin {
    public PointD pos;
    public Store store;
    public int imageVariant;

    public Pin() {

    }
}
