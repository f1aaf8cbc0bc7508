/*
 * Stand-in for the support library's RecyclerView, which no reachable registry serves: a real
 * scrolling list built on the platform ListView, which creates view holders by view type, reuses
 * their views and binds them. As in the real widget, scroll listeners hear onScrolled after a
 * scroll or after a layout that changes the visible rows, never for an empty list or when a
 * listener is added.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class RecyclerView extends ListView {
    public static final int NO_POSITION = -1;

    private final List<OnScrollListener> mScrollListeners = new ArrayList<>();
    private LayoutManager mLayout;
    private boolean mLayingOut;
    private int mShownFirst = NO_POSITION;
    private int mShownLast = NO_POSITION;
    private int mShownTop;

    private final Runnable mDispatchAfterLayout = new Runnable() {
        @Override
        public void run() {
            dispatchScrolledIfMoved();
        }
    };

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDivider(null);
        super.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                for (OnScrollListener listener : new ArrayList<>(mScrollListeners)) {
                    listener.onScrollStateChanged(RecyclerView.this, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Listeners may change the adapter, which a list can't take in the middle of its
                // layout: then they hear of it right after.
                if (mLayingOut) {
                    removeCallbacks(mDispatchAfterLayout);
                    post(mDispatchAfterLayout);
                } else {
                    dispatchScrolledIfMoved();
                }
            }
        });
    }

    @Override
    protected void layoutChildren() {
        mLayingOut = true;
        try {
            super.layoutChildren();
        } finally {
            mLayingOut = false;
        }
    }

    private void dispatchScrolledIfMoved() {
        if (getChildCount() == 0 || getCount() == 0) {
            return;
        }
        int first = getFirstVisiblePosition();
        int last = getLastVisiblePosition();
        int top = getChildAt(0).getTop();
        if (first == mShownFirst && last == mShownLast && top == mShownTop) {
            return;
        }
        // Here dy is 0 whenever the first visible row changes, and dx is always 0, unlike the
        // support widget, which reports the pixels scrolled.
        int dy = first == mShownFirst ? mShownTop - top : 0;
        mShownFirst = first;
        mShownLast = last;
        mShownTop = top;
        for (OnScrollListener listener : new ArrayList<>(mScrollListeners)) {
            listener.onScrolled(this, 0, dy);
        }
    }

    public void setLayoutManager(LayoutManager layout) {
        mLayout = layout;
        layout.mRecyclerView = this;
    }

    public LayoutManager getLayoutManager() {
        return mLayout;
    }

    @Override
    public Adapter<?> getAdapter() {
        return (Adapter<?>) super.getAdapter();
    }

    public void addOnScrollListener(OnScrollListener listener) {
        mScrollListeners.add(listener);
    }

    public abstract static class OnScrollListener {
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }

    public abstract static class LayoutManager {
        RecyclerView mRecyclerView;

        public int getItemCount() {
            Adapter<?> adapter = mRecyclerView == null ? null : mRecyclerView.getAdapter();
            return adapter == null ? 0 : adapter.getItemCount();
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int mPosition = NO_POSITION;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return mPosition;
        }
    }

    /**
     * The list asks its adapter for views by position; this one answers with the itemView of a
     * holder it creates for the view type, or of the holder whose view the list hands back.
     */
    public abstract static class Adapter<VH extends ViewHolder> extends BaseAdapter {
        /** View types are small numbers from 0, as the app's adapters use. */
        private static final int VIEW_TYPE_COUNT = 4;
        private final Map<View, VH> mHolders = new WeakHashMap<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        @Override
        public final int getCount() {
            return getItemCount();
        }

        @Override
        public int getViewTypeCount() {
            // A view type of 4 or more throws in ListView's recycler here, unlike the support
            // RecyclerView, which accepts any int type.
            return VIEW_TYPE_COUNT;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            VH holder = convertView == null ? null : mHolders.get(convertView);
            if (holder == null) {
                holder = onCreateViewHolder(parent, getItemViewType(position));
                mHolders.put(holder.itemView, holder);
            }
            holder.mPosition = position;
            onBindViewHolder(holder, position);
            return holder.itemView;
        }

        /**
         * This rebinds every row with no animation, unlike the support adapter, which updates only
         * the changed range.
         */
        public final void notifyItemInserted(int position) {
            notifyDataSetChanged();
        }

        public final void notifyItemRemoved(int position) {
            notifyDataSetChanged();
        }
    }
}
