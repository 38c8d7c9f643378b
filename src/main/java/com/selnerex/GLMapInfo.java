/*
 * Parses one map-list entry from JSON, building child entries recursively for a collection, and
 * works out the map's download state from GLMapManager. The state is set once in the constructor
 * and changes only when updateState is called. So after a download starts or ends, or the stored
 * file changes, callers must call updateState to see the new state. The paths of the map file and
 * its state file both come from the map id.
 */
package com.selnerex;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the map list: a single map, or a collection whose "maps" are its children. The
 * engine reads lat and lon for DistanceToMap, FindNearestMap and SortMaps.
 */
public class GLMapInfo {
    public enum State {
        NotDownloaded,
        Downloading,
        Downloaded,
        NeedUpdate
    }

    private long mapID;
    private long serverTimestamp;
    private double lat, lon;
    private GLMapInfo[] maps;
    private State state;

    GLMapInfo(JSONObject data) throws JSONException {
        // id is required: getLong throws JSONException when it is missing. The other keys are
        // optional.
        mapID = data.getLong("id");
        // A missing timestamp gives 0, and a missing lat or lon gives NaN through optDouble.
        serverTimestamp = data.optLong("timestamp");
        lat = data.optDouble("lat");
        lon = data.optDouble("lon");
        JSONArray children = data.optJSONArray("maps");
        if (children != null) {
            maps = new GLMapInfo[children.length()];
            // A child's JSONException is not caught here, so it aborts the whole entry.
            for (int i = 0; i < children.length(); i++)
                maps[i] = new GLMapInfo(children.getJSONObject(i));
        }
        updateState();
    }

    public long getMapID() {
        return mapID;
    }

    /**
     * The children of a collection, null for a single map.
     */
    public GLMapInfo[] getMaps() {
        return maps;
    }

    public boolean isCollection() {
        return maps != null;
    }

    public long getServerTimestamp() {
        return serverTimestamp;
    }

    /**
     * For id 42 and dir "/maps" this gives "/maps/42.vm", and getStatePath gives
     * "/maps/42.vm.state".
     */
    public String getDBPath(String dir) {
        return String.format("%s/%d.vm", dir, mapID);
    }

    public String getStatePath(String dir) {
        return String.format("%s/%d.vm.state", dir, mapID);
    }

    public State getState() {
        return state;
    }

    /**
     * A running download wins; a stored file older than the server's makes the map need an update.
     */
    public void updateState() {
        // Example: a stored timestamp of 100 and a server timestamp of 120 give NeedUpdate, while
        // equal timestamps give Downloaded. A collection is checked by its own id, like a single
        // map.
        if (GLMapManager.getDownloadTask(this) != null)
            state = State.Downloading;
        else if (GLMapManager.dbPathForMapID(mapID) == null)
            state = State.NotDownloaded;
        else if (GLMapManager.timestampForMapID(mapID) < serverTimestamp)
            state = State.NeedUpdate;
        else
            state = State.Downloaded;
    }
}
