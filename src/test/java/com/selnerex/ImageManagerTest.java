/*
 * Tests ImageManager built on the app's assets with a screen scale of 2. The first test opens
 * svgpb vector files and png files at a given scale, with and without a tint colour, and gets null
 * for missing assets or other kinds of file. The second test calls the lower-level helpers
 * directly on a 10 × 10 canvas: applying opacity and transform, and turning a rectangle element
 * into a path.
 */
package com.selnerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.selnerex.Svg.ProtoAffineTransformMatrix;
import com.selnerex.Svg.ProtoRect;
import com.selnerex.Svg.ProtoSVGElementPath;
import com.selnerex.Svg.ProtoSVGGeneralParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageManagerTest {
    /**
     * The 2 multiplies the scale given to open for vector files: the 24-unit pin opened at scale 1
     * comes out 48 pixels wide.
     */
    private final ImageManager images = new ImageManager(RuntimeEnvironment.getApplication().getAssets(), 2);

    @Test
    public void opensTheAppsVectorAndBitmapAssets() {
        // The pin: a 24 x 24 frame with a red circle of radius 10, drawn at the screen scale of 2.
        Bitmap pin = images.open("pin.svgpb", 1, -1);
        assertEquals(48, pin.getWidth());
        assertEquals(48, pin.getHeight());
        assertEquals(Color.rgb(211, 47, 47), pin.getPixel(24, 24));
        assertEquals(0, Color.alpha(pin.getPixel(1, 1)));

        // A scale of 0.5 times the screen scale of 2 gives 24 pixels, and the tint turns the
        // centre pixel blue.
        Bitmap tinted = images.open("pin.svgpb", 0.5f, Color.BLUE);
        assertEquals(24, tinted.getWidth());
        assertEquals(Color.BLUE, tinted.getPixel(12, 12));

        // The png comes back 16 pixels wide in ARGB_8888.
        Bitmap dot = images.open("location.png", 1, -1);
        assertEquals(16, dot.getWidth());
        assertEquals(Bitmap.Config.ARGB_8888, dot.getConfig());
        assertEquals(0xFF1976D2, dot.getPixel(8, 8));

        assertNull(images.open("missing.svgpb", 1, -1));
        assertNull(images.open("missing.png", 1, -1));
        // An asset that exists but is neither svgpb nor png also gives null.
        assertNull(images.open("style.mapcss", 1, -1));
    }

    @Test
    public void opacityMultipliesAndTransformsConcatenate() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        ProtoSVGGeneralParams params = ProtoSVGGeneralParams.newBuilder().setOpacity(0.5f)
                .setTransform(ProtoAffineTransformMatrix.newBuilder().setA(2).setD(3).setTx(4).setTy(5)).build();
        // Opacity multiplies the alpha passed in and drops the fraction: 255 × 0.5 = 127.5 gives
        // 127, then 127 × 0.5 = 63.5 gives 63.
        assertEquals(127, images.applyGeneralParams(params, 255, canvas));
        assertEquals(63, images.applyGeneralParams(params, 127, canvas));
        // Each call also concatenates the transform onto the canvas, so after the two calls the
        // matrix is the transform applied twice.
        float[] m = new float[9];
        canvas.getMatrix().getValues(m);
        // Applied twice: x' = 2 (2x + 4) + 4, y' = 3 (3y + 5) + 5.
        assertEquals(4, m[Matrix.MSCALE_X], 0);
        assertEquals(12, m[Matrix.MTRANS_X], 0);
        assertEquals(9, m[Matrix.MSCALE_Y], 0);
        assertEquals(20, m[Matrix.MTRANS_Y], 0);

        RectF bounds = new RectF();
        images.buildPath(ProtoSVGElementPath.newBuilder()
                .setRect(ProtoRect.newBuilder().setX(1).setY(2).setW(3).setH(4)).build()).computeBounds(bounds, true);
        // A rect at x 1, y 2 with w 3 and h 4 gives bounds from (1, 2) to (1 + 3, 2 + 4) = (4, 6).
        assertEquals(new RectF(1, 2, 4, 6), bounds);
    }
}
