/*
 * Drives the download screen against a local HTTP server that StoreServer starts on port 8321 with
 * the stub data in stubs/storeserver. The tests check the stored rows, the saved files, the status
 * texts, the redownload time stamp and the activity started next. The activity's background work
 * reaches the paused main looper, so the tests wait on it through Probe.until. Only the tests that
 * need the server start it, and it is stopped after every test. The last test starts none, so
 * nothing is listening for its requests.
 */
package com.projects.platguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.TextView;

import com.application.StoreFinderApplication;
import com.selnerex.Probe;
import com.db.Queries;
import com.libraries.usersession.UserAccessSession;
import com.models.Store;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import storeserver.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
    /**
     * This stays null until startServer runs, and stopServer checks it, so tests that never start
     * a server still tear down.
     */
    private HttpServer server;

    private void startServer() throws Exception {
        server = StoreServer.start(8321, Paths.get("stubs/storeserver"));
    }

    @After
    public void stopServer() {
        // stop(0) closes the server without waiting for open exchanges, which frees the port for
        // the next test.
        if (server != null)
            server.stop(0);
    }

    private static String text(DownloadActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void syncSavesRowsAndFilesThenProceedOpensMain() throws Exception {
        startServer();
        // Only create() is run, and the watcher below is attached right after it, so each progress
        // text set from then on is recorded.
        final DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).create().get();
        final List<String> progress = new ArrayList<String>();
        ((TextView) activity.findViewById(R.id.tvProgress)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            // Keeps every text the progress view takes, so intermediate counts such as 3/3 can be
            // checked afterwards even though the view ends up showing only the last one.
            public void afterTextChanged(Editable s) {
                progress.add(s.toString());
            }
        });
        final Button proceed = activity.findViewById(R.id.btnProceedToApp);
        assertFalse(proceed.isEnabled());
        // Proceed is checked disabled first and becomes enabled only when the sync ends, so this
        // waits for the whole download.
        Probe.until(() -> proceed.isEnabled());

        assertEquals("Finished", text(activity, R.id.tvStatus));
        // The two counts match the three stores and two news items asserted below.
        assertTrue(progress.toString(), progress.contains("3/3") && progress.contains("2/2"));
        Queries q = StoreFinderApplication.getQueriesInstance(activity);
        assertEquals(3, q.getStores().size());
        assertEquals("Salim Street Bakery", q.getStores().get(2).getStore_name());
        assertEquals(2, q.getNews().size());
        File dir = activity.getExternalFilesDir(null);
        assertTrue(new File(dir, "photo_11_cafe.png").length() > 0);
        assertTrue(new File(dir, "news_5_sale.png").length() > 0);
        // News 6 has no photo: nothing is saved for it, and the sync still finishes.
        assertEquals(3, dir.list().length);

        proceed.performClick();
        long now = System.currentTimeMillis() / 1000;
        // The click stores the time in seconds. now is read after the click, so the difference is
        // never negative, and allowing 1 covers a second boundary crossed in between.
        assertTrue(now - UserAccessSession.getInstance(activity).getRedownloadTimeStamp() <= 1);
        // Advancing the paused looper's clock by 500 ms runs anything the click posted with a
        // delay up to that long, before the started activity is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Stores one old store and sets the last sync stamp 3600 × 24 × 7 = 604800 seconds in the
     * past. The activity is built only afterwards, through setup, so it starts with both already
     * in place.
     */
    private DownloadActivity startAWeekLater() {
        Queries q = StoreFinderApplication.getQueriesInstance(org.robolectric.RuntimeEnvironment.getApplication());
        q.insertStore(new Store(9, 1, "Old store", 36.0, 44.0));
        UserAccessSession.getInstance(org.robolectric.RuntimeEnvironment.getApplication())
                .setRedownloadTimeStamp(System.currentTimeMillis() / 1000 - 3600 * 24 * 7);
        return Robolectric.buildActivity(DownloadActivity.class).setup().get();
    }

    @Test
    public void aWeekAfterTheLastSyncItAsksFirst() throws Exception {
        DownloadActivity declined = startAWeekLater();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Declining skips the download: proceed is enabled, the status reads Finished, the stamp
        // is reset to now and only the old store remains.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((Button) declined.findViewById(R.id.btnProceedToApp)).isEnabled());
        assertEquals("Finished", text(declined, R.id.tvStatus));
        assertTrue(System.currentTimeMillis() / 1000 - UserAccessSession.getInstance(declined).getRedownloadTimeStamp() <= 1);
        assertEquals(1, StoreFinderApplication.getQueriesInstance(declined).getStores().size());

        // The server is started only for the run that accepts the download.
        startServer();
        final DownloadActivity accepted = startAWeekLater();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Probe.until(() -> accepted.findViewById(R.id.btnProceedToApp).isEnabled());
        assertEquals(4, StoreFinderApplication.getQueriesInstance(accepted).getStores().size());
    }

    @Test
    public void refusedStoragePermissionShowsTheAlert() {
        ActivityController<DownloadActivity> controller = Robolectric.buildActivity(DownloadActivity.class).setup();
        DownloadActivity activity = controller.get();
        // setup() made the activity ask for permissions, and the shadow records what it asked for.
        String[] requested = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", requested[0]);
        // Calls the result handler directly with request code 8889 and a denial, as the system
        // would after the user refuses. This must produce the alert titled Permission needed.
        activity.onRequestPermissionsResult(8889, requested, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Permission needed", shadowOf(alert).getTitle().toString());
    }

    @Test
    public void aServerThatDoesNotAnswerLeavesProceedDisabled() throws Exception {
        // No server is running here, so requests to port 8321 find nothing listening.
        final DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        // Waits until the sync reaches its download status. It then sleeps 300 ms so the failed
        // request can come back before the looper is idled once more.
        Probe.until(() -> text(activity, R.id.tvStatus).equals("Downloading photos and news…"));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // The failure leaves proceed disabled and stores nothing.
        assertFalse(activity.findViewById(R.id.btnProceedToApp).isEnabled());
        assertEquals(0, StoreFinderApplication.getQueriesInstance(activity).getStores().size());
    }
}
