/*
 * Checks the search screen and SearchResultActivity: results and paging, filters and sort, query
 * validation, error messages with retry, saving queries with their filters into the history
 * provider, suggestions that restore those filters, and the voice button. App.search enters a
 * query, opens the results and returns their list, whose context is the results activity. Each
 * test starts from the search screen launched in launch().
 */
package ru.solvetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Typeface;
import android.speech.RecognizerIntent;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import apistub.ApiServer;
import ru.solvetor.model.AutocompleteItem;
import ru.solvetor.provider.SolvetorContract;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private Activity search;

    @Before
    public void launch() throws Exception {
        search = App.launch();
    }

    @Test
    public void searchListsResultsAndScrollingLoadsTheNextPage() throws Exception {
        final RecyclerView list = App.search(search, "phone");
        assertTrue(list.getContext() instanceof SearchResultActivity);
        // Waits for both the adapter count and bound name rows before reading the column.
        App.waitUntil(() -> list.getAdapter().getItemCount() == 10 && !App.column(list, R.id.name).isEmpty());
        assertEquals(Arrays.asList("Phone case silicone black", "Phone charger USB-C 20W"),
                App.column(list, R.id.name).subList(0, 2));
        assertEquals("$3.20", App.column(list, R.id.price).get(0));

        App.scrollToEnd(list);
        // The phone results hold 14 entries, so the second page adds 4.
        App.waitUntil(() -> list.getAdapter().getItemCount() == 14);
        App.scrollToEnd(list);
        assertTrue(App.column(list, R.id.name).contains("Kids smartwatch phone GPS"));
        // Page 2 of 2 was the last: reaching the end again asks for nothing more.
        App.idle();
        assertEquals(14, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    /**
     * Sets the search screen's filter fields; sort is a spinner position, and position 1 is saved
     * as price_asc.
     */
    private void fillFilters(String from, String to, boolean inStock, boolean freeShipping, int sort) {
        ((TextView) search.findViewById(R.id.priceFrom)).setText(from);
        ((TextView) search.findViewById(R.id.priceTo)).setText(to);
        ((Switch) search.findViewById(R.id.inStock)).setChecked(inStock);
        ((Switch) search.findViewById(R.id.isFreeShipping)).setChecked(freeShipping);
        ((Spinner) search.findViewById(R.id.sort_by)).setSelection(sort);
    }

    @Test
    public void filtersAndSortChangeTheResults() throws Exception {
        // Prices 5 to 30, in stock, free shipping, sort position 1; the expected rows come in this
        // order.
        fillFilters("5", "30", true, true, 1);
        final RecyclerView list = App.search(search, "phone");
        App.waitFor(Arrays.asList("Phone holder for car", "Phone charger USB-C 20W", "Wireless headphones white"),
                () -> App.column(list, R.id.name));
    }

    @Test
    public void emptyAndOneLetterQueriesAreRefused() throws Exception {
        ((TextView) search.findViewById(R.id.query)).setText("  ");
        App.click(search.findViewById(R.id.btnSearch));
        assertEquals("Enter what to search for", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        ((TextView) search.findViewById(R.id.query)).setText(" a ");
        App.click(search.findViewById(R.id.btnSearch));
        assertEquals("The query is too short", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Neither refused query may start an activity.
        assertNull(shadowOf(search).getNextStartedActivity());
    }

    @Test
    public void failuresShowTheirMessagesAndRetrySearchesAgain() throws Exception {
        App.network(false);
        // The list's context is the results activity, which holds the error panel and the retry
        // button.
        final Activity results = (Activity) App.search(search, "phone").getContext();
        App.assertError(results, "No internet connection", true);

        App.network(true);
        ApiServer.stop();
        try {
            App.click(results.findViewById(R.id.btn_try_again));
            App.assertError(results, "The server does not respond", true);
        } finally {
            ApiServer.start();
        }
        App.click(results.findViewById(R.id.btn_try_again));
        // App.rows is used here to wait for the retried search to fill its rows.
        App.rows((RecyclerView) results.findViewById(R.id.posts_recycler));
        assertTrue(results.findViewById(R.id.posts_recycler).isShown());

        // A query with no matches shows its message as a false case of assertError.
        App.assertError((Activity) App.search(search, "zzzz").getContext(), "Nothing found", false);
    }

    /**
     * Returns the history row for the query, asserting that it exists and moving onto it.
     */
    private Cursor history(String query) {
        ContentResolver resolver = App.context().getContentResolver();
        Cursor cursor = resolver.query(SolvetorContract.SearchHistoryTable.CONTENT_URI, null, "query=?", new String[]{query}, null);
        assertTrue(cursor.moveToFirst());
        return cursor;
    }

    @Test
    public void searchesAreSavedAndSuggestedWithTheirFilters() throws Exception {
        fillFilters("5", "", true, false, 1);
        App.rows(App.search(search, "phone"));
        Cursor saved = history("phone");
        // A first search stores the query with count_updates 0 and the spinner position saved as
        // price_asc.
        assertEquals(0, saved.getInt(saved.getColumnIndex("count_updates")));
        assertEquals("price_asc", saved.getString(saved.getColumnIndex("sort_by")));
        App.rows(App.search(search, "phone"));
        saved = history("phone");
        // Repeating the same query updates the row instead of adding one, so the count becomes 1.
        assertEquals(1, saved.getInt(saved.getColumnIndex("count_updates")));

        // The filters are cleared so the completion below must restore them from history.
        fillFilters("", "", false, false, 0);
        final AutoCompleteTextView query = (AutoCompleteTextView) search.findViewById(R.id.query);
        query.requestFocus();
        query.setText("pho");
        // More than one entry means history and server suggestions are both in the adapter.
        App.waitUntil(() -> query.getAdapter().getCount() > 1);
        AutocompleteItem local = (AutocompleteItem) query.getAdapter().getItem(0);
        assertEquals("phone", local.getQuery());
        TextView row = (TextView) query.getAdapter().getView(0, null, null);
        // The saved history entry is drawn bold and the server suggestion normal.
        assertEquals(Typeface.BOLD, row.getTypeface().getStyle());
        row = (TextView) query.getAdapter().getView(1, null, null);
        assertEquals("screen protector glass for phone", row.getText().toString());
        assertEquals(Typeface.NORMAL, row.getTypeface().getStyle());

        // The first suggestion is chosen with the keyboard. A device shows the list once the
        // adapter fills; Robolectric's windows count as hidden.
        ActivityThread.currentActivityThread().getInstrumentation().setInTouchMode(false);
        query.showDropDown();
        App.idle();
        query.setListSelection(0);
        App.idle();
        // Completing with the history entry puts back the query and the filters saved with it:
        // price from 5, in stock, no free shipping, sort position 1.
        query.performCompletion();
        assertEquals("phone", query.getText().toString());
        assertEquals("5", ((TextView) search.findViewById(R.id.priceFrom)).getText().toString());
        assertTrue(((Switch) search.findViewById(R.id.inStock)).isChecked());
        assertFalse(((Switch) search.findViewById(R.id.isFreeShipping)).isChecked());
        assertEquals(1, ((Spinner) search.findViewById(R.id.sort_by)).getSelectedItemPosition());
    }

    @Test
    public void voiceAnswerFillsTheQueryAndTheButtonHidesWithoutARecognizer() throws Exception {
        // With no activity answering the speech recognition intent the voice button is gone.
        assertEquals(View.GONE, search.findViewById(R.id.btn_voice).getVisibility());

        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new android.content.pm.ActivityInfo();
        recognizer.activityInfo.packageName = "voice.example";
        recognizer.activityInfo.name = "Recognizer";
        // Registers an activity that answers the speech recognition intent.
        shadowOf(App.context().getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
        // Launched again so the new screen looks up the recognizer.
        search = App.launch();
        App.click(search.findViewById(R.id.btn_voice));
        Intent asked = shadowOf(search).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        ArrayList<String> heard = new ArrayList<>(Arrays.asList("red phone"));
        // The recognizer's result list is delivered back; its single entry must land in the query
        // field.
        shadowOf(search).receiveResult(asked, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        assertEquals("red phone", ((TextView) search.findViewById(R.id.query)).getText().toString());
    }
}
