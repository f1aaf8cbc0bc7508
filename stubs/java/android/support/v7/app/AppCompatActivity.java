/*
 * Stand-in for the support library's AppCompatActivity, which no reachable registry serves: a
 * platform Activity whose support fragment manager and action bar wrap the platform ones.
 */
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {
    private FragmentManager mFragmentManager;

    public FragmentManager getSupportFragmentManager() {
        if (mFragmentManager == null) {
            mFragmentManager = new FragmentManager(getFragmentManager());
        }
        return mFragmentManager;
    }

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        // Each call wraps anew, unlike AppCompatActivity, which returns one kept instance.
        return actionBar == null ? null : new ActionBar(actionBar);
    }
}
