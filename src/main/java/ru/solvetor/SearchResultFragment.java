/*
 * Shows paged product search results for one query and filter set, which newInstance passes in as
 * fragment arguments. onCreateView reads those arguments and builds the error panel and the
 * RecyclerView. It then either shows a no-connection error or asks the adapter to load page 1. The
 * adapter's load-more callback starts a ProductSearchTask for the page it names. That task builds
 * the request URL and parses the JSON reply with Gson on a background thread. Back on the UI
 * thread, it appends the products to the mProducts list it shares with the adapter, marks the last
 * page and, for a first page with results, records the search in the history provider. Retry goes
 * through the host activity's OnRefreshSelected callback, so the host must implement it.
 */
package ru.solvetor;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ru.solvetor.adapter.ProductRecyclerAdapter;
import ru.solvetor.model.Product;
import ru.solvetor.model.SearchResponse;
import ru.solvetor.provider.SolvetorContract;
import ru.solvetor.util.HttpUtil;

public class SearchResultFragment extends Fragment {

    private static final String LOG_TAG = "SearchResultFragment";

    /**
     * Argument keys for newInstance. PRICE_FROM, PRICE_TO, IN_STOCK and SORT_BY also serve as
     * request parameter names in ProductSearchTask. QUERY and IS_FREE_SHIPPING do not, because the
     * request uses "q" and "free_shipping" instead.
     */
    public static final String QUERY = "mQuery";
    public static final String PRICE_FROM = "price_from";
    public static final String PRICE_TO = "price_to";
    public static final String IN_STOCK = "in_stock";
    public static final String IS_FREE_SHIPPING = "is_free_shipping";
    public static final String SORT_BY = "sort_by";

    private String mQuery;
    private float mPriceFrom;
    private float mPriceTo;
    private boolean mInStock;
    private boolean mIsFreeShipping;
    private String mSortBy;

    private RecyclerView mRecyclerView;
    private ProductRecyclerAdapter mProductsAdapter;

    /**
     * The same list instance is handed to the adapter, so appending to it and calling
     * notifyDataSetChanged updates the screen. Whether it is empty also decides between "not
     * found" and keeping the rows already shown.
     */
    private ArrayList<Product> mProducts = new ArrayList<>();

    private LinearLayout mErrorContainer;
    private TextView mErrorView;
    /**
     * Set in onAttach, which runs before onCreateView, so the retry button can always call it.
     */
    private OnRefreshSelected mRefresh;
    private Button mTryAgainButton;

    public SearchResultFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Make sure that the hosting Activity has implemented the callback interface
        if (!(activity instanceof OnRefreshSelected)) {
            throw new IllegalStateException("Activity must implement fragment's OnRefreshSelected.");
        }
        mRefresh = (OnRefreshSelected) activity;
    }

    public static SearchResultFragment newInstance(String query, float priceFrom, float priceTo, boolean inStock, boolean isFreeShipping, String sortBy) {
        SearchResultFragment f = new SearchResultFragment();
        // The 5 is only an initial capacity hint; six values are stored and the Bundle grows as
        // needed.
        Bundle args = new Bundle(5);
        args.putString(QUERY, query);
        args.putFloat(PRICE_FROM, priceFrom);
        args.putFloat(PRICE_TO, priceTo);
        args.putBoolean(IN_STOCK, inStock);
        args.putBoolean(IS_FREE_SHIPPING, isFreeShipping);
        args.putString(SORT_BY, sortBy);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Determine if there is a non-null active network connection.
     *
     * @return true if a connection is available, false if not.
     */
    protected boolean isNetworkAvailable() {
        // Needs getActivity() to be non-null, so it is only valid while the fragment is attached,
        // as it is in onCreateView and in the retry click handler.
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_search_result, container, false);
        // getArguments() must be non-null here, so the fragment has to be created through
        // newInstance.
        this.mQuery = getArguments().getString(QUERY);
        mPriceFrom = getArguments().getFloat(PRICE_FROM);
        mPriceTo = getArguments().getFloat(PRICE_TO);
        mInStock = getArguments().getBoolean(IN_STOCK);
        mIsFreeShipping = getArguments().getBoolean(IS_FREE_SHIPPING);
        mSortBy = getArguments().getString(SORT_BY);

        // Both init calls must run before showError or loadPage below, because those use
        // mRecyclerView, mErrorView and mProductsAdapter.
        initErrorPage(v);
        initListView(v);

        setHasOptionsMenu(true);

        if (!isNetworkAvailable()) {
            showError(getResources().getString(R.string.error_no_internet_connection), true);
        } else {
            // search for items in the first page
            mProductsAdapter.loadPage(1);
        }
        return v;
    }

    private void initErrorPage(View v) {
        mErrorView = (TextView) v.findViewById(R.id.error);
        mTryAgainButton = (Button) v.findViewById(R.id.btn_try_again);
        mErrorContainer = (LinearLayout) v.findViewById(R.id.error_container);
        // Stays hidden until showError makes it visible; ProductSearchTask hides it again at the
        // start of each fetch.
        mErrorContainer.setVisibility(View.GONE);

        mTryAgainButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!isNetworkAvailable()) {
                    showError(getResources().getString(R.string.error_no_internet_connection), true);
                } else {
                    // Does not reload here. Rebuilding the results is left to the host activity.
                    mRefresh.refreshFragment();
                }
            }
        });
    }

    /**
     * Looks up a history row whose query text matches exactly. If one exists, it rewrites that
     * row's filters and raises count_updates, for example from 3 to 4, through the row's id URI.
     * Otherwise it inserts a new row without count_updates. Any exception during the lookup or the
     * update is logged and ends the method, so no insert follows.
     */
    private void saveSearchHistory() {
        ContentValues cv = new ContentValues();
        cv.put("query", this.mQuery);
        cv.put("price_from", this.mPriceFrom);
        cv.put("price_to", this.mPriceTo);
        cv.put("in_stock", this.mInStock);
        cv.put("free_shipping", this.mIsFreeShipping);
        cv.put("sort_by", this.mSortBy);

        Uri uri;
        final ContentResolver contentResolver = getActivity().getContentResolver();
        try (Cursor c = contentResolver.query(
                    SolvetorContract.SearchHistoryTable.CONTENT_URI,
                    null,
                    "query=?",
                    new String[]{this.mQuery},
                    null
            )) {
            if (c != null && c.moveToFirst()) {
                int searchHistoryId = c.getInt(c.getColumnIndex("_id"));
                int countUpdates = c.getInt(c.getColumnIndex("count_updates")) + 1;
                cv.put("count_updates", countUpdates);
                Log.v(LOG_TAG, "Update Search History #" + searchHistoryId + ". Query: " + this.mQuery);
                // The id URI is the base URI's text with the numeric id appended, for example the
                // base followed by "12" for row 12.
                uri = Uri.parse(SolvetorContract.SearchHistoryTable.CONTENT_ID_URI_BASE.toString() + searchHistoryId);
                contentResolver.update(uri, cv, null, null);
                return;
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, "search() Exception: " + e.getMessage());
            return;
        }

        // Reached only when the cursor is null or has no rows. The try block has already closed
        // the cursor by this point.
        Log.v(LOG_TAG, "Insert Search History. Query:" + this.mQuery);
        contentResolver.insert(
                SolvetorContract.SearchHistoryTable.CONTENT_URI,
                cv
        );
    }

    /**
     * Replaces the list with the error panel. displayTryAgain decides whether the retry button
     * shows, which is false only for the "not found" case.
     */
    private void showError(String s, boolean displayTryAgain) {
        mRecyclerView.setVisibility(View.GONE);
        mErrorView.setText(s);
        if (displayTryAgain) {
            mTryAgainButton.setVisibility(View.VISIBLE);
        } else {
            mTryAgainButton.setVisibility(View.GONE);
        }
        mErrorContainer.setVisibility(View.VISIBLE);
    }

    private void initListView(View v) {
        mRecyclerView = (RecyclerView) v.findViewById(R.id.posts_recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(layoutManager);

        // onLoadMore starts one new ProductSearchTask per requested page. An AsyncTask instance
        // can run only once, which is why a new one is made each time.
        mProductsAdapter = new ProductRecyclerAdapter(getContext(), mProducts, mRecyclerView,
                new ProductRecyclerAdapter.OnLoadMoreListener() {
                    @Override
                    public void onLoadMore(int page) {
                        new ProductSearchTask(page).execute();
                    }
                }
        );
        mRecyclerView.setAdapter(mProductsAdapter);
    }

    private class ProductSearchTask extends AsyncTask<String, Integer, SearchResponse> {

        /**
         * The 1-based page number sent as the "page" parameter. It is compared with the server's
         * total page count.
         */
        private int page;

        public ProductSearchTask(int page) {
            this.page = page;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the adapter's loading indicator
            // appears first.
            mProductsAdapter.showLoading();
        }

        @Override
        protected SearchResponse doInBackground(String... params) {
            // Checked on the background thread because the fragment may have been detached since
            // execute() was called.
            if(!isAdded()) {
                // Fragment is not attached
                return null;
            }
            // hide errors
            if (mErrorContainer != null)
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mErrorContainer.setVisibility(View.GONE);
                    }
                });

            // Build query string
            List<NameValuePair> urlParams = new LinkedList<>();
            // Example: query "lamp", page 2, prices 10 and 50, in stock, no free shipping, sorted
            // by "price". This gives q=lamp, page=2, price_from=10.0, price_to=50.0, in_stock=1,
            // free_shipping=0, sort_by=price. Floats are formatted with String.valueOf and
            // booleans are sent as 1 or 0.
            urlParams.add(new BasicNameValuePair("q", mQuery));
            urlParams.add(new BasicNameValuePair("page", String.valueOf(page)));
            urlParams.add(new BasicNameValuePair(PRICE_FROM, String.valueOf(mPriceFrom)));
            urlParams.add(new BasicNameValuePair(PRICE_TO, String.valueOf(mPriceTo)));
            urlParams.add(new BasicNameValuePair(IN_STOCK, mInStock ? "1" : "0"));
            urlParams.add(new BasicNameValuePair("free_shipping", mIsFreeShipping ? "1" : "0"));
            urlParams.add(new BasicNameValuePair(SORT_BY, mSortBy));
            String url = HttpUtil.buildUrl(getActivity(), "/api/products.php", urlParams);

            // Retrieve products from server
            SearchResponse response;
            Gson gson = new Gson();
            // Any network or parse failure is reported to Firebase crash reporting and turned into
            // a null result. Gson also returns null for an empty body, which the check below
            // passes on as null.
            try (Reader targetReader = new InputStreamReader(HttpUtil.retrieveStream(url))) {
                response = gson.fromJson(targetReader, SearchResponse.class);
                if (response == null) {
                    return null;
                }
            } catch (Exception e) {
                FirebaseCrash.logcat(Log.ERROR, LOG_TAG, "Can not read content for url: " + url);
                FirebaseCrash.report(e);
                return null;
            }
            return response;
        }

        @Override
        protected void onPostExecute(SearchResponse response) {
            super.onPostExecute(response);
            // After a detach, nothing is touched, including the loading indicator, because
            // getResources() and the views are no longer usable.
            if (!isAdded()) {
                return;
            }

            mProductsAdapter.hideLoading();
            if (response == null) {
                // A null result covers both fetch failures and empty replies, so both get the same
                // error with a retry button.
                showError(getResources().getString(R.string.error_no_response), true);
            } else {
                // Example: with 3 total pages, loading page 3 marks the adapter's last page. A
                // total of 0 marks it on page 1.
                if (page >= response.getTotalPages()) {
                    mProductsAdapter.setLastPage();
                }
                List<Product> products = response.getProducts();
                // An empty first page is shown as "not found" without a retry button; an empty
                // later page leaves the listed products.
                if (products.size() == 0 && mProducts.isEmpty()) {
                    showError(getResources().getString(R.string.products_not_found), false);
                } else {
                    mProducts.addAll(products);
                    mProductsAdapter.notifyDataSetChanged();
                    // History is written once a search, on its first page, returns products.
                    if (page == 1) saveSearchHistory();
                }
            }
        }
    }

    /**
     * Search fragment's parent activity must implement this callback
     */
    public interface OnRefreshSelected {
        /**
         * Called from the retry button only when a network connection is present.
         */
        public void refreshFragment();
    }
}
