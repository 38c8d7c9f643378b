/*
 * Runs the start-up data sync. On create it asks for storage permission, then either downloads at
 * once or, when stores already exist locally and the last sync mark is at least a week old, asks
 * the user first. The download runs on a background thread that fetches stores and categories,
 * then photos and news, from one JSON endpoint, replaces each record by id through the shared
 * Queries object and saves each record's image file. Status, progress and button changes are
 * posted back to the UI thread, and the proceed button records the sync time and opens the main
 * screen.
 */
package com.projects.platguide;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.application.StoreFinderApplication;
import com.config.Config;
import com.db.Queries;
import com.libraries.dataparser.DataParser;
import com.libraries.filemanager.MGFileManager;
import com.libraries.usersession.UserAccessSession;
import com.libraries.utilities.MGUtilities;
import com.models.Category;
import com.models.Data;
import com.models.News;
import com.models.Photo;
import com.models.Store;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

public class DownloadActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Shared by the UI thread (the store count check in onCreate) and the download thread (all
     * deletes and inserts).
     */
    Queries q;

    ProgressBar progressBarDownload;
    Button btnProceedToApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        q = StoreFinderApplication.getQueriesInstance(this);

        progressBarDownload = (ProgressBar) findViewById(R.id.progressBarDownload);
        // Starts hidden. Only the dialog's "yes" path makes it visible, so an automatic download
        // runs with the bar still gone.
        progressBarDownload.setVisibility(View.GONE);
        progressBarDownload.setIndeterminate(true);

        // The request code 8889 must match the case in onRequestPermissionsResult, or a denial
        // shows no alert.
        checkPermissionStorage(8889);

        btnProceedToApp = (Button) findViewById(R.id.btnProceedToApp);
        btnProceedToApp.setOnClickListener(this);
        // Kept disabled and dimmed to 0.6 alpha until the sync finishes or the user declines it,
        // so the main screen cannot open on half-written data.
        updateButtonStatus(false, 0.6f);

        long lastTmp = UserAccessSession.getInstance(DownloadActivity.this).getRedownloadTimeStamp();
        // Seconds, not milliseconds, to match how the timestamp is stored in this class. Both the
        // decline path and the proceed button divide by 1000 the same way.
        long currTmp = System.currentTimeMillis() / 1000;

        long diff = currTmp - lastTmp;
        ArrayList<Store> stores = q.getStores();

        // 3600 * 24 * 7 = 604,800 seconds, one week. For example, a last mark of 1,000,000 and a
        // current time of 1,700,000 give a diff of 700,000, so the dialog is shown if any store
        // exists. With no stores saved, the download always starts without asking.
        if (diff >= 3600  * 24 * 7 && stores.size() > 0) {
            // Show a dialog
            showDialog();
        } else {
            // Automatically download data
            download();
        }
    }

    /**
     * Show a dialog asking whether user want to redownload store and category data or not
     *
     */
    private void showDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(getResources().getString(R.string.download_data));
        alert.setMessage(getResources().getString(R.string.do_you_want_to_redownload_data));
        alert.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                progressBarDownload.setVisibility(View.VISIBLE);
                download();
            }
        });
        alert.setNegativeButton(getResources().getString(R.string.alert_logout_user_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();

                // Declining still resets the mark, so the dialog stays away for another week even
                // though nothing was downloaded.
                long currTmp = System.currentTimeMillis() / 1000;
                UserAccessSession.getInstance(DownloadActivity.this).setRedownloadTimeStamp(currTmp);

                updateStatus(MGUtilities.getStringFromResource(DownloadActivity.this, R.string.finished));
                updateProgress(MGUtilities.getStringFromResource(DownloadActivity.this, R.string.empty_text));
                updateButtonStatus(true, 1);
            }
        });
        alert.create();
        alert.show();
    }

    /**
     * Called from both the UI thread and the download thread, so every view change is posted
     * through runOnUiThread.
     */
    private void updateButtonStatus(final boolean isEnabled, final float alpha) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnProceedToApp.setEnabled(isEnabled);
                btnProceedToApp.setAlpha(alpha);

                btnProceedToApp.setVisibility(View.VISIBLE);
                // Hide download progress bar
                progressBarDownload.setVisibility(View.INVISIBLE);

                if (isEnabled) {
                    // Looks the bar up again by id before hiding it a second time on the enabled
                    // path.
                    progressBarDownload = (ProgressBar) findViewById(R.id.progressBarDownload);
                    progressBarDownload.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    public void download() {
        // Network and database work run on a plain new thread, so onCreate and the dialog callback
        // return at once.
        Thread t = new Thread() {
            @Override
            public void run() {
                getDataStores();
            }
        };
        t.start();
    }

    public void getDataStores() {
        String strUrl = String.format("%s?api_key=%s&fetch_stores=1&fetch_categories=1", Config.GET_ALL_DATA_JSON_URL, "12345678");
        Log.e("URL", strUrl);

        updateStatus(MGUtilities.getStringFromResource(DownloadActivity.this, R.string.downloading_stores_and_categories));


        DataParser parser = new DataParser();
        // A null result skips only the store and category batch. The photo and news request below
        // still runs.
        Data data = parser.getData(strUrl);

        if (data != null) {
            if (data.getStores() != null) {
                updateStatus(MGUtilities.getStringFromResource(DownloadActivity.this, R.string.parsing_stores));

                int ind = 1;
                int max = data.getStores().size();
                for (Store store : data.getStores()) {
                    // Deleting by the record's id before inserting keeps one row per id when the
                    // same data is synced again.
                    q.deleteStore(store.getStore_id());
                    q.insertStore(store);

                    // Shows the position in the batch. For example, the third of 10 stores shows
                    // "3/10".
                    String format =  String.format("%d/%d", ind, max);
                    updateProgress(format);
                    ind++;
                }
            }

            if (data.getCategories() != null ) {
                updateStatus(MGUtilities.getStringFromResource(DownloadActivity.this, R.string.parsing_categories));

                int ind = 1;
                int max = data.getCategories().size();
                for (Category category : data.getCategories()) {
                    q.deleteCategory(category.getCategory_id());
                    q.insertCategory(category);

                    String format =  String.format("%d/%d", ind, max);
                    updateProgress(format);
                    ind++;
                }
            }
        }

        strUrl = String.format("%s?api_key=%s&fetch_photos=1&fetch_news=1", Config.GET_ALL_DATA_JSON_URL, "12345678");
        Log.e("URL", strUrl);

        updateStatus(MGUtilities.getStringFromResource(DownloadActivity.this, R.string.downloading_photos_and_news));
        updateProgress(MGUtilities.getStringFromResource(DownloadActivity.this, R.string.empty_text));

        // The same parser is reused for the second request. If this result is null, the finished
        // status and button enabling at the end are skipped, and the button stays disabled.
        data = parser.getData(strUrl);

        if (data != null) {
            if (data.getPhotos() != null) {
                updateStatus(MGUtilities.getStringFromResource(DownloadActivity.this, R.string.parsing_photos));

                int ind = 1;
                int max = data.getPhotos().size();

                for (Photo photo : data.getPhotos()) {
                    q.deletePhoto(photo.getPhoto_id());
                    q.insertPhoto(photo);

                    // getBaseName drops the path and extension, so ".../img/cafe.jpg" gives "cafe";
                    // downloadFile adds the URL's extension, so id 12 is saved as "photo_12_cafe.jpg".
                    String baseName = FilenameUtils.getBaseName(photo.getPhoto_url());
                    String newFilename = String.format(Locale.getDefault(), "photo_%d_%s", photo.getPhoto_id(), baseName);
                    // Each image file is downloaded here, one at a time on the download thread,
                    // before the progress counter moves on.
                    MGFileManager.downloadFile(photo.getPhoto_url(), newFilename, DownloadActivity.this);

                    String format =  String.format("%d/%d", ind, max);
                    updateProgress(format);

                    ind++;
                }
            }

            if (data.getNews() != null) {
                updateStatus(MGUtilities.getStringFromResource(DownloadActivity.this, R.string.parsing_news));

                int ind = 1;
                int max = data.getNews().size();

                for (News news : data.getNews()) {
                    q.deleteNews(news.getNews_id());
                    q.insertNews(news);

                    // Same naming scheme as photos, but with the "news_" prefix; for example, id 5
                    // gives "news_5_<basename>.<ext>", the name the news detail screen looks up.
                    String baseName = FilenameUtils.getBaseName(news.getPhoto_url());
                    String newFilename = String.format(Locale.getDefault(), "news_%d_%s", news.getNews_id(), baseName);
                    MGFileManager.downloadFile(news.getPhoto_url(), newFilename, DownloadActivity.this);

                    String format =  String.format("%d/%d", ind, max);
                    updateProgress(format);

                    ind++;
                }
            }

            // Reached only when the second response is non-null, even if its photo or news lists
            // were null.
            updateStatus(MGUtilities.getStringFromResource(DownloadActivity.this, R.string.finished));
            updateProgress(MGUtilities.getStringFromResource(DownloadActivity.this, R.string.empty_text));

            updateButtonStatus(true, 1);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnProceedToApp:
                // Stamping here, rather than when the download ends, marks the sync time at the
                // moment the user leaves this screen.
                long currTmp = System.currentTimeMillis() / 1000;
                UserAccessSession.getInstance(this).setRedownloadTimeStamp(currTmp);

                showMainMenu();
                break;
        }
    }

    private void showMainMenu() {
        // The Handler is created on the UI thread in the click callback, so the runnable runs
        // there after 500 ms. finish() removes this screen, so Back from the main screen does not
        // return here.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(DownloadActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        }, 500);
    }

    public void updateStatus(final String status)  {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The view is looked up on each call rather than cached, since this method is
                // invoked many times from the download thread.
                TextView tvStatus = (TextView) findViewById(R.id.tvStatus);
                tvStatus.setText(status);
            }
        });
    }

    public void updateProgress(final String progress)  {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView tvProgress = (TextView) findViewById(R.id.tvProgress);
                tvProgress.setText(progress);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 8889:
                // Checking again after a grant finds the permission held, so no second request is
                // made.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    checkPermissionStorage(requestCode);

                } else {

                    // Permission denied, tell the user that storage access is needed
                    MGUtilities.showAlertView(this, R.string.permission_error, R.string.grant_permission_storage);
                }
                break;
        }
    }

    /**
     * Below API 23 the permission is granted at install time, so nothing is requested.
     */
    private void checkPermissionStorage(int requestCode) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Manifest here is android.Manifest, because the explicit import shadows the
            // same-package Manifest class, which has no WRITE_EXTERNAL_STORAGE entry.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                // Both branches make the same request with code 8889. Showing a rationale first
                // changes nothing in the flow.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    ActivityCompat.requestPermissions(this,
                            new String[]
                                    {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            8889);

                } else {

                    // No explanation needed, we can request the permission.

                    ActivityCompat.requestPermissions(this,
                            new String[]
                                    {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            8889);
                }
            }
        }
    }
}
