/*
 * Fills the database with two stores and one news item, sets the language to ur, and opens the
 * main screen to check the map pins and the news list. The test creates the map surface itself and
 * sizes it 480 × 320, which lets the engine read the pin group. The surface is destroyed in
 * finally, so the render thread is stopped even when an assertion fails. The news checks run after
 * that, on the list view alone.
 */
package com.projects.platguide;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.widget.ListView;

import com.application.StoreFinderApplication;
import com.db.Queries;
import com.libraries.lang.LanguageHelper;
import com.models.News;
import com.models.Store;
import com.projects.activities.PromotionsDetailActivity;
import com.selnerex.GLMapImageGroupCallback;
import com.selnerex.PointD;
import com.selnerex.SelneRex;
import com.selnerex.Probe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void storesArePinsOnTheMapAndNewsOpensItsDetail() throws Exception {
        Queries q = StoreFinderApplication.getQueriesInstance(RuntimeEnvironment.getApplication());
        q.insertStore(new Store(1, 1, "Cafe", 36.19, 44.01));
        q.insertStore(new Store(2, 1, "Bakery", 35.56, 45.43));
        q.insertNews(new News(5, "Sale", "body", "iq", "iq body", "kur", "kur body", null));
        new LanguageHelper(RuntimeEnvironment.getApplication()).changeLang("ur");

        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final SelneRex map = activity.mapView;
        map.surfaceCreated(map.getHolder());
        map.surfaceChanged(map.getHolder(), PixelFormat.RGB_565, 480, 320);
        try {
            // The engine has read the group once the surface is there.
            Probe.until(() -> Probe.onMap(activity.pinGroup));
            GLMapImageGroupCallback pins = Probe.callback(activity.pinGroup);
            // The group's callback reports one pin per stored store.
            assertEquals(2, pins.getImagesCount());
            for (int i = 0; i < 2; i++) {
                Store store = q.getStores().get(i);
                // Pins are compared in the engine's internal coordinates. The geographic point is
                // built with longitude as x and latitude as y, the order convertGeoToInternal is
                // given here.
                PointD expected = SelneRex.convertGeoToInternal(new PointD(store.getLon(), store.getLat()));
                PointD pos = pins.getImagePos(i);
                assertEquals(expected.x, pos.x, 1e-6);
                assertEquals(expected.y, pos.y, 1e-6);
            }
            PointD center = map.getMapCenter(new PointD());
            // The map center matches the first pin's position, and only x is compared.
            assertEquals(activity.pins.get(0).pos.x, center.x, 1e-6);
        } finally {
            map.surfaceDestroyed(map.getHolder());
        }

        ListView list = activity.findViewById(R.id.listNews);
        // With the language set to ur, the list shows the news item's kur title rather than Sale
        // or iq, so the stored language picks which News field is displayed.
        assertEquals("kur", list.getItemAtPosition(0));
        shadowOf(list).performItemClick(0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PromotionsDetailActivity.class.getName(), next.getComponent().getClassName());
        // The detail intent carries the clicked News as a serializable extra under the key news.
        assertEquals(5, ((News) next.getSerializableExtra("news")).getNews_id());
    }
}
