/*
 * Keeps process-wide static state for offline maps and passes it to a native engine. initialize
 * stores the context and key and refreshes caches. It then scans the read directories for numbered
 * map and state files and restores the saved map list. The map list is a JSON array that comes
 * either from the state file or from updateMapList, and setMapsData turns it into GLMapInfo
 * entries and sends every nested map ID to the engine. Download tasks sit in a shared list, and
 * each task's completion updates the file, timestamp and state-file tables and then rewrites the
 * state file. Most methods read mContext, so initialize must run first.
 */
package com.selnerex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("UseSparseArrays")
public class GLMapManager {
    /**
     * Top-level entries built from mapsData; null until a list is restored or downloaded, which
     * getMaps and getChildMaps pass on as a null result.
     */
    private static GLMapInfo[] mMaps;
    
    // Map ID -> filepath
    private static HashMap<Long, String> mapFiles;
    /**
     * Map ID -> path of its .vm.state file, filled by the directory scan or by a finished
     * download.
     */
    private static HashMap<Long, String> mapStateFiles;
    /**
     * Map ID -> server timestamp recorded when that map's download succeeded; saved to and
     * restored from the state file.
     */
    private static HashMap<Long, Long> mapTimestamps;
    private static final String TAG = GLMapManager.class.getSimpleName();
    /**
     * Written first in the state file and compared on restore; any other value makes restoreState
     * discard the file and fall back to defaults.
     */
    private static final long serialVersionUID = 4254133201076816728L;
    
    /**
     * Timestamp of the map list currently held, sent with the next list download; -1 means no
     * list.
     */
    private static long mapsTimestamp = -1;
    /**
     * The last accepted JSON list; saveState stores it as a string, so it is re-parsed on restore.
     */
    private static JSONArray mapsData = null;
    /**
     * Active map downloads; createDownloadTask looks up by map ID first, so it adds at most one
     * task per ID.
     */
    private static List<GLMapDownloadTask> mapDownloadTasks = Collections.synchronizedList(new ArrayList<GLMapDownloadTask>());
    private static Activity mContext;
    private static String cachesDir = null;
    /**
     * Language codes updateLocale accepts; any other language becomes "native".
     */
    public static HashSet<String> validLanguages = new HashSet<String>() {
        { add("en"); add("de"); add("es"); add("fr"); add("it"); add("ja"); add("nl"); add("ru"); add("zh"); add ("uk"); add("be"); }
    };
    static {
        // Loads the native library when the class is first used, before any native method here can
        // be called.
        loadLibs();
    }
    
    private static native boolean UpdateCaches(AssetManager assets, String cachePath, ProgressCallback callback);
    public static native void AddMap(long mapID, String path);
    public static native void SetMapIDs(long[] mapIDs);
    private static native void _RemoveMap(long mapID);
    public static native boolean AddCustomMap(AssetManager assets, String path, ProgressCallback callback);
    private static native void SetApiKey(String key);

    /**
     * Preferred label languages; updateLocale sets a single entry, while setLangs can set an array
     * of any length.
     */
    static String langs[];
    private static String mApiKey;
    public static void updateLocale(Locale locale) {
        langs = new String[1];
        String lang = locale.getLanguage();
        // Example: a "de" locale gives {"de"}, while "pt" or an empty language gives {"native"}.
        if(lang == null || lang.length() <= 0 || !validLanguages.contains(lang)) lang = "native";
        langs[0] = lang;
    }
    
    public static void setLangs(String langs[]) {
        GLMapManager.langs = langs;
    }
    
    public static native double DistanceToMap(GLMapInfo map, PointD point);
    public static native GLMapInfo FindNearestMap(GLMapInfo[] maps, PointD point);
    public static native void SortMaps(GLMapInfo[] maps, PointD point);
    public static native void SetAllowedTileDownload(boolean allow);
    
    public static void setCachesDir(String cachesDir) {
        GLMapManager.cachesDir = cachesDir;
    }
    
    /**
     * Returns UpdateCaches' result. A repeat call with the same key object returns true at once
     * and skips all of the setup.
     */
    public static boolean initialize(Activity context, String apiKey, ProgressCallback callback) {
        boolean rv = true;
        if(mApiKey != null && mApiKey == apiKey)
            return rv;

        mContext = context;
        mApiKey = apiKey;
        
        SetApiKey(mApiKey);
        updateLocale(context.getResources().getConfiguration().locale);
        
        // A directory given earlier through setCachesDir takes priority; otherwise the preferred
        // write directory is used.
        if(cachesDir == null)
            cachesDir = getMapsWritePath();
        
        // Update caches
        rv = UpdateCaches(mContext.getAssets(), cachesDir, callback);
        
        // Find files and restore state
        findMapFiles();
        // Runs after findMapFiles, so the engine has received every found file through AddMap
        // before setMapsData calls SetMapIDs.
        restoreState();
        
        return rv;
    }
    
    // Finds map files
    private static void findMapFiles() {
        // Both tables are rebuilt on each scan. Read paths come external first and internal last,
        // so when an ID appears in both, the internal path overwrites the external one.
        mapFiles = new HashMap<Long, String>();
        mapStateFiles = new HashMap<Long, String>();
        
        for(String path : getMapsReadPaths()) {
            File dir = new File(path);
            File files[] = dir.listFiles();
            if(files == null)
                continue;
            for(File file : files)
            {
                String absPath = file.getAbsolutePath();
                if(absPath.endsWith(".vm"))
                {
                    String filename = file.getName();
                    // The ID is the name up to its first dot, so "123.vm" gives 123. A name such
                    // as "abc.vm" throws NumberFormatException and is skipped.
                    String idStr = filename.substring(0, filename.indexOf('.'));
                    try
                    {
                        long mapID = Long.parseLong(idStr);
                        mapFiles.put(mapID, absPath);
                        
                        // Add to engine
                        AddMap(mapID, absPath);
                    }
                    catch(NumberFormatException e)
                    {
                        // Ignore
                    }
                }
                else if(file.getAbsolutePath().endsWith(".vm.state"))
                {
                    String filename = file.getName();
                    // "123.vm.state" gives 123. Names ending in ".vm.state" never reach the ".vm"
                    // branch, because they do not end with ".vm".
                    String id = filename.substring(0, filename.indexOf('.'));
                    try
                    {
                        mapStateFiles.put(Long.parseLong(id), file.getAbsolutePath());
                    }
                    catch(NumberFormatException e)
                    {
                        // Ignore
                    }
                }
            }
        }
    }
    
    /**
     * Drops the map from both path tables and from the engine; its timestamp entry and its files
     * on disk stay.
     */
    public static void RemoveMap(long mapID) {
        mapFiles.remove(mapID);
        mapStateFiles.remove(mapID);
        
        _RemoveMap(mapID);
    }
    
    static String dbPathForMapID(long mapID) {
        return mapFiles.get(mapID);
    }

    static String statePathForMapID(long mapID) {
        return mapStateFiles.get(mapID);
    }
    
    /**
     * Maps with no recorded download timestamp report 0.
     */
    static long timestampForMapID(long mapID) {
        Long mapTimestamp = mapTimestamps.get(mapID);
        if(mapTimestamp == null)
            return 0;
        return mapTimestamp;
    }
    
    /**
     * Depth-first walk that adds the ID of every entry below root, including nested collections'
     * own IDs.
     */
    static void fillMapIDs(TreeSet<Long> mapIDs, GLMapInfo root) {
        for(GLMapInfo map : root.getMaps()) {
            if(map.isCollection())
                GLMapManager.fillMapIDs(mapIDs, map);
            mapIDs.add(map.getMapID());
        }
    }
    
    /**
     * The TreeSet removes duplicate IDs and sorts them, so the engine gets each ID once in
     * ascending order, e.g. {7, 3, 7} becomes [3, 7].
     */
    private static void updateMapIDs() {
        TreeSet<Long> mapIDs = new TreeSet<Long>();
        
        for(GLMapInfo map : mMaps) {
            if(map.isCollection())
                GLMapManager.fillMapIDs(mapIDs, map);
            mapIDs.add(map.getMapID());
        }
        
        long[] mapIDsArr = new long[mapIDs.size()];
        int i = 0;
        for(long mapID : mapIDs) {
            mapIDsArr[i] = mapID;
            i++;
        }
        
        SetMapIDs(mapIDsArr);
    }
    
    /**
     * Writes to state.tmp and only then replaces state by delete and rename, so a failure while
     * writing leaves the old state file in place. The field order here must match the read order
     * in restoreState.
     */
    private static void saveState() {
        FileOutputStream fos = null;
        try {
            File stateFile = getStateFile();
            Log.v(TAG, "Save state to: " + stateFile.getAbsolutePath());
            
            File tmpFile = getTmpStateFile();
            tmpFile.delete();
            
            fos = new FileOutputStream(tmpFile.getAbsolutePath());
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            
            oos.writeLong(serialVersionUID);
            
            oos.writeLong(mapsTimestamp);
            oos.writeObject(mapTimestamps);
            oos.writeObject(mapsData.toString());
            oos.flush();
            oos.close();
            
            mContext.getFilesDir().mkdirs();
            
            stateFile.delete();
            tmpFile.renameTo(stateFile);
        }
        catch (IOException e) {
            Log.e(TAG, "Save state error: " + e.getLocalizedMessage());
            try { if (fos != null) fos.close(); } catch (IOException ignored) { }
        }
    }
    
    @SuppressWarnings("unchecked")
    private static void restoreState() {
        // Stays true unless all three fields are read. A missing file, a marker mismatch, a cast
        // failure or bad JSON all end with the defaults below.
        boolean reset = true;
        FileInputStream fis = null;
        
        try {
            File stateFile = getStateFile();
            Log.v(TAG, "Restore state from file: " + stateFile.getAbsolutePath());
        
            fis = new FileInputStream(stateFile);
            ObjectInputStream ois = new ObjectInputStream(fis);
            
            if(ois.readLong() == serialVersionUID)
            {
                mapsTimestamp = ois.readLong();
                mapTimestamps = (HashMap<Long, Long>)ois.readObject();
                setMapsData(new JSONArray((String)ois.readObject()));
                
                reset = false;
            }
            
            ois.close();
        }
        catch (Exception e) {
            Log.w(TAG, "Restore state error: " + e.getMessage());
            try { if (fis != null) fis.close(); } catch (IOException ignored) { }
        }
        
        if(reset)
        {
            mapsTimestamp = -1;
            mapsData = null;
            mMaps = null;
            mapTimestamps = new HashMap<Long, Long>();
        }
    }
    
    /**
     * Every entry is built before any field is assigned, so a JSONException partway through leaves
     * the previous list, mapsData and engine IDs unchanged.
     */
    private static void setMapsData(JSONArray mapsData) throws JSONException {
        GLMapInfo[] mapsArr = new GLMapInfo[mapsData.length()];
        for (int i = 0; i < mapsData.length(); i++) {
            JSONObject mapData = mapsData.getJSONObject(i);
            mapsArr[i] = new GLMapInfo(mapData);
        }
        
        GLMapManager.mapsData = mapsData;
        mMaps = mapsArr;
        
        updateMapIDs();
    }
    
    /**
     * Fetches the list with the current mapsTimestamp, then handles the result on the UI thread. A
     * non-null result is parsed, applied and saved. complete runs in every case, including a
     * failed download or a parse error.
     */
    public static void updateMapList(final Runnable complete) {
        String mapsURL = String.format("https://cdn.maps.example/map/%s/maps2.json", mApiKey);

        final GLTextDownloadTask task = new GLTextDownloadTask(mapsURL, mapsTimestamp);
        task.onComplete = new Runnable() {
            @Override
            public void run() {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (task.result != null) {
                            try {
                                JSONArray newMaps = new JSONArray(task.result);
                                mapsTimestamp = task.getTimestamp();
                                setMapsData(newMaps);
                                
                                saveState();
                            } catch (JSONException e) {
                                Log.e(TAG, e.getMessage());
                            }
                        }
                        if(complete != null)
                            complete.run();
                    }
                });
            }
        };
        task.start();
    }
    
    static String[] getMapsReadPaths() {
        // Holds at most two entries: the external files directory and the internal files
        // directory.
        String paths[] = new String[2];
        int pathsCnt = 0;
        String state = Environment.getExternalStorageState();
        // A read-only mount still counts for reading; the external directory is used only when it
        // is mounted and getExternalFilesDir returns non-null.
        if (Environment.MEDIA_MOUNTED.equals(state) ||
            Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            File root = mContext.getExternalFilesDir(null);
            if(root != null)
                paths[pathsCnt++] = root.getAbsolutePath();
        }
                
        // The internal files directory is always present and always last. Example: with storage
        // unmounted, the result is a single-element array.
        paths[pathsCnt++] = mContext.getFilesDir().getAbsolutePath();
        
        String rv[] = new String[pathsCnt];
        System.arraycopy(paths, 0, rv, 0, pathsCnt);
        return rv;
    }
    
    static String getMapsWritePath() {
        String state = Environment.getExternalStorageState();
        // Unlike the read paths, writing needs storage mounted read-write; otherwise files go to
        // the internal files directory.
        if (Environment.MEDIA_MOUNTED.equals(state) && mContext.getExternalFilesDir(null) != null)
            return mContext.getExternalFilesDir(null).getAbsolutePath();
        else
            return mContext.getFilesDir().getAbsolutePath();
    }
    
    /**
     * Linear search by map ID; returns null when no active task matches.
     */
    public static GLMapDownloadTask getDownloadTask(GLMapInfo mapInfo) {
        for(GLMapDownloadTask task : mapDownloadTasks) {
            if(task.info.getMapID() == mapInfo.getMapID())
                return task;
        }
        return null;
    }
    
    /**
     * Returns the existing task for this map ID, or registers a new one that writes to the current
     * write path.
     */
    public static GLMapDownloadTask createDownloadTask(final GLMapInfo info) {
        GLMapDownloadTask task = getDownloadTask(info);
        
        if(task == null) {
            final GLMapDownloadTask ftask = new GLMapDownloadTask(info, getMapsWritePath(), mContext);
            task = ftask;
            task.onComplete = new Runnable() {
                @Override
                public void run() {
                    // Get map ID and DB file
                    long mapID = info.getMapID();
                    // The outcome is judged by the file on disk. The download counts as a success
                    // only if it was not cancelled and the DB file exists at the expected path.
                    File mapDbFile = new File(info.getDBPath(getMapsWritePath()));
                    
                    // Map downloaded successfully
                    if(!ftask.cancelled && mapDbFile.exists()) {
                        AddMap(mapID, mapDbFile.getAbsolutePath());
                        mapFiles.put(mapID, mapDbFile.getAbsolutePath());
                        mapTimestamps.put(mapID, info.getServerTimestamp());
                    }
                    
                    // There was error during download or it was cancelled, cleanup
                    else {
                        mapFiles.remove(mapID);
                        mapTimestamps.remove(mapID);
                    }
                    
                    // Update map download tasks
                    mapDownloadTasks.remove(ftask);

                    // Find state file
                    File stateFile = new File(info.getStatePath(getMapsWritePath()));
                    // The state-file table follows the disk whatever the download outcome was.
                    if(stateFile.exists())
                        mapStateFiles.put(mapID, stateFile.getAbsolutePath());
                    else
                        mapStateFiles.remove(mapID);
                    
                    // Update state
                    info.updateState();
                    saveState();
                }
            };
            mapDownloadTasks.add(task);

            info.updateState();
        }
        
        return task;
    }
    
    public static List<GLMapDownloadTask> getMapDownloadTasks() {
        return mapDownloadTasks;
    }
    
    /**
     * Collects leaves, meaning entries whose getMaps is null; a collection adds only its
     * descendants and never itself.
     */
    private static void fillMaps(ArrayList<GLMapInfo> maps, GLMapInfo mapsArray[]) {
        for(GLMapInfo mapInfo : mapsArray) {
            if(mapInfo.getMaps() == null) {
                maps.add(mapInfo);
            }
            else
                fillMaps(maps, mapInfo.getMaps());
        }
    }
    
    public static GLMapInfo[] getChildMaps() {
        if(mMaps == null)
            return null;

        ArrayList<GLMapInfo> maps = new ArrayList<GLMapInfo>();
        // Flattens the tree. For example, a collection holding maps A and B, plus a top-level map
        // C, gives [A, B, C].
        fillMaps(maps, mMaps);
        
        GLMapInfo rv[] = new GLMapInfo[maps.size()];
        return maps.toArray(rv);
    }

    public static GLMapInfo[] getMaps() {
        if(mMaps == null)
            return null;

        // Shallow copy: callers can reorder the result, for instance with SortMaps, without
        // changing mMaps, but the GLMapInfo objects are shared.
        GLMapInfo[] rv = new GLMapInfo[mMaps.length];
        System.arraycopy(mMaps, 0, rv, 0, mMaps.length);
        return rv;
    }
    
    public static String getApiKey() {
        return mApiKey;
    }
    
    private Activity getContext() {
        return mContext;
    }

    private static File getStateFile() {
        // The state file always lives in the internal files directory, whatever cachesDir or the
        // write path is.
        return new File(String.format("%s/state", mContext.getFilesDir().getAbsolutePath()));
    }

    private static File getTmpStateFile() {
        return new File(String.format("%s/state.tmp", mContext.getFilesDir().getAbsolutePath()));
    }

    public static void loadLibs() {
        System.loadLibrary("selnerex");
    }
}
