/*
 * Runs the search screen with the large-land qualifiers, so that lists are shown in the
 * result_container pane beside the search form. The tests check three things: new arrivals fill
 * that pane until a search puts its results there instead, results come back after the activity is
 * recreated, and SearchResultActivity finishes itself in this configuration. Lists load from the
 * API server, so each check waits until the pane's RecyclerView has bound at least one row.
 */
package ru.solvetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import apistub.ApiServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large-land")
public class TwoPaneTest {

    @Test
    public void newArrivalsShowBesideTheFormUntilASearchReplacesThem() throws Exception {
        final Activity search = App.launch();
        final ViewGroup pane = (ViewGroup) search.findViewById(R.id.result_container);
        // Both checks are needed because the list view can exist before its rows are bound.
        App.waitUntil(() -> pane.findViewById(R.id.new_products_list) != null
                && !App.column((RecyclerView) pane.findViewById(R.id.new_products_list), R.id.name).isEmpty());
        assertEquals("Kids smartwatch phone GPS",
                App.column((RecyclerView) pane.findViewById(R.id.new_products_list), R.id.name).get(0));

        ((TextView) search.findViewById(R.id.query)).setText("keyboard");
        App.click(search.findViewById(R.id.btnSearch));
        App.waitUntil(() -> pane.findViewById(R.id.posts_recycler) != null
                && !App.column((RecyclerView) pane.findViewById(R.id.posts_recycler), R.id.name).isEmpty());
        assertEquals("Mechanical keyboard RGB", App.column((RecyclerView) pane.findViewById(R.id.posts_recycler), R.id.name).get(0));
        // The results replaced the new-arrivals list in the same pane, and no separate result
        // activity was started.
        assertNull(pane.findViewById(R.id.new_products_list));
        assertNull(shadowOf(search).getNextStartedActivity());
    }

    @Test
    public void resultsStayWhenTheScreenIsRecreated() throws Exception {
        // This test builds the activity itself rather than through App.launch, so it starts the
        // server; start() returns early when this class loader's server is already running.
        ApiServer.start();
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class).setup();
        ((TextView) controller.get().findViewById(R.id.query)).setText("keyboard");
        App.click(controller.get().findViewById(R.id.btnSearch));
        // The activity is recreated right after the click, possibly before results arrive. The
        // pane is looked up again because the old activity's views are gone.
        controller.recreate();
        final ViewGroup pane = (ViewGroup) controller.get().findViewById(R.id.result_container);
        App.waitUntil(() -> pane.findViewById(R.id.posts_recycler) != null
                && !App.column((RecyclerView) pane.findViewById(R.id.posts_recycler), R.id.name).isEmpty());
        assertEquals("Mechanical keyboard RGB", App.column((RecyclerView) pane.findViewById(R.id.posts_recycler), R.id.name).get(0));
        assertNull(pane.findViewById(R.id.new_products_list));
    }

    @Test
    public void searchResultScreenClosesItselfOnALargeLandscapeScreen() throws Exception {
        Activity results = App.start(new Intent(App.context(), SearchResultActivity.class).putExtra("mQuery", "phone"));
        // isFinishing is checked right after start, so the screen must already have asked to
        // finish while starting with a query on a large landscape screen.
        assertTrue(results.isFinishing());
    }
}
