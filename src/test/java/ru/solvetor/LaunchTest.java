/*
 * Checks the launch path: the launcher intent resolves to the splash screen, which finishes and
 * opens the search form, and the first run writes default preferences.
 */
package ru.solvetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherStartsSplashWhichOpensTheSearchForm() throws Exception {
        assertEquals(SplashActivity.class.getName(), App.launcherIntent().getComponent().getClassName());
        Activity splash = App.start(App.launcherIntent());
        // Splash finishes during start, with no input.
        assertTrue(splash.isFinishing());

        Activity search = App.follow(splash);
        assertTrue(search instanceof SearchActivity);
        assertEquals(View.VISIBLE, search.findViewById(R.id.query).getVisibility());
        assertTrue(search.findViewById(R.id.btnSearch).isShown());
        // The text is collected from every visible TextView in the window, so it may sit anywhere
        // on the form.
        assertTrue(App.texts(search.getWindow().getDecorView()).contains("In stock only"));
        // The first run turns the in-app preview on and takes the currency of the locale.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(search);
        assertTrue(prefs.getBoolean("preview", false));
        assertEquals("USD", prefs.getString("currency", null));
    }
}
