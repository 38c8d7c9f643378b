/*
 * Holds one store: its id, category id, name and geographic position. Gson fills it from JSON, or
 * Queries builds it from a row.
 */
package com.models;

/**
 * A store as the server's JSON names it, with its map position.
 */
public class Store {
    private int store_id;
    private int category_id;
    private String store_name;
    private double lat;
    private double lon;

    public Store() {

    }

    /**
     * The argument order follows the stores table's columns. Latitude comes before longitude here,
     * while PointD takes longitude first.
     */
    public Store(int store_id, int category_id, String store_name, double lat, double lon) {
        this.store_id = store_id;
        this.category_id = category_id;
        this.store_name = store_name;
        this.lat = lat;
        this.lon = lon;
    }

    public int getStore_id() {
        return store_id;
    }

    public int getCategory_id() {
        return category_id;
    }

    public String getStore_name() {
        return store_name;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }
}
