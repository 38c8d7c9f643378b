/*
 * Holds one download's URL, target path and progress, and bridges the engine's native calls back
 * to the UI thread. start and cancel call into native code with the task ID. The engine calls
 * progress while copying and calls finished once at the end, where an unusable file is removed
 * before onComplete runs.
 */
package com.selnerex;

import android.app.Activity;

import java.io.File;

/**
 * Downloads one map's file (<id>.vm) from the map server to info.getDBPath(dir) through the engine,
 * like GLTextDownloadTask, and runs onComplete on the UI thread once it ends: done, failed or
 * cancelled.
 */
public class GLMapDownloadTask {
    private native long _start();
    private native void _cancel(long taskID);

    public GLMapInfo info;
    public boolean cancelled = false;
    Runnable onComplete = null;
    private String url;
    private String path;
    private Activity activity;
    /**
     * Stays 0 until start stores the native ID.
     */
    private long _taskID = 0;
    private long downloaded, total;

    public GLMapDownloadTask(GLMapInfo info, String dir, Activity activity) {
        this.info = info;
        this.activity = activity;
        // The URL is built from the map key that GLMapManager reports and the map's id, and the
        // target path uses that same id under dir.
        this.url = String.format("https://cdn.maps.example/map/%s/%d.vm", GLMapManager.getApiKey(), info.getMapID());
        this.path = info.getDBPath(dir);
    }

    public void start() {
        // A task ID of 0 means the task has not started; later calls do nothing.
        if (_taskID == 0)
            _taskID = _start();
    }

    /**
     * cancelled is set first, so finished sees it even when the engine reports success. Before
     * start has run, only the flag changes.
     */
    public void cancel() {
        cancelled = true;
        if (_taskID != 0)
            _cancel(_taskID);
    }

    // Called from native code while the file is copied
    private void progress(long downloaded, long total) {
        this.downloaded = downloaded;
        this.total = total;
    }

    // Called from native code when the download ends, on the engine's thread
    private void finished(boolean success) {
        // What a failed or cancelled download leaves is not a map.
        if (!success || cancelled)
            new File(path).delete();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // onComplete is read when the UI thread runs this, so a callback set just before
                // completion still runs.
                if (onComplete != null)
                    onComplete.run();
            }
        });
    }
}
