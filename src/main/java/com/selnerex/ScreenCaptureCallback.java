/*
 * Callback interface that receives a captured screen image as a Bitmap.
 */
package com.selnerex;

import android.graphics.Bitmap;

public interface ScreenCaptureCallback
{
    void screenCaptured(Bitmap bmp);
}
