/*
 * Stand-in for the support library's LinearLayoutManager, which no reachable registry serves: the
 * stand-in RecyclerView lays its rows out vertically itself, and this reports what it shows.
 */
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int VERTICAL = 1;

    /** Only the vertical, unreversed layout that the app asks for is supported. */
    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
    }

    /**
     * This throws before setLayoutManager has run, where the support class gives NO_POSITION.
     */
    public int findFirstVisibleItemPosition() {
        return mRecyclerView.getChildCount() == 0 ? RecyclerView.NO_POSITION : mRecyclerView.getFirstVisiblePosition();
    }

    public int findLastVisibleItemPosition() {
        return mRecyclerView.getChildCount() == 0 ? RecyclerView.NO_POSITION : mRecyclerView.getLastVisiblePosition();
    }
}
