/*
 * Saves downloaded images in the app's external files directory and reads them back as bitmaps.
 * downloadFile builds the file name from the caller's name and the URL's extension, so
 * getImageFromSdCard must be given that full name, extension included.
 */
package com.libraries.filemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.net.URL;

/**
 * Image files that the app keeps in its own storage.
 */
public class MGFileManager {
    private static final String TAG = MGFileManager.class.getSimpleName();

    /**
     * A null folder gives the files directory itself.
     */
    private static File getDir(String folder, Context context) {
        return context.getExternalFilesDir(folder);
    }

    /**
     * Saves the URL's bytes under the name plus the URL's extension, for example "news_5_sale" and
     * ".../sale.png" give "news_5_sale.png". A missing, bad or unreachable URL saves nothing.
     */
    public static void downloadFile(String url, String name, Context context) {
        if (url == null)
            return;
        try {
            // Files always go to the top folder, so a reader passes a null folder to find them.
            File file = new File(getDir(null, context), name + "." + FilenameUtils.getExtension(url));
            FileUtils.copyURLToFile(new URL(url), file, 10000, 10000);
        } catch (Exception e) {
            Log.e(TAG, "Download of " + url + " failed: " + e.getMessage());
        }
    }

    /**
     * The saved file's image, or null when there is none.
     */
    public static Bitmap getImageFromSdCard(String name, String folder, Context context) {
        File file = new File(getDir(folder, context), name);
        if (!file.exists())
            return null;
        // decodeFile gives null for a file that is not a decodable image.
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }
}
