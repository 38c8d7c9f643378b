/*
 * Holds one category. Gson fills it by field name, and Queries reads it back when inserting it
 * into the database.
 */
package com.models;

/**
 * A store category as the server's JSON names it.
 */
public class Category {
    private int category_id;
    private String category;

    public int getCategory_id() {
        return category_id;
    }

    public String getCategory() {
        return category;
    }
}
