/*
 * Runs PromotionsDetailActivity under Robolectric with a fixed News item and checks three
 * behaviours: which language's title and content show and whether HTML is rendered, where the
 * photo comes from, and what the options menu items do. The open helper saves the language first
 * when one is given, because the activity reads the saved choice when it is created. The photo
 * test starts a local HTTP server only for its last case and stops it in finally.
 */
package com.projects.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.ImageView;
import android.widget.TextView;

import com.libraries.lang.LanguageHelper;
import com.models.News;
import com.projects.platguide.R;
import com.selnerex.Probe;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;

import storeserver.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class PromotionsDetailActivityTest {

    /**
     * A null language keeps whatever an earlier call saved.
     */
    private static PromotionsDetailActivity open(String lang, String photoUrl) {
        if (lang != null)
            new LanguageHelper(RuntimeEnvironment.getApplication()).changeLang(lang);
        // Id 7, with distinct text for each language and HTML bold tags in the default and _kur
        // titles.
        News news = new News(7, "<b>Sale</b>", "plain body", "تخفيضات", "نص", "<b>داشکاندن</b>", "kurdish body", photoUrl);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PromotionsDetailActivity.class).putExtra("news", news);
        // setup takes the activity through create, start and resume, so its views are filled
        // before the checks.
        return Robolectric.buildActivity(PromotionsDetailActivity.class, intent).setup().get();
    }

    private static String text(PromotionsDetailActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void textFollowsTheSavedLanguageAndRendersHtml() {
        // "ur" picks the _kur fields. The title's bold tags come out as one StyleSpan rather than
        // as visible text.
        PromotionsDetailActivity kurdish = open("ur", null);
        assertEquals("داشکاندن", text(kurdish, R.id.tvTitle));
        assertEquals("kurdish body", text(kurdish, R.id.tvDesc));
        Spanned title = (Spanned) ((TextView) kurdish.findViewById(R.id.tvTitle)).getText();
        assertEquals(1, title.getSpans(0, title.length(), StyleSpan.class).length);

        PromotionsDetailActivity arabic = open("ar", null);
        assertEquals("تخفيضات", text(arabic, R.id.tvTitle));
        assertEquals("نص", text(arabic, R.id.tvDesc));

        // "en" is neither "ar" nor "ur", so the default fields show, again with their tags
        // rendered away.
        PromotionsDetailActivity english = open("en", null);
        assertEquals("Sale", text(english, R.id.tvTitle));
        assertEquals("plain body", text(english, R.id.tvDesc));
    }

    @Test
    public void photoComesFromTheSavedFileThenTheLoaderElseThePlaceholder() throws Exception {
        // The name is news_, the item's id, then the URL's base name with its extension, so the
        // next open finds this 12 by 9 image before trying the network.
        File saved = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "news_7_shop.png");
        try (FileOutputStream out = new FileOutputStream(saved)) {
            Bitmap.createBitmap(12, 9, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // No server is running yet, so a width of 12 can only come from the saved file.
        ImageView fromFile = open("en", "http://localhost:8321/images/shop.png").findViewById(R.id.imgViewThumb);
        assertEquals(12, ((BitmapDrawable) fromFile.getDrawable()).getBitmap().getWidth());

        // With no saved file and no server, the view shows the placeholder that the display
        // options name for loading and failure.
        ImageView pdf = open("en", "http://localhost:8321/files/menu.pdf").findViewById(R.id.imgViewThumb);
        assertEquals(R.mipmap.bg_image_placeholder, shadowOf(pdf.getDrawable()).getCreatedFromResId());

        // Serves the files in stubs/storeserver on the same port as the URLs above.
        HttpServer server = StoreServer.start(8321, Paths.get("stubs/storeserver"));
        try {
            final ImageView loaded = open("en", "http://localhost:8321/images/cafe.png").findViewById(R.id.imgViewThumb);
            // The loader fills the view after open returns, so the condition is passed to
            // Probe.until instead of being asserted once. The server's image is 40 pixels wide,
            // which tells it apart from the saved one.
            Probe.until(() -> loaded.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) loaded.getDrawable()).getBitmap().getWidth() == 40);
        } finally {
            // Stopped at once in finally, so the port is freed even when the wait fails.
            server.stop(0);
        }
    }

    @Test
    public void reviewItemDoesNothingAndAnyOtherItemCloses() {
        PromotionsDetailActivity activity = open("en", null);
        RoboMenu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        // The review item is handled and returns true, but the screen stays open.
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.menuReview)));
        assertFalse(activity.isFinishing());
        // The Up button's id finishes the activity.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}
