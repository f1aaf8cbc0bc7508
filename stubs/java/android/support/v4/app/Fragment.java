/*
 * Stand-in for the support library's Fragment, which no reachable registry serves: the platform
 * android.app.Fragment already does everything the app asks of it.
 */
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}
