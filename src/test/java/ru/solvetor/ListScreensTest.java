/*
 * Drives the list screens reached through the drawer of the search screen against ApiServer and
 * checks paging, errors with retry, deal rows and HumanTime text. Each test starts from the search
 * activity launched in launch(). Paging is driven by App.scrollToEnd followed by App.waitUntil on
 * the rows bound so far. Shared preferences changed mid-test (currency, exclude_shops) alter what
 * the following requests return, so the order of edits and scrolls matters.
 */
package ru.solvetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;

import apistub.ApiServer;
import ru.solvetor.util.HumanTime;

@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {
    private Activity search;

    /**
     * Runs before every test, so each one begins from a newly launched search screen.
     */
    @Before
    public void launch() throws Exception {
        search = App.launch();
    }

    /**
     * Top products, New arrivals and the error test all show their rows in posts_recycler; the
     * deals screen uses deals_recycler instead.
     */
    private static RecyclerView list(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.posts_recycler);
    }

    @Test
    public void topProductsAndNewArrivalsListPageByPage() throws Exception {
        final RecyclerView top = list(App.drawer(search, "Top products"));
        // Pages hold 10 rows: the first page gives 10, the next scroll reaches at least 20 and the
        // last scroll gives 24, so the third page holds 4.
        App.waitUntil(() -> App.column(top, R.id.name).size() == 10);
        assertEquals("Screen protector glass for phone", App.column(top, R.id.name).get(0));
        App.scrollToEnd(top);
        // Waits with >= rather than == so the test only requires that the second page arrived.
        App.waitUntil(() -> App.column(top, R.id.name).size() >= 20);
        App.scrollToEnd(top);
        App.waitUntil(() -> App.column(top, R.id.name).size() == 24);

        final RecyclerView fresh = list(App.drawer(search, "New arrivals"));
        App.waitUntil(() -> App.column(fresh, R.id.name).size() == 10);
        assertEquals("Kids smartwatch phone GPS", App.column(fresh, R.id.name).get(0));
    }

    @Test
    public void withoutNetworkTheListOffersRetry() throws Exception {
        // With the network off the first request fails before reaching ApiServer.
        App.network(false);
        Activity top = App.drawer(search, "Top products");
        // The third argument is true for the connection failures in these tests and false for the
        // server's own messages and for empty results.
        App.assertError(top, "No internet connection", true);
        App.network(true);
        // Retry must both load the first page and bring the list back into view, which the next
        // wait checks together.
        App.click(top.findViewById(R.id.btn_try_again));
        final RecyclerView rows = list(top);
        App.waitUntil(() -> App.column(rows, R.id.name).size() == 10 && rows.isShown());
    }

    @Test
    public void listErrorsNoResponseServerMessageAndEmptyLaterPage() throws Exception {
        // The server is restarted in finally so later steps and tests find it running even if the
        // assertion fails.
        ApiServer.stop();
        try {
            App.assertError(App.drawer(search, "New arrivals"), "The server does not respond", true);
        } finally {
            ApiServer.start();
        }

        // The server answers JPY with its own message; USD is put back right after so the next
        // request succeeds.
        PreferenceManager.getDefaultSharedPreferences(search).edit().putString("currency", "JPY").apply();
        App.assertError(App.drawer(search, "Top products"), "The currency JPY is not supported", false);
        PreferenceManager.getDefaultSharedPreferences(search).edit().putString("currency", "USD").apply();

        final Activity top = App.drawer(search, "Top products");
        final RecyclerView rows = list(top);
        App.waitUntil(() -> App.column(rows, R.id.name).size() == 10);
        // Three shops left out meanwhile: the catalogue now ends before page 2.
        PreferenceManager.getDefaultSharedPreferences(search).edit().putString("exclude_shops", "1,2,3").apply();
        App.scrollToEnd(rows);
        // After the scroll the adapter must still hold exactly the 10 first-page rows, with the
        // list shown and no error panel.
        App.waitUntil(() -> rows.getAdapter().getItemCount() == 10);
        assertTrue(rows.isShown());
        assertFalse(top.findViewById(R.id.error_container).isShown());
    }

    @Test
    public void dealsListPageByPageAndOpenLikeProducts() throws Exception {
        Activity deals = App.drawer(search, "Deals");
        final RecyclerView list = (RecyclerView) deals.findViewById(R.id.deals_recycler);
        App.waitUntil(() -> App.column(list, R.id.deal_item_textview_name).size() == 10);
        // Child 0 is the first laid-out row, i.e. the first deal of page 1.
        View row = list.getChildAt(0);
        assertEquals("Smartphone Nova 5 64GB black", ((TextView) row.findViewById(R.id.deal_item_textview_name)).getText().toString());
        assertEquals("dragonmall.example", ((TextView) row.findViewById(R.id.deal_item_textview_shop)).getText().toString());
        assertEquals("Flash sale", ((TextView) row.findViewById(R.id.deal_item_textview_type)).getText().toString());
        assertEquals("Discount: 16%", ((TextView) row.findViewById(R.id.deal_item_textview_discount)).getText().toString());
        assertEquals("$159", ((TextView) row.findViewById(R.id.deal_item_textview_price)).getText().toString());
        TextView realPrice = (TextView) row.findViewById(R.id.deal_item_textview_real_price);
        assertEquals("$189", realPrice.getText().toString());
        // The original price must carry the strike-through paint flag next to the deal price.
        assertTrue((realPrice.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        String timeLeft = ((TextView) row.findViewById(R.id.deal_item_textview_time_left)).getText().toString();
        // The time left changes while the test runs, so only its shape is checked: e.g. "Time
        // left: 5 hours 3 minutes" matches, with at most one unit word after the number.
        assertTrue(timeLeft, timeLeft.matches("Time left: \\d+ (hours?|minutes?|seconds?)( \\d+ (minutes?|seconds?))*"));
        assertEquals("341", ((TextView) row.findViewById(R.id.deal_item_textview_boughtcount)).getText().toString());

        App.scrollToEnd(list);
        // The deals catalogue holds 12 entries, so the second page adds 2.
        App.waitUntil(() -> App.column(list, R.id.deal_item_textview_name).size() == 12);

        row = list.getChildAt(0);
        App.click(row);
        // App.follow gives the activity started from the deals screen by the row click.
        Activity preview = App.follow(deals);
        assertTrue(preview instanceof PreviewActivity);
        assertEquals(((TextView) row.findViewById(R.id.deal_item_textview_name)).getText(), preview.getTitle());

        // Two shops left out meanwhile: page 2 comes back empty and page 1 stays.
        final RecyclerView again = (RecyclerView) App.drawer(search, "Deals").findViewById(R.id.deals_recycler);
        App.waitUntil(() -> App.column(again, R.id.deal_item_textview_name).size() == 10);
        PreferenceManager.getDefaultSharedPreferences(search).edit().putString("exclude_shops", "2,3").apply();
        App.scrollToEnd(again);
        // The latch is counted down by a runnable queued through AsyncTask's default executor; the
        // test waits for it before idling so the page request from the scroll has had its turn.
        CountDownLatch asked = new CountDownLatch(1);
        AsyncTask.execute(asked::countDown);
        asked.await();
        App.idle();
        assertTrue(again.isShown());
        assertEquals(10, App.column(again, R.id.deal_item_textview_name).size());
    }

    @Test
    public void humanTimeWritesEachUnit() {
        // 90000 ms is 90 seconds, written as 1 minute 30 seconds.
        assertEquals("1 minute 30 seconds", HumanTime.exactly(90000, App.context()));
        // (2*86400+3600+1)*1000 = 176401000 ms gives 2 days 1 hour 1 second; the zero minutes are
        // left out.
        assertEquals("2 days 1 hour 1 second", HumanTime.exactly((2 * 86400 + 3600 + 1) * 1000L, App.context()));
        // 999 ms is below one second, so the result is 0 seconds rather than an empty string.
        assertEquals("0 seconds", HumanTime.exactly(999, App.context()));
    }
}
