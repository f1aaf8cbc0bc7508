/*
 * Stand-in for the support library's FragmentManager, which no reachable registry serves: it hands
 * the app's transactions to the platform FragmentManager of the activity.
 */
package android.support.v4.app;

public class FragmentManager {
    private final android.app.FragmentManager mManager;

    public FragmentManager(android.app.FragmentManager manager) {
        mManager = manager;
    }

    public Fragment findFragmentById(int id) {
        return (Fragment) mManager.findFragmentById(id);
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(mManager.beginTransaction());
    }
}
