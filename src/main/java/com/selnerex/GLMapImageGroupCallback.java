/*
 * Indexes run from 0 to getImagesCount() less one, and variant indexes from 0 to
 * getImageVariantsCount() less one. MainActivity answers these calls from its pins list.
 */
package com.selnerex;

import android.graphics.Bitmap;

/**
 * Answers the engine's questions about the images of a GLMapImageGroup. Positions are in internal
 * coordinates; each image shows one of the group's variants.
 */
public interface GLMapImageGroupCallback
{
    int getImagesCount();
    PointD getImagePos(int index);
    int getImageVariantIndex(int index);
    int getImageVariantsCount();
    Bitmap getImageVariantBitmap(int variant);
    /**
     * The pixel point of the bitmap that is placed on the image's position.
     */
    PointD getImageVariantOffset(int variant);
}
