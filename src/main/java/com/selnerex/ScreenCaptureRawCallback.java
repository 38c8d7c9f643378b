/*
 * Callback interface that receives captured screen pixels with width and height.
 */
package com.selnerex;

public interface ScreenCaptureRawCallback
{
    void screenCaptured(int[] pixels, int width, int height);
}
