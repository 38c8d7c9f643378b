/*
 * Checks the first screen the app opens. launch turns the package's launch intent into an activity
 * class and builds it through Robolectric's whole lifecycle. The first test walks the view tree
 * and counts the visible buttons. The second test clicks language buttons, then reads back the
 * stored language, the first-launch flag and the activity started next. Its steps depend on order:
 * the test sets the flag back before storing a store, and the last launch runs with whatever the
 * Arabic click left stored.
 */
package com.projects.platguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.application.StoreFinderApplication;
import com.libraries.lang.LanguageHelper;
import com.models.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChooseLanguageActivityTest {

    /**
     * Starts the app as the device's launcher does, from the manifest's MAIN/LAUNCHER activity, and
     * prints what it shows (the README's start command).
     */
    static Activity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The intent's component names the manifest's launcher entry, and the class is loaded by
        // that name, so the test follows the manifest and not a fixed class.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs the lifecycle through resume and makes the activity visible, so the layout
        // is attached and isShown can be true for its buttons.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    @Test
    public void launcherShowsTheThreeLanguageButtons() throws Exception {
        Activity activity = launch();
        assertTrue(activity instanceof ChooseLanguageActivity);
        System.out.println("== " + activity.getTitle() + " (" + activity.getClass().getSimpleName() + ") ==");
        // android.R.id.content is the root of the activity's own layout, so only buttons the
        // activity placed are counted.
        int buttons = printButtons(activity.findViewById(android.R.id.content));
        assertEquals(3, buttons);
    }

    private static int printButtons(View v) {
        // A button counts only when it and all its ancestors are visible. A hidden button falls
        // through to the loop, which adds nothing because a Button is not a ViewGroup.
        if (v instanceof Button && v.isShown()) {
            System.out.println("[ " + ((Button) v).getText() + " ]");
            return 1;
        }
        int count = 0;
        // The instanceof check is in the loop condition, so a leaf view that is not a button ends
        // the loop at once and returns 0.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            count += printButtons(((ViewGroup) v).getChildAt(i));
        return count;
    }

    @Test
    public void languageButtonSavesTheCodeAndOpensDownloadOrMain() throws Exception {
        Activity first = launch();
        first.findViewById(R.id.selectEnglishBtnStartup).performClick();
        assertEquals("en", new LanguageHelper(first).getLanguage());
        assertFalse(new PrefManager(first).isFirstTimeLaunch());
        // No store is stored at this point, so the click leads to the download screen.
        // getNextStartedActivity takes the intent the click started.
        assertEquals(DownloadActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.isFinishing());

        // With stores stored, the chosen language leads to the main menu.
        new PrefManager(first).setFirstTimeLaunch(true);
        // One stored store is what turns the language click's destination from the download screen
        // into the main menu.
        StoreFinderApplication.getQueriesInstance(first).insertStore(new Store(1, 1, "Cafe", 36.19, 44.01));
        Activity second = launch();
        second.findViewById(R.id.selectArabicBtnStartup).performClick();
        assertEquals("ar", new LanguageHelper(second).getLanguage());
        assertEquals(MainActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());

        // A later launch goes straight to the main menu.
        Activity later = launch();
        // There is no click here: the third launch starts the main menu during its own startup and
        // finishes itself.
        assertEquals(MainActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
        assertTrue(later.isFinishing());
    }
}
