/*
 * Constant addresses and keys read by the rest of the app; MainActivity passes the map key to
 * GLMapManager.initialize.
 */
package com.config;

/**
 * Settings of the app. The store server runs on this machine (the stand-in in stubs/storeserver).
 */
public class Config {
    /**
     * Its port is the one the tests start their local server on.
     */
    public static final String GET_ALL_DATA_JSON_URL = "http://localhost:8321/rest/get_data.php";

    /**
     * The key the map SDK is initialised with; the map server keeps its map list under it.
     */
    public static final String MAP_API_KEY = "platguide";
}
