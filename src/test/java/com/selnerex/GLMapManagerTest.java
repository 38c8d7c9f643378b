/*
 * Exercises GLMapManager's static state. That covers initialize with an activity and key, loading
 * the map list, downloading and cancelling map files, removing them, choosing the write folder and
 * updating the language list. The first test is one sequence where each step needs the one before
 * it. The list must be loaded before leaf can find maps, and the second initialize must find the
 * file the first download left. Work done on other threads is waited for with Probe.until.
 */
package com.selnerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class GLMapManagerTest {

    /** A new key instance: initialize skips a repeat call with the same one. */
    private static String key() {
        // new String gives an object that is not the same instance as the literal, so initialize
        // sees each call's key as a new one and does not skip it.
        return new String("platguide");
    }

    /**
     * Looks a map up by id among getChildMaps. When the id is absent it throws with the id as the
     * message, so the failure names the map.
     */
    private static GLMapInfo leaf(long id) {
        for (GLMapInfo map : GLMapManager.getChildMaps())
            if (map.getMapID() == id)
                return map;
        throw new AssertionError(id);
    }

    private static void download(GLMapInfo map, boolean cancel) throws Exception {
        GLMapDownloadTask task = GLMapManager.createDownloadTask(map);
        // Asking again for the same map returns the running task, not a new one, and creating the
        // task already marks the map Downloading.
        assertSame(task, GLMapManager.createDownloadTask(map));
        assertEquals(GLMapInfo.State.Downloading, map.getState());
        task.start();
        if (cancel)
            task.cancel();
        // The task list empties once the task ends, whether it finished or was cancelled.
        Probe.until(() -> GLMapManager.getMapDownloadTasks().isEmpty());
    }

    @Test
    public void mapListAndDownloadsAreSavedAndRestoredByTheNextInitialize() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Double> progress = new ArrayList<Double>();
        assertTrue(GLMapManager.initialize(activity, key(), progress::add));
        // The last progress value reported is 1.0, which marks initialize as complete.
        assertEquals(1.0, progress.get(progress.size() - 1), 0);

        final AtomicInteger lists = new AtomicInteger();
        GLMapManager.updateMapList(lists::incrementAndGet);
        // Each updateMapList call runs its callback once, so the counter lets the test wait for
        // each call in turn.
        Probe.until(() -> lists.get() == 1);
        GLMapInfo[] maps = GLMapManager.getMaps();
        assertEquals(2, maps.length);
        // The top level has two entries. The first is a collection of two maps, and there are
        // three leaf maps in all.
        assertTrue(maps[0].isCollection());
        assertEquals(2, maps[0].getMaps().length);
        assertEquals(3, GLMapManager.getChildMaps().length);
        // The list is not newer the second time: nothing changes, and complete still runs.
        GLMapManager.updateMapList(lists::incrementAndGet);
        Probe.until(() -> lists.get() == 2);
        assertEquals(2, GLMapManager.getMaps().length);

        GLMapInfo erbil = leaf(101);
        assertEquals(GLMapInfo.State.NotDownloaded, erbil.getState());
        download(erbil, false);
        assertEquals(GLMapInfo.State.Downloaded, erbil.getState());
        // The downloaded file sits at the path getDBPath builds from the write path, and its exact
        // length is checked.
        assertEquals(20003, new File(erbil.getDBPath(GLMapManager.getMapsWritePath())).length());

        GLMapInfo sulaymaniyah = leaf(102);
        // Cancelling right after start leaves no file and sets the state back to NotDownloaded.
        download(sulaymaniyah, true);
        assertEquals(GLMapInfo.State.NotDownloaded, sulaymaniyah.getState());
        assertFalse(new File(sulaymaniyah.getDBPath(GLMapManager.getMapsWritePath())).exists());

        // The next start finds the file and the saved list.
        assertTrue(GLMapManager.initialize(activity, key(), null));
        assertNotNull(GLMapManager.getMaps());
        assertEquals(GLMapInfo.State.Downloaded, leaf(101).getState());
        assertEquals(GLMapInfo.State.NotDownloaded, leaf(102).getState());

        GLMapManager.RemoveMap(101);
        // After RemoveMap the state is refreshed with updateState and then reads NotDownloaded, as
        // for a map never downloaded.
        leaf(101).updateState();
        assertEquals(GLMapInfo.State.NotDownloaded, leaf(101).getState());
    }

    /** External storage that is mounted but has no folder for the app. */
    public static class NoExternalFolder extends Activity {
        @Override
        public File getExternalFilesDir(String type) {
            return null;
        }
    }

    @Test
    public void withoutAnExternalFolderMapsAreWrittenToTheInternalOne() {
        // Storage reports mounted, so falling back to getFilesDir is caused only by the missing
        // folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity activity = Robolectric.buildActivity(NoExternalFolder.class).setup().get();
        GLMapManager.initialize(activity, key(), null);
        assertEquals(activity.getFilesDir().getAbsolutePath(), GLMapManager.getMapsWritePath());
    }

    @Test
    public void languagesOutsideTheKnownSetBecomeNative() {
        // updateLocale keeps de as the first language but replaces pt with native, so only codes
        // in its known set are kept.
        GLMapManager.updateLocale(new Locale("de"));
        assertEquals("de", GLMapManager.langs[0]);
        GLMapManager.updateLocale(new Locale("pt"));
        assertEquals("native", GLMapManager.langs[0]);
    }
}
