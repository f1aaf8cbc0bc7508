/*
 * Exercises the blog screen through the App helpers against the API server that App.launch starts.
 * The tests cover paging and category filtering of the post list, the error page with retry when
 * offline, and a post's content and comments. Each test reaches the blog from the search form
 * through the drawer, and the titles, counts and ids expected are those that server returns.
 */
package ru.solvetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Instrumentation;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class BlogTest {
    private Activity search;

    @Before
    public void launch() throws Exception {
        search = App.launch();
    }

    /**
     * Reads the title view of every adapter row, not only the rows on screen.
     */
    private static List<String> titles(RecyclerView list) {
        return App.column(list, R.id.post_item_title);
    }

    @Test
    public void categoriesFilterThePostsWhichLoadPageByPage() throws Exception {
        Activity blog = App.drawer(search, "Blog");
        final RecyclerView list = (RecyclerView) blog.findViewById(R.id.posts_recycler);
        // The first page holds 5 posts, newest first.
        App.waitUntil(() -> titles(list).size() == 5);
        assertEquals("Winter sale calendar", titles(list).get(0));
        // Loading the list stores the newest post id, 112 here.
        assertEquals(112, PreferenceManager.getDefaultSharedPreferences(blog).getInt("last_post_id", 0));
        App.scrollToEnd(list);
        // Later pages load only on scrolling; 12 posts in all, and the adapter count check makes
        // sure no extra rows remain.
        App.waitUntil(() -> titles(list).size() >= 10);
        App.scrollToEnd(list);
        App.waitUntil(() -> titles(list).size() == 12 && list.getAdapter().getItemCount() == 12);

        // Back on the screen with another newest post stored, as the new-post service does: the list starts over.
        PreferenceManager.getDefaultSharedPreferences(blog).edit().putInt("last_post_id", 113).apply();
        // Pause then resume runs onResume with the changed stored id; the screen reloads from page
        // one and writes 112 back.
        Instrumentation instrumentation = ActivityThread.currentActivityThread().getInstrumentation();
        instrumentation.callActivityOnPause(blog);
        instrumentation.callActivityOnResume(blog);
        App.waitFor(112, () -> PreferenceManager.getDefaultSharedPreferences(blog).getInt("last_post_id", 0));
        App.waitUntil(() -> titles(list).size() == 5);

        Spinner categories = (Spinner) blog.findViewById(R.id.spinner);
        // Four categories, with News at index 3.
        assertEquals(4, categories.getCount());
        assertEquals("News", ((TextView) categories.getAdapter().getView(3, null, categories)).getText().toString());
        // News is picked while page 2 of all posts is still waiting for its turn.
        CountDownLatch held = new CountDownLatch(1);
        // AsyncTask.execute runs on the serial executor, so this blocked task holds the queue and
        // the page-2 load started by the next scroll waits behind it.
        AsyncTask.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        App.scrollToEnd(list);
        categories.setSelection(3);
        // The list empties on the category change while the old page 2 is still held back.
        App.waitUntil(() -> titles(list).isEmpty());
        held.countDown();
        // Once released, the held page must not join the News list: exactly these five News titles
        // are expected.
        App.waitFor(Arrays.asList("Winter sale calendar", "How to track your parcels", "A new shop in the search",
                "Autumn sales: the results", "Choosing the right clothes size"), () -> titles(list));
        App.scrollToEnd(list);
        // News has 6 posts in all, its oldest last.
        App.waitUntil(() -> titles(list).size() == 6);
        assertEquals("Welcome to our blog", titles(list).get(5));
        assertTrue(list.isShown());
    }

    @Test
    public void withoutNetworkTheBlogOffersRetry() throws Exception {
        // Offline before the blog opens, so its first load fails.
        App.network(false);
        Activity blog = App.drawer(search, "Blog");
        App.assertError(blog, "No internet connection", true);

        App.network(true);
        // Retry must load both the posts and the categories spinner.
        App.click(blog.findViewById(R.id.btn_try_again));
        final RecyclerView list = (RecyclerView) blog.findViewById(R.id.posts_recycler);
        App.waitUntil(() -> titles(list).size() == 5 && list.isShown());
        assertEquals(4, ((Spinner) blog.findViewById(R.id.spinner)).getCount());
    }

    @Test
    public void postShowsItsContentAndItsComments() throws Exception {
        Activity blog = App.drawer(search, "Blog");
        final RecyclerView list = (RecyclerView) blog.findViewById(R.id.posts_recycler);
        App.waitUntil(() -> titles(list).size() == 5);
        View row = list.getChildAt(0);
        // The row shows the comment count from the list data.
        assertEquals("Comments (2)", ((TextView) row.findViewById(R.id.post_item_comments)).getText().toString());
        App.click(row);
        final Activity post = App.follow(blog);
        assertTrue(post instanceof PostActivity);
        App.waitFor("Winter sale calendar", () -> ((TextView) post.findViewById(R.id.title)).getText().toString());
        // The content is loaded as data with a base URL, so the check reads that data rather than
        // a URL.
        assertTrue(shadowOf((WebView) post.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data
                .contains("Here are the dates of the big winter sales."));

        View comments = post.findViewById(R.id.btn_comments);
        assertEquals("Comments (2)", ((TextView) comments).getText().toString());
        App.click(comments);
        // The comments load as a page URL in the WebView; the test fetches the URL itself to check
        // that both comments are on that page.
        String page = shadowOf((WebView) post.findViewById(R.id.comments)).getLastLoadedUrl();
        assertTrue(page, page.startsWith("http://api.example/api/disqus.php?"));
        try (InputStream in = new URL(page).openStream()) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html, html.contains("Very useful, thanks!") && html.contains("Saved it."));
        }
    }
}
