/*
 * Shows one news item passed in through the launching intent. It picks a title and body by the
 * current language code, renders both as HTML, and fills a thumbnail. For the thumbnail it first
 * tries a copy stored on the device. Failing that, it loads common image types from the URL
 * through the application-wide image loader, and shows a placeholder for anything else. The
 * options menu consumes the review item and closes the screen for every other item, Up included.
 */
package com.projects.activities;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.application.StoreFinderApplication;
import com.libraries.filemanager.MGFileManager;
import com.libraries.lang.LanguageHelper;
import com.models.News;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.projects.platguide.R;

import java.util.Locale;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.validator.routines.UrlValidator;

public class PromotionsDetailActivity extends AppCompatActivity {
    private News news;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait only, but the sensor may still flip it to reverse portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        setContentView(R.layout.activity_promotions_detail);
        // Tapping the Up arrow falls into the default branch of onOptionsItemSelected, which
        // finishes the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The intent must carry a News under the key "news", since the field calls below use it
        // without a check.
        news=(News)getIntent().getSerializableExtra("news");
        LanguageHelper lang=new LanguageHelper(this);
        String langStr=lang.getLanguage();
        String title=news.getNews_title();
        String desc=news.getNews_content();
        // The title and body start from the base fields. Only the codes "ar" (Arabic) and "ur"
        // (Kurdish) switch to another field pair; any other code keeps the defaults.
        if(langStr.compareTo("ar")==0) {
            title = news.getNews_title_iq();
            desc = news.getNews_content_iq();
        }
        else if(langStr.compareTo("ur")==0) {
            title = news.getNews_title_kur();
            desc = news.getNews_content_kur();
        }
        setTitle(title);
        // Html.fromHtml turns markup in the text into styled spans, so tags show as formatting
        // rather than raw text.
        Spanned spannedT=Html.fromHtml(title);
        Spanned spannedD=Html.fromHtml(desc);
        TextView titleTv=(TextView)findViewById(R.id.tvTitle);
        titleTv.setText(spannedT);
        TextView descTv=(TextView)findViewById(R.id.tvDesc);
        descTv.setText(spannedD);
        ImageView imgViewThumb = (ImageView) findViewById(R.id.imgViewThumb);
        // With no photo URL the image view keeps whatever the layout gives it.
        if(news.getPhoto_url()!=null) {
            String name = FilenameUtils.getBaseName(news.getPhoto_url());
            String ext = FilenameUtils.getExtension(news.getPhoto_url());
            // For news id 12 and a URL ending in "/img/sale.png", this gives the file name
            // "news_12_sale.png".
            String file_name = String.format(Locale.getDefault(), "news_%d_%s.%s", news.getNews_id(), name, ext);
            // A stored copy takes precedence, and the network is used only when this returns null.
            Bitmap bmp = MGFileManager.getImageFromSdCard(file_name, null, this);
            if (bmp != null) {
                imgViewThumb.setImageBitmap(bmp);
            } else {
                UrlValidator urlValidator = new UrlValidator();
                boolean validUrl = urlValidator.isValid(news.getPhoto_url());
                // Extensions are lowercased before comparing, so "PDF" and "pdf" both get the
                // placeholder when the URL is valid.
                if (validUrl && ext.toLowerCase().compareTo("pdf") == 0) {
                    imgViewThumb.setImageResource(R.mipmap.bg_image_placeholder);
                } else if (ext.toLowerCase().compareTo("jpg") == 0 || ext.toLowerCase().compareTo("png") == 0 ||
                        ext.toLowerCase().compareTo("jpeg") == 0 || ext.toLowerCase().compareTo("gif") == 0 || ext.toLowerCase().compareTo("tiff") == 0) {
                    ImageLoader imageLoader = StoreFinderApplication.getImageLoaderInstance(this);
                    DisplayImageOptions options = StoreFinderApplication.getDisplayImageOptionsInstance();
                    imageLoader.displayImage(news.getPhoto_url(), imgViewThumb, options);
                } else {
                    imgViewThumb.setImageResource(R.mipmap.bg_image_placeholder);
                }
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem i) {
        int id = i.getItemId();
        boolean toReturn = true;
        switch (id) {

            // The review item is consumed, and the screen stays open.
            case R.id.menuReview: {
                    toReturn=true;
            }
            break;
            // Every other item, the Up arrow included, closes the screen, and the result of super
            // is returned.
            default:
                finish();
                toReturn = super.onOptionsItemSelected(i);
        }
        return toReturn;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_default, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
}
