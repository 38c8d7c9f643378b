/*
 * Wraps a native raster tile source handle. The constructor creates it from a cache path, each
 * setter forwards its value with that handle, and finalize releases it.
 */
package com.selnerex;

public class GLMapRasterTileSource {
    /**
     * Native handle; 0 means creation failed, which the constructor turns into an
     * OutOfMemoryError.
     */
    long data = 0;
    
    public GLMapRasterTileSource(String cachePath) throws OutOfMemoryError {
        data = Create(cachePath);
        if(data == 0)
            throw new OutOfMemoryError();
    }
    
    @Override
    protected void finalize() throws Throwable {
        Release(data);
        super.finalize();
    }
    
    /**
     * Returns null for every position in this class.
     */
    public String urlForTilePos(int x, int y, int zoom) {
        return null;
    }
    
    private native long Create(String cachePath);
    private native void Release(long data);
    private native void SetTileRefreshTimeInterval(long data, long tileRefreshTimeInterval);
    private native void SetValidZoomMask(long data, int validZoomMask);
    private native void SetTileSize(long data, int tileSize);
    private native void SetAttributionText(long data, String text);
    
    public void setTileRefreshTimeInterval(long tileRefreshTimeInterval) {
        SetTileRefreshTimeInterval(data, tileRefreshTimeInterval);
    }
    
    public void setValidZoomMask(int validZoomMask) {
        SetValidZoomMask(data, validZoomMask);
    }
    
    public void setTileSize(int tileSize) {
        SetTileSize(data, tileSize);
    }
    
    public void setAttributionText(String text) {
        SetAttributionText(data, text);
    }
}
