package ru.solvetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import apistub.ApiServer;

/**
 * Drives the app as a user does, under Robolectric, against the API stand-in.
 */
final class App {
    /**
     * Holds the network that was active when it was last turned off. It is null until the first
     * network(false), so network(true) before that leaves no network at all.
     */
    private static NetworkInfo sNetwork;

    private App() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Resolves the launcher intent, starts its activity and follows it to the screen it opens. */
    static Activity launch() throws Exception {
        // The server is started before the app, so the first requests find it.
        ApiServer.start();
        return follow(start(launcherIntent()));
    }

    static Intent launcherIntent() {
        return context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
    }

    /**
     * The intent must name a component, because the activity class is taken from it.
     */
    static Activity start(Intent intent) throws Exception {
        // A finger on the screen: lists keep no selected row, as on a phone.
        ActivityThread.currentActivityThread().getInstrumentation().setInTouchMode(true);
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs the activity through create, start and resume. Window focus is given as on a
        // device, then posted work is run.
        Activity activity = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).get();
        idle();
        return activity;
    }

    /** Starts the activity that was started last, as the system would. */
    static Activity follow(Activity from) throws Exception {
        // getNextStartedActivity removes the intent it returns, so each started screen can be
        // followed only once.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started", next);
        return start(next);
    }

    /**
     * Moves the main looper's clock 50 ms ahead and runs what falls due in that time.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the main looper until the condition holds, while the app's background work goes on. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The limit is in real time, because the app's background threads run on the real clock.
        // The sleep below gives them time to work.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Scrolls the list down to its end, as a finger would. */
    static void scrollToEnd(ListView list) {
        // Capped at 20 half-height steps, so a list that keeps growing cannot hang the run.
        for (int i = 0; i < 20 && list.canScrollList(1); i++) {
            list.scrollListBy(list.getHeight() / 2);
            idle();
        }
    }

    /** The texts that the list's rows show in the view with this id, for all its rows. */
    static List<String> column(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with no view to reuse builds every adapter row, including rows off the
            // screen. Rows without the id are skipped.
            View view = list.getAdapter().getView(i, null, list).findViewById(id);
            if (view != null) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    /** Waits until the value is the expected one, and fails showing the last value otherwise. */
    static <T> void waitFor(T expected, Supplier<T> actual) throws InterruptedException {
        try {
            waitUntil(() -> expected.equals(actual.get()));
        } catch (AssertionError e) {
            // The value is read again so that the failure shows the expected value and the last
            // actual one.
            assertEquals(expected, actual.get());
        }
    }

    /** Searches from the search form and follows it to the results list. */
    static RecyclerView search(Activity search, String query) throws Exception {
        ((TextView) search.findViewById(R.id.query)).setText(query);
        click(search.findViewById(R.id.btnSearch));
        return (RecyclerView) follow(search).findViewById(R.id.posts_recycler);
    }

    /** Waits until the product list shows its first rows. */
    static RecyclerView rows(RecyclerView list) throws InterruptedException {
        // Waits for both the adapter's data and a laid-out first row.
        waitUntil(() -> !column(list, R.id.name).isEmpty() && list.getChildCount() > 0
                && list.getChildAt(0).findViewById(R.id.name) != null);
        return list;
    }

    /** Waits for the screen's error page and checks its message and its retry button. */
    static void assertError(Activity screen, String message, boolean retry) throws InterruptedException {
        final TextView error = (TextView) screen.findViewById(R.id.error);
        waitUntil(() -> error.isShown());
        assertEquals(message, error.getText().toString());
        assertEquals(retry, screen.findViewById(R.id.btn_try_again).isShown());
        // The list must be hidden while the error page shows.
        assertFalse(screen.findViewById(R.id.posts_recycler).isShown());
    }

    /** Turns the device's network off, or back on. */
    static void network(boolean on) {
        ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!on) {
            sNetwork = manager.getActiveNetworkInfo();
        }
        // A null active network is what isNetworkAvailable reads as no connection.
        shadowOf(manager).setActiveNetworkInfo(on ? sNetwork : null);
    }

    /** Opens the drawer from the toolbar and picks the entry, following it to its screen. */
    static Activity drawer(Activity from, String entry) throws Exception {
        ArrayList<View> toggle = new ArrayList<>();
        from.findViewById(R.id.toolbar).findViewsWithText(toggle, "Open the menu", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        click(toggle.get(0));
        ListView drawer = (ListView) from.findViewById(R.id.drawer);
        // Only the laid-out rows are searched, so the drawer must be visible after the toggle
        // click. The row's position also serves as its id.
        for (int i = 0; i < drawer.getChildCount(); i++) {
            if (((TextView) drawer.getChildAt(i)).getText().toString().equals(entry)) {
                drawer.performItemClick(drawer.getChildAt(i), i, i);
                return follow(from);
            }
        }
        throw new AssertionError("no drawer entry " + entry);
    }

    /** Taps the row of the settings screen that shows this title. */
    static void clickPreference(PreferenceActivity settings, String title) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // The first row whose title matches is tapped.
            if (item instanceof Preference && title.contentEquals(((Preference) item).getTitle())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no setting " + title);
    }

    /**
     * Clicks the view, then runs what the click posts.
     */
    static void click(View view) {
        view.performClick();
        idle();
    }

    /** The texts of the visible TextViews under the view, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is invisible or gone is left out with all its children. Empty texts are
        // skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
