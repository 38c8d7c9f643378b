/*
 * Holds the shared Queries database, the image loader and its display options, each made on first
 * request and reused afterwards. Screens reach them through static getters given any Context of
 * this app. The Queries object is kept on the Application instance, so it lasts as long as the
 * process.
 */
package com.application;

import android.app.Application;
import android.content.Context;

import com.db.Queries;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.projects.platguide.R;

/**
 * The app's one database and its image loader, shared by every screen.
 */
public class StoreFinderApplication extends Application {
    private Queries queries;
    private static DisplayImageOptions options;

    /**
     * The cast needs a context whose application is StoreFinderApplication. The first call opens
     * the helper, and later calls return that same one.
     */
    public static Queries getQueriesInstance(Context context) {
        StoreFinderApplication app = (StoreFinderApplication) context.getApplicationContext();
        if (app.queries == null)
            app.queries = new Queries(app);
        return app.queries;
    }

    public static ImageLoader getImageLoaderInstance(Context context) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        // The loader is configured once; later calls reuse it.
        if (!imageLoader.isInited())
            imageLoader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        return imageLoader;
    }

    /**
     * Built once and kept in a static field. A loading, missing or failed image shows the
     * placeholder, and loaded images are cached both in memory and on disk.
     */
    public static DisplayImageOptions getDisplayImageOptionsInstance() {
        if (options == null)
            options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.mipmap.bg_image_placeholder)
                    .showImageForEmptyUri(R.mipmap.bg_image_placeholder)
                    .showImageOnFail(R.mipmap.bg_image_placeholder)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
        return options;
    }
}
