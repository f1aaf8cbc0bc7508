/*
 * Robolectric tests of the Settings screen, which each test opens from the navigation drawer of a
 * freshly launched search screen. The tests drive preference dialogs through the Robolectric
 * shadows. They check summaries, toasts and stored preference values, and then check what the app
 * shows: prices after a relaunch, and search results once shops are left out. Shop choices come
 * from the running API server, so one test stops that server to see the dialog with no shop list,
 * and then starts it again.
 */
package ru.solvetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import apistub.ApiServer;

import ru.solvetor.provider.SolvetorContract;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Activity search;
    private PreferenceActivity settings;

    /**
     * Each test begins from a new launch. The search activity is kept in a field so tests can
     * search from it and reopen Settings through its drawer.
     */
    @Before
    public void open() throws Exception {
        search = App.launch();
        settings = (PreferenceActivity) App.drawer(search, "Settings");
    }

    @Test
    public void currencyChoiceShowsAndPricesFollowAfterARestart() throws Exception {
        assertEquals("US dollar", settings.findPreference("currency").getSummary().toString());
        App.clickPreference(settings, "Currency");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Position 1 is the second entry of the currency list, which the next assertions expect to
        // be Euro.
        dialog.getListView().performItemClick(null, 1, 1);
        App.idle();
        assertEquals("Euro", settings.findPreference("currency").getSummary().toString());
        assertEquals("Restart the app for the new currency", ShadowToast.getTextOfLatestToast());
        // Blog notifications are offered for ru, uk and bg only.
        assertNull(settings.findPreference("blog_notifications_new_posts"));

        // Relaunching plays the part of the restart the toast asks for. Only the new search screen
        // is checked for the euro hint and euro prices.
        search = App.launch();
        assertEquals("Price, €", ((TextView) search.findViewById(R.id.priceFrom)).getHint().toString());
        assertEquals(Arrays.asList("€16.93"), App.column(App.rows(App.search(search, "lamp")), R.id.price));
    }

    @Test
    public void excludedShopsComeFromTheServerAndLeaveTheResults() throws Exception {
        // The shop entries are filled only after the server answers, so the dialog is opened once
        // they exist; opened earlier, it would have no rows to click.
        App.waitUntil(() -> ((android.preference.ListPreference) settings.findPreference("exclude_shops")).getEntries() != null);
        App.clickPreference(settings, "Shops to leave out");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("dragonmall.example", dialog.getListView().getAdapter().getItem(0).toString());
        // Rows 0 and 2 are checked. After OK the preference must hold "1,3", the comma-separated
        // form that the server reads from its exclude_shops parameter.
        dialog.getListView().performItemClick(null, 0, 0);
        dialog.getListView().performItemClick(null, 2, 2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        assertEquals("1,3", PreferenceManager.getDefaultSharedPreferences(settings).getString("exclude_shops", ""));
        assertEquals("dragonmall.example, bamboo-market.example", settings.findPreference("exclude_shops").getSummary().toString());

        // With those two shops left out, only one phone case is left to match.
        assertEquals(Arrays.asList("Phone case leather brown"), App.column(App.rows(App.search(search, "phone case")), R.id.name));

        // Without the shop list the dialog has no rows; OK then keeps the stored choice.
        ApiServer.stop();
        try {
            settings = (PreferenceActivity) App.drawer(search, "Settings");
            // Reopening Settings starts a new shop load. Waiting for the "No shops" log makes sure
            // that the failed load has finished before the dialog opens.
            App.waitUntil(() -> ShadowLog.getLogs().stream().anyMatch(log -> "No shops".equals(log.msg)));
            App.clickPreference(settings, "Shops to leave out");
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            App.idle();
            assertEquals("1,3", PreferenceManager.getDefaultSharedPreferences(settings).getString("exclude_shops", ""));
        } finally {
            // The server is restarted in finally so that later tests still have it even if an
            // assertion fails; start() keeps the catalog it already loaded.
            ApiServer.start();
        }
    }

    @Test
    public void clearSearchHistoryEmptiesIt() {
        ContentValues row = new ContentValues();
        row.put("query", "phone");
        settings.getContentResolver().insert(SolvetorContract.SearchHistoryTable.CONTENT_URI, row);
        App.clickPreference(settings, "Clear search history");
        assertEquals("Search history cleared", ShadowToast.getTextOfLatestToast());
        // A count of 0 through the same content URI shows that the row inserted above was removed.
        assertEquals(0, settings.getContentResolver().query(SolvetorContract.SearchHistoryTable.CONTENT_URI, null, null, null, null).getCount());
    }
}
