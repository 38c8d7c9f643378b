/*
 * Holds one store photo: its id, the store_id it belongs to and the image URL. Gson fills it, and
 * it is copied into the photos table.
 */
package com.models;

/**
 * A store's photo as the server's JSON names it.
 */
public class Photo {
    private int photo_id;
    private int store_id;
    private String photo_url;

    public int getPhoto_id() {
        return photo_id;
    }

    public int getStore_id() {
        return store_id;
    }

    public String getPhoto_url() {
        return photo_url;
    }
}
