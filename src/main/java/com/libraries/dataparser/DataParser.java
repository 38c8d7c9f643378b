/*
 * Fetches a URL with GET and turns the JSON body into a Data object with Gson, so the JSON keys
 * must match the field names of Data and the models. Every failure is logged and becomes null.
 */
package com.libraries.dataparser;

import android.util.Log;

import com.google.gson.Gson;
import com.models.Data;

import org.apache.commons.io.IOUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the server's JSON answer into Data.
 */
public class DataParser {
    private static final String TAG = DataParser.class.getSimpleName();

    /**
     * Null when the server can't be reached or answers with anything but a JSON object.
     */
    public Data getData(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Both timeouts are ten seconds; a connect or read that takes longer throws and ends
            // in the catch below.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                // Any status other than 200 gives null without reading the body.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return null;
                InputStream in = connection.getInputStream();
                return new Gson().fromJson(IOUtils.toString(in, "UTF-8"), Data.class);
            } finally {
                // Runs on every path out of the inner try, including both returns, so the
                // connection is released before the result leaves.
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.e(TAG, "Getting " + url + " failed: " + e.getMessage());
            return null;
        }
    }
}
