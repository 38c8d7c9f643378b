/*
 * Holds native geometry for a multiline or a polygon, built from point arrays by the load methods.
 * setData releases any earlier geometry through SelneRex before storing the new handle, and
 * finalize passes 0 to release the last one.
 */
package com.selnerex;

public class GLMapVectorObject {
    GLMapVectorStyle style;
    long labelsID;
    long batchesID;
    
    long data = 0;

    GLMapVectorObject() {
        this.style = null;
    }
    
    @Override
    protected void finalize() throws Throwable {
        this.setData(0);
        super.finalize();
    }
    
    private native long _createMultilineData(PointD[][] multilinePoints);
    private native long _createPolygonData(PointD[][] outerRings, PointD[][] innerRings);
    
    /**
     * 0 means no geometry. Replacing a non-zero handle frees it first, so loading twice does not
     * keep the earlier geometry alive.
     */
    private void setData(long newData) {
        if(this.data != 0)
            SelneRex.ReleaseVectorObjectData(data);
        this.data = newData;
    }
    
    public void loadMultiline(PointD[][] multilinePoints) {
        this.setData(_createMultilineData(multilinePoints));
    }
    
    public void loadPolygon(PointD[][] outerRings, PointD[][] innerRings) {
        this.setData(_createPolygonData(outerRings, innerRings));
    }
}
