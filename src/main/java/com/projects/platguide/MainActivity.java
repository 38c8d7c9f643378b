/*
 * Builds the main screen from the local database. Every stored store becomes a pin on the map, and
 * every stored news item becomes a title in a list that opens the detail screen. The map SDK is
 * initialised first, then the layout is inflated and the map style loaded. The pins list is filled
 * before the image group is created, and the group's callback reads that list whenever the engine
 * queries it. Titles follow the saved language, and a tap passes the tapped News object itself to
 * PromotionsDetailActivity.
 */
package com.projects.platguide;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.application.StoreFinderApplication;
import com.config.Config;
import com.db.Queries;
import com.libraries.lang.LanguageHelper;
import com.models.News;
import com.models.Pin;
import com.models.Store;
import com.projects.activities.PromotionsDetailActivity;
import com.selnerex.GLMapImageGroup;
import com.selnerex.GLMapImageGroupCallback;
import com.selnerex.GLMapManager;
import com.selnerex.PointD;
import com.selnerex.SelneRex;

import java.util.ArrayList;

/**
 * The main menu: the stored stores as pins on the map, and the stored news.
 */
public class MainActivity extends AppCompatActivity {
    SelneRex mapView;
    GLMapImageGroup pinGroup;
    /**
     * Read by the image-group callback, whose indexes are positions in this list, so changing it
     * later needs the group to be refreshed through the map view.
     */
    final ArrayList<Pin> pins = new ArrayList<Pin>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The map SDK must be initialised, and its engine loaded, before a map view is shown.
        GLMapManager.initialize(this, Config.MAP_API_KEY, null);
        setContentView(R.layout.activity_main);

        mapView = (SelneRex) findViewById(R.id.mapView);
        mapView.setAssetManager(getAssets());
        mapView.loadStyle("style.mapcss");

        Queries q = StoreFinderApplication.getQueriesInstance(this);
        for (Store store : q.getStores()) {
            Pin pin = new Pin();
            pin.store = store;
            // PointD takes longitude as x and latitude as y, so lon goes first. The result is
            // converted to the engine's internal coordinates, which the callback hands back as
            // positions.
            pin.pos = SelneRex.convertGeoToInternal(new PointD(store.getLon(), store.getLat()));
            pins.add(pin);
        }
        // One bitmap is shared by all pins, because the group has a single variant.
        final Bitmap pinImage = mapView.imageManager.open("pin.svgpb", 1, -1);
        pinGroup = mapView.createImageGroup(new GLMapImageGroupCallback() {
            @Override
            public int getImagesCount() {
                return pins.size();
            }

            @Override
            public PointD getImagePos(int index) {
                return pins.get(index).pos;
            }

            @Override
            public int getImageVariantIndex(int index) {
                // Must stay below getImageVariantsCount, so 0 is the only valid value here.
                return pins.get(index).imageVariant;
            }

            @Override
            public int getImageVariantsCount() {
                return 1;
            }

            @Override
            public Bitmap getImageVariantBitmap(int variant) {
                return pinImage;
            }

            // Example: a 40 by 60 pin gives an offset of (20, 60). With integer division, an odd
            // width of 41 also gives 20.
            @Override
            public PointD getImageVariantOffset(int variant) {
                // The pin's bottom middle stands on the store.
                return new PointD(pinImage.getWidth() / 2, pinImage.getHeight());
            }
        });
        // With no stored stores the map keeps its default centre. Otherwise it centres on the
        // lowest store_id, because getStores orders by id.
        if (pins.size() > 0)
            mapView.setMapCenter(pins.get(0).pos, false);

        // Kept final so the click listener can map a list position back to the same News object;
        // titles and news share indexes.
        final ArrayList<News> news = q.getNews();
        ArrayList<String> titles = new ArrayList<String>();
        // Each title by the saved language, as the detail screen picks it.
        String lang = new LanguageHelper(this).getLanguage();
        // Any language other than "ar" or "ur", including "" before a choice is made, uses the
        // default title.
        for (News n : news)
            titles.add(lang.equals("ar") ? n.getNews_title_iq() : lang.equals("ur") ? n.getNews_title_kur() : n.getNews_title());
        ListView listNews = (ListView) findViewById(R.id.listNews);
        listNews.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        listNews.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MainActivity.this, PromotionsDetailActivity.class);
                // The whole News object goes in as a Serializable extra under "news", the key the
                // detail screen is opened with in the tests.
                intent.putExtra("news", news.get(position));
                startActivity(intent);
            }
        });
    }
}
