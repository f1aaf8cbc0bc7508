/*
 * Gives each screen a shared frame: setContentView wraps the screen's own layout in the drawer
 * layout, installs the Toolbar as action bar, and then wires either Up or a toggle that shows and
 * hides a list of screens. upHome and upTitle are read only at that moment, so a subclass sets
 * them first. onBackPressed and onOptionsItemSelected then act on the views and flags that
 * setContentView left behind. The remaining helpers give subclasses analytics, a network check,
 * tablet detection and long toasts.
 */
package ru.solvetor;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import ru.solvetor.util.General;

/**
 * Base of the app's screens: setContentView puts the screen's layout under a Toolbar that serves as
 * the action bar, beside a navigation drawer that reaches every screen. A screen that sets upHome
 * (and upTitle) before setContentView shows Up, which finishes it, instead of the drawer toggle.
 */
public abstract class AbstractDrawerActivity extends AppCompatActivity {

    /**
     * The screens in the order of the drawer_items array.
     */
    private static final Class<?>[] DRAWER_SCREENS = {
            SearchActivity.class, TopProductsActivity.class, NewArrivalsActivity.class,
            DealsActivity.class, BookmarksActivity.class, PostsActivity.class,
            SettingsActivity.class, AboutActivity.class
    };

    /**
     * Null until setContentView runs.
     */
    protected Toolbar mToolbar;
    protected FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Also read in onOptionsItemSelected, so Up finishes the screen only while this stays true.
     */
    protected boolean upHome;
    protected String upTitle;
    /**
     * Null until setContentView runs, which is why onBackPressed checks it before use.
     */
    private ListView mDrawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Ready before the subclass's own onCreate code runs, since subclasses call super first.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        // The frame replaces the requested layout; the screen's layout is attached inside
        // drawer_content, so findViewById on the activity still finds the screen's views.
        super.setContentView(R.layout.activity_drawer);
        getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.drawer_content), true);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mDrawer = (ListView) findViewById(R.id.drawer);
        // Up screens return here, so their drawer list gets no adapter or click listener.
        if (upHome) {
            setTitle(upTitle);
            setSupportActionBar(mToolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            return;
        }
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(android.R.drawable.ic_menu_sort_by_size);
        // The content description gives the icon-only toggle a readable label.
        mToolbar.setNavigationContentDescription(R.string.drawer_open);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawer is shown and hidden by visibility, not slid; GONE also frees its
                // space in the layout.
                mDrawer.setVisibility(mDrawer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        mDrawer.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.drawer_items)));
        mDrawer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mDrawer.setVisibility(View.GONE);
                // The position indexes DRAWER_SCREENS, so drawer_items must list the same screens
                // in the same order. Picking the entry of the current screen only closes the
                // drawer: on BookmarksActivity, position 4 passes isInstance and nothing is
                // started.
                if (!DRAWER_SCREENS[position].isInstance(AbstractDrawerActivity.this)) {
                    startActivity(new Intent(AbstractDrawerActivity.this, DRAWER_SCREENS[position]));
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Without upHome the home item falls through to super.
        if (upHome && item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the first Back; only the next one leaves the screen.
        if (mDrawer != null && mDrawer.getVisibility() == View.VISIBLE) {
            mDrawer.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Keeps the drawer above the fragments that are added to the content later.
     */
    protected void setDrawerToFront() {
        mDrawer.bringToFront();
    }

    protected boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // No active network gives null, and a network still connecting gives false, so both count
        // as offline.
        return netInfo != null && netInfo.isConnected();
    }

    protected boolean isLarge() {
        return General.isTablet(this);
    }

    protected void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
}
