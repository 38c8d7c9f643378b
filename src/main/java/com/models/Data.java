/*
 * The whole JSON answer of the data server, as DataParser's Gson call fills it. Each field name
 * matches a top-level key, and each list holds the model objects that the database stores.
 */
package com.models;

import java.util.ArrayList;

/**
 * One answer of the server: each list is null when its section was not asked for.
 */
public class Data {
    private ArrayList<Store> stores;
    private ArrayList<Category> categories;
    private ArrayList<Photo> photos;
    private ArrayList<News> news;

    public ArrayList<Store> getStores() {
        return stores;
    }

    public ArrayList<Category> getCategories() {
        return categories;
    }

    public ArrayList<Photo> getPhotos() {
        return photos;
    }

    public ArrayList<News> getNews() {
        return news;
    }
}
