/*
 * Runs a text download in native code. start launches it at most once. Native code then calls
 * finished with the bytes and their timestamp, which are decoded as UTF-8 into result before
 * onComplete runs.
 */
package com.selnerex;

import java.io.UnsupportedEncodingException;

class GLTextDownloadTask {
    private native long _start();
    private native void _cancel(long taskID);
    
    public void cancel() {
        _cancel(_taskID);
    }
    
    public void start() {
        // A _taskID of 0 means not started, so later calls do nothing once a task ID is stored.
        if(_taskID == 0)
            _taskID = _start();
    }
    
    public String result;
    private String url;
    /**
     * Starts as the timestamp of the copy the caller already holds; a successful download replaces
     * it with the server's.
     */
    private long timestamp = -1;
    private long _taskID = 0;
    Runnable onComplete = null;
    
    public GLTextDownloadTask(String url, long timestamp) {
        this.url = url;
        this.timestamp = timestamp;
    }
    
    // Called from native code when the download ends
    private void finished(byte data[], long dataTimestamp) {
        // Null data leaves result null and timestamp unchanged. onComplete still runs, so handlers
        // must check result themselves.
        if(data != null) {
            try {
                result = new String(data, "UTF-8");
                timestamp = dataTimestamp;
            } catch (UnsupportedEncodingException e) {
                timestamp = -1;
                result = null;
            }
        }
        
        if(onComplete != null)
            onComplete.run();
    }
    
    String getURL() {
        return url;
    }
    
    long getTimestamp() {
        return timestamp;
    }
}
