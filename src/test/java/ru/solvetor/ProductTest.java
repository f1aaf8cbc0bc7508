/*
 * Checks product rows from search results: a tap opens PreviewActivity or the browser depending on
 * a setting, the star adds and removes bookmarks as the Bookmarks screen shows, and the translate
 * button fills in the translated name or ApiServer's error text. Each test starts from the search
 * screen launched in launch().
 */
package ru.solvetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import apistub.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ProductTest {
    private Activity search;

    @Before
    public void launch() throws Exception {
        search = App.launch();
    }

    @Test
    public void productOpensInThePreviewOrInTheBrowser() throws Exception {
        RecyclerView list = App.rows(App.search(search, "lamp"));
        App.click(list.getChildAt(0));
        Activity preview = App.follow(search);
        assertTrue(preview instanceof PreviewActivity);
        assertEquals("LED desk lamp white", preview.getTitle().toString());
        // The preview loads the product page with preview=1 appended, while the browser gets the
        // same address without it.
        assertEquals("http://catalog.example/item.php?id=p115&preview=1",
                shadowOf((WebView) preview.findViewById(R.id.preview)).getLastLoadedUrl());

        // Clicking the preference flips it, so the next tap on the same row opens the browser
        // instead of the preview.
        App.clickPreference((android.preference.PreferenceActivity) App.drawer(search, "Settings"), "Open products in the app");
        App.click(list.getChildAt(0));
        Intent browser = shadowOf(search).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://catalog.example/item.php?id=p115", browser.getDataString());
    }

    /**
     * Drawables loaded from the same resource share their constant state, so comparing it tells
     * whether the button shows the enabled star.
     */
    private static boolean starred(ImageButton star) {
        return star.getDrawable().getConstantState().equals(star.getResources().getDrawable(R.drawable.favourite_star_enabled).getConstantState());
    }

    private static void assertBookmarksEmpty(Activity bookmarks) throws Exception {
        App.assertError(bookmarks, "You have no bookmarks yet", false);
    }

    @Test
    public void starBookmarksTheProductAndBookmarksListsIt() throws Exception {
        assertBookmarksEmpty(App.drawer(search, "Bookmarks"));

        ImageButton star = (ImageButton) App.rows(App.search(search, "lamp")).getChildAt(0).findViewById(R.id.addToBookmark);
        assertFalse(starred(star));
        App.click(star);
        assertTrue(starred(star));
        assertEquals("Added to bookmarks", ShadowToast.getTextOfLatestToast());

        final RecyclerView list = (RecyclerView) App.drawer(search, "Bookmarks").findViewById(R.id.posts_recycler);
        // Waits until the bookmarks column equals exactly this one-name list.
        App.waitFor(java.util.Arrays.asList("LED desk lamp white"), () -> App.column(list, R.id.name));
        star = (ImageButton) list.getChildAt(0).findViewById(R.id.addToBookmark);
        assertTrue(starred(star));
        App.click(star);
        assertEquals("Removed from bookmarks", ShadowToast.getTextOfLatestToast());
        Thread.sleep(1000); // the removal reaches the server in the background
        assertBookmarksEmpty(App.drawer(search, "Bookmarks"));
    }

    @Test
    @Config(qualifiers = "ru")
    public void translateShowsTheNameInTheDeviceLanguage() throws Exception {
        RecyclerView list = App.rows(App.search(search, "phone case"));
        final View row = list.getChildAt(0);
        App.click(row.findViewById(R.id.btn_translate_name));
        App.waitFor("телефон чехол силиконовый чёрный", () -> ((TextView) row.findViewById(R.id.name_translated)).getText().toString());

        final View second = list.getChildAt(1);
        // With the server down the second row's translation field shows the error text; the server
        // is restarted in finally for later tests.
        ApiServer.stop();
        try {
            App.click(second.findViewById(R.id.btn_translate_name));
            App.waitFor("The server does not respond", () -> ((TextView) second.findViewById(R.id.name_translated)).getText().toString());
        } finally {
            ApiServer.start();
        }
    }
}
