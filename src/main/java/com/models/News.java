/*
 * Holds one news item: a title and content in three versions, plus a photo URL. Gson fills it from
 * JSON and Queries builds it from a row with the full constructor. MainActivity then passes it to
 * the detail screen as a Serializable extra.
 */
package com.models;

import java.io.Serializable;

/**
 * A news item as the server's JSON names it, in three languages. It travels in an Intent.
 */
public class News implements Serializable {
    private int news_id;
    private String news_title;
    private String news_content;
    private String news_title_iq;
    private String news_content_iq;
    private String news_title_kur;
    private String news_content_kur;
    private String photo_url;

    /**
     * Used when Gson fills the fields from JSON.
     */
    public News() {

    }

    /**
     * The argument order is the column order that Queries.getNews reads: the default pair, the _iq
     * pair, the _kur pair, then the photo URL.
     */
    public News(int news_id, String news_title, String news_content, String news_title_iq, String news_content_iq,
                String news_title_kur, String news_content_kur, String photo_url) {
        this.news_id = news_id;
        this.news_title = news_title;
        this.news_content = news_content;
        this.news_title_iq = news_title_iq;
        this.news_content_iq = news_content_iq;
        this.news_title_kur = news_title_kur;
        this.news_content_kur = news_content_kur;
        this.photo_url = photo_url;
    }

    public int getNews_id() {
        return news_id;
    }

    public String getNews_title() {
        return news_title;
    }

    public String getNews_content() {
        return news_content;
    }

    /**
     * Shown when the saved language is "ar", as MainActivity picks its titles.
     */
    public String getNews_title_iq() {
        return news_title_iq;
    }

    public String getNews_content_iq() {
        return news_content_iq;
    }

    /**
     * Shown when the saved language is "ur".
     */
    public String getNews_title_kur() {
        return news_title_kur;
    }

    public String getNews_content_kur() {
        return news_content_kur;
    }

    public String getPhoto_url() {
        return photo_url;
    }
}
