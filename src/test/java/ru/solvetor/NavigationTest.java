/*
 * Checks navigation: every drawer entry opens its screen, Up leaves the search results, the About
 * text carries working links, and the rating prompt appears once its launch thresholds are passed.
 * The rating checks go through the "apprater" preferences, which promptAnswered seeds before
 * launching so the prompt is due, then inspects after a button is pressed.
 */
package ru.solvetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @Test
    public void drawerReachesEveryScreen() throws Exception {
        Activity search = App.launch();
        // entries and screens are parallel arrays: entry i must open an activity of class
        // screens[i].
        String[] entries = {"Top products", "New arrivals", "Deals", "Bookmarks", "Blog", "Settings", "About"};
        Class<?>[] screens = {TopProductsActivity.class, NewArrivalsActivity.class, DealsActivity.class,
                BookmarksActivity.class, PostsActivity.class, SettingsActivity.class, AboutActivity.class};
        for (int i = 0; i < entries.length; i++) {
            assertEquals(screens[i], App.drawer(search, entries[i]).getClass());
        }
        // Search is reached from another screen's drawer, here the one opened on Deals.
        assertEquals(SearchActivity.class, App.drawer(App.drawer(search, "Deals"), "Search").getClass());
    }

    @Test
    public void upReturnsFromTheResults() throws Exception {
        Activity search = App.launch();
        ((TextView) search.findViewById(R.id.query)).setText("lamp");
        App.click(search.findViewById(R.id.btnSearch));
        Activity results = App.follow(search);
        assertEquals("Search", results.getTitle().toString());
        ArrayList<View> up = new ArrayList<>();
        // The toolbar's Up button is found by its content description "Navigate up".
        results.findViewById(R.id.toolbar).findViewsWithText(up, "Navigate up", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        App.click(up.get(0));
        assertTrue(results.isFinishing());
    }

    @Test
    public void aboutShowsTheProVersionAndWorkingLinks() throws Exception {
        TextView about = (TextView) App.drawer(App.launch(), "About").findViewById(R.id.about);
        assertTrue(about.getText().toString().startsWith("Version 2.6.1 (pro)"));
        assertTrue(about.getMovementMethod() instanceof LinkMovementMethod);
        URLSpan[] links = about.getUrls();
        // Exactly two links are expected; only the first is clicked and checked.
        assertEquals(2, links.length);
        links[0].onClick(about);
        // The link's view intent is read from the application shadow.
        Intent site = shadowOf((android.app.Application) App.context()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://catalog.example", site.getDataString());
    }

    /**
     * The rating prompt keeps launch_count, date_first_launch and dont_show_again in this private
     * preferences file.
     */
    private static SharedPreferences rater() {
        return App.context().getSharedPreferences("apprater", Context.MODE_PRIVATE);
    }

    /**
     * Launches the app as the seventh time, days after the first, answers the prompt and launches
     * it again. Gives what the answer started.
     */
    private static Intent promptAnswered(int button) throws Exception {
        // With 6 launches stored the next launch is the seventh, and a first-launch time of 1 ms
        // puts the first launch far enough back for the days threshold.
        rater().edit().putLong("launch_count", 6).putLong("date_first_launch", 1).apply();
        Activity search = App.launch();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        App.click(prompt.getButton(button));
        Intent started = shadowOf(search).getNextStartedActivity();
        // The shadow is reset so the null check after the second launch only sees dialogs from
        // that launch.
        ShadowAlertDialog.reset();
        App.launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        return started;
    }

    @Test
    public void ratingPromptAsksOncePastItsThresholds() throws Exception {
        // A first launch with no stored counts must not prompt.
        App.launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Positive opens the store page and stops further prompts.
        Intent store = promptAnswered(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=ru.chinapricespro", store.getDataString());
        assertTrue(rater().getBoolean("dont_show_again", false));

        // Clearing the file between cases makes each call of promptAnswered start from the same
        // seeded state.
        rater().edit().clear().apply();
        assertNull(promptAnswered(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(rater().getBoolean("dont_show_again", false));

        rater().edit().clear().apply();
        // Neutral starts nothing and leaves dont_show_again false; launch_count reads 1
        // afterwards, so the relaunch in promptAnswered counted from zero again.
        assertNull(promptAnswered(DialogInterface.BUTTON_NEUTRAL));
        assertFalse(rater().getBoolean("dont_show_again", false));
        assertEquals(1, rater().getLong("launch_count", 0));
    }
}
