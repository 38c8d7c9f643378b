/*
 * Keeps the server's stores, categories, photos and news in four SQLite tables whose columns carry
 * the JSON field names, and converts rows to the model classes and back. The tables are created
 * once, when the database file is first made. Each insert or delete gets the writable database
 * when it is called, and each read walks a cursor into a new list. Rows are keyed by the server's
 * ids, and every delete goes by that id.
 */
package com.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.models.Category;
import com.models.News;
import com.models.Photo;
import com.models.Store;

import java.util.ArrayList;

/**
 * The app's local copy of the server's stores, categories, photos and news, in one SQLite
 * database. Values always go in as parameters.
 */
public class Queries extends SQLiteOpenHelper {
    private static final String DB_NAME = "platguide.db";
    /**
     * onCreate runs only when no database file exists yet, so a schema change needs a higher
     * version number before the new tables appear.
     */
    private static final int DB_VERSION = 1;

    public Queries(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Ids come from the server and are the primary keys. The category_id in stores and the
        // store_id in photos are plain integers with no foreign-key constraint.
        db.execSQL("CREATE TABLE stores (store_id INTEGER PRIMARY KEY, category_id INTEGER, store_name TEXT, lat REAL, lon REAL)");
        db.execSQL("CREATE TABLE categories (category_id INTEGER PRIMARY KEY, category TEXT)");
        db.execSQL("CREATE TABLE photos (photo_id INTEGER PRIMARY KEY, store_id INTEGER, photo_url TEXT)");
        db.execSQL("CREATE TABLE news (news_id INTEGER PRIMARY KEY, news_title TEXT, news_content TEXT, news_title_iq TEXT, "
                + "news_content_iq TEXT, news_title_kur TEXT, news_content_kur TEXT, photo_url TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns the stores ordered by id, or an empty list when the table has none. Column indexes
     * follow the SELECT's order, so the query and the getters must change together.
     */
    public ArrayList<Store> getStores() {
        ArrayList<Store> list = new ArrayList<Store>();
        Cursor c = getReadableDatabase().rawQuery("SELECT store_id, category_id, store_name, lat, lon FROM stores ORDER BY store_id", null);
        while (c.moveToNext())
            list.add(new Store(c.getInt(0), c.getInt(1), c.getString(2), c.getDouble(3), c.getDouble(4)));
        c.close();
        return list;
    }

    /**
     * Same pattern as getStores: the eight columns are read by position into the News constructor,
     * whose argument order matches the SELECT.
     */
    public ArrayList<News> getNews() {
        ArrayList<News> list = new ArrayList<News>();
        Cursor c = getReadableDatabase().rawQuery("SELECT news_id, news_title, news_content, news_title_iq, news_content_iq, "
                + "news_title_kur, news_content_kur, photo_url FROM news ORDER BY news_id", null);
        while (c.moveToNext())
            list.add(new News(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
                    c.getString(5), c.getString(6), c.getString(7)));
        c.close();
        return list;
    }

    /**
     * A store whose id is already stored is left as it is, because insert reports the key conflict
     * by returning -1 instead of throwing.
     */
    public void insertStore(Store store) {
        ContentValues v = new ContentValues();
        v.put("store_id", store.getStore_id());
        v.put("category_id", store.getCategory_id());
        v.put("store_name", store.getStore_name());
        v.put("lat", store.getLat());
        v.put("lon", store.getLon());
        getWritableDatabase().insert("stores", null, v);
    }

    public void insertCategory(Category category) {
        ContentValues v = new ContentValues();
        v.put("category_id", category.getCategory_id());
        v.put("category", category.getCategory());
        getWritableDatabase().insert("categories", null, v);
    }

    public void insertPhoto(Photo photo) {
        ContentValues v = new ContentValues();
        v.put("photo_id", photo.getPhoto_id());
        v.put("store_id", photo.getStore_id());
        v.put("photo_url", photo.getPhoto_url());
        getWritableDatabase().insert("photos", null, v);
    }

    /**
     * All three language versions of the title and content go into one row, together with the
     * photo's URL rather than the image itself.
     */
    public void insertNews(News news) {
        ContentValues v = new ContentValues();
        v.put("news_id", news.getNews_id());
        v.put("news_title", news.getNews_title());
        v.put("news_content", news.getNews_content());
        v.put("news_title_iq", news.getNews_title_iq());
        v.put("news_content_iq", news.getNews_content_iq());
        v.put("news_title_kur", news.getNews_title_kur());
        v.put("news_content_kur", news.getNews_content_kur());
        v.put("photo_url", news.getPhoto_url());
        getWritableDatabase().insert("news", null, v);
    }

    public void deleteStore(int storeId) {
        delete("stores", "store_id", storeId);
    }

    public void deleteCategory(int categoryId) {
        delete("categories", "category_id", categoryId);
    }

    public void deletePhoto(int photoId) {
        delete("photos", "photo_id", photoId);
    }

    public void deleteNews(int newsId) {
        delete("news", "news_id", newsId);
    }

    /**
     * Shared by the four delete methods. The id is bound as a ? argument, and the table and column
     * names come only from those callers' constants. Deleting an id that is not stored changes
     * nothing.
     */
    private void delete(String table, String idColumn, int id) {
        getWritableDatabase().delete(table, idColumn + " = ?", new String[]{String.valueOf(id)});
    }
}
