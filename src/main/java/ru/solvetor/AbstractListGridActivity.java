/*
 * Base for screens that show a paged product list fetched from the server's JSON API. A subclass
 * passes a layout and an API file name to onCreate(int, String), which wires the error page and
 * the RecyclerView, then either shows a no-connection error or asks the adapter for page 1. Each
 * page the adapter requests runs a SearchProductsTask, which fetches and parses one page off the
 * main thread and then appends products, marks the last page or shows an error. The try-again
 * button retries mCurrentPage, which each new task sets.
 */
package ru.solvetor;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ru.solvetor.adapter.ProductRecyclerAdapter;
import ru.solvetor.model.Product;
import ru.solvetor.model.SearchResponse;
import ru.solvetor.util.HttpUtil;

public abstract class AbstractListGridActivity extends AbstractDrawerActivity {

    /**
     * List handed to the adapter; onPostExecute appends each fetched page here and then calls
     * notifyDataSetChanged.
     */
    protected ArrayList<Product> mProducts = new ArrayList<>();
    protected ProductRecyclerAdapter mProductsAdapter;
    private LinearLayout mErrorContainer;
    private TextView mErrorView;
    private Button mTryAgainButton;
    private RecyclerView mRecyclerView;
    /**
     * Page of the most recently created task, starting at 1; the try-again button reruns this
     * page.
     */
    private int mCurrentPage = 1;

    /**
     * API file name appended to /api/ when each request URL is built.
     */
    protected String mFile;

    /**
     * Subclasses call this after super.onCreate(Bundle). Both init steps must finish before the
     * network check, because showError touches the error views and the RecyclerView.
     */
    protected void onCreate(int layoutId, String file) {
        super.setContentView(layoutId);
        mFile = file;
        initErrorPage();
        initListView();

        if (!isNetworkAvailable()) {
            showError(getString(R.string.error_no_internet_connection), true);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            // The page requests the adapter makes come back through the OnLoadMoreListener set in
            // initListView.
            mProductsAdapter.loadPage(1);
        }
    }

    private void initListView() {

        mRecyclerView = (RecyclerView) findViewById(R.id.posts_recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(layoutManager);

        // Captured because this, inside the anonymous listener, refers to the listener and not the
        // activity.
        final AbstractListGridActivity activity = this;

        mProductsAdapter = new ProductRecyclerAdapter(this, mProducts, mRecyclerView, new ProductRecyclerAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore(int page) {
                // Each load-more request gets a new task, because an AsyncTask instance can be
                // executed only once.
                new SearchProductsTask(activity, page).execute();
            }
        });
        mRecyclerView.setAdapter(mProductsAdapter);
    }

    /**
     * Layouts without error_container fall back to a toast and leave the list visible.
     */
    protected void showError(String error, boolean showButtonTryAgain) {
        if (mErrorContainer != null) {
            mErrorContainer.setVisibility(View.VISIBLE);
            mErrorView.setText(error);
            if (showButtonTryAgain) {
                mTryAgainButton.setVisibility(View.VISIBLE);
            } else {
                mTryAgainButton.setVisibility(View.GONE);
            }
            // The list stays hidden while the error shows; only a successful page in onPostExecute
            // makes it visible again.
            mRecyclerView.setVisibility(View.GONE);
        } else {
            showToast(this, error);
        }
    }

    private void initErrorPage() {
        mErrorContainer = (LinearLayout) findViewById(R.id.error_container);
        mErrorView = (TextView) findViewById(R.id.error);
        mTryAgainButton = (Button) findViewById(R.id.btn_try_again);

        // Only layouts with the error container get a wired retry button. Such layouts must also
        // contain the error text and the button, because both are used without a null check.
        if (mErrorContainer != null) {
            mErrorContainer.setVisibility(View.GONE);
            final AbstractListGridActivity activity = this;
            mTryAgainButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Retry checks connectivity again first. Otherwise it reruns mCurrentPage, the
                    // page of the last task started, whether or not that task failed.
                    if (!isNetworkAvailable()) {
                        showError(getResources().getString(R.string.error_no_internet_connection), true);
                    } else {
                        new SearchProductsTask(activity, mCurrentPage).execute();
                    }
                }
            });
        }
    }

    /**
     * Fetches one page of mFile in the background and applies it to the list on the main thread.
     */
    protected class SearchProductsTask extends AsyncTask<String, Integer, SearchResponse> {

        private Context context;
        private final int page;

        public SearchProductsTask(Context context, int page) {
            this.context = context;
            this.page = page;
            // Recorded on the outer activity at construction, so the try-again button repeats this
            // page if it fails.
            mCurrentPage = page;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPostExecute hides this indicator again on every outcome, success or failure.
            mProductsAdapter.showLoading();
        }

        @Override
        protected SearchResponse doInBackground(String... params) {
            SearchResponse searchResult = null;

            List<NameValuePair> urlParams = new LinkedList<>();
            urlParams.add(new BasicNameValuePair("page", String.valueOf(page)));
            // Only the page number is added here; HttpUtil.buildUrl gets the context, the path and
            // this list.
            String url = HttpUtil.buildUrl(context, "/api/" + mFile, urlParams);

            Gson gson = new Gson();

            // Try-with-resources closes both the reader and the stream, even when parsing throws.
            try (InputStream stream = HttpUtil.retrieveStream(url);
                 InputStreamReader reader = new InputStreamReader(stream)) {
                searchResult = gson.fromJson(reader, SearchResponse.class);

                if (searchResult == null) {
                    return null;
                }

            } catch (Exception e) {
                // A failed request or parse leaves searchResult null. onPostExecute shows that as
                // no response, with a retry button.
                return searchResult;
            }

            return searchResult;
        }

        @Override
        protected void onPostExecute(SearchResponse result) {
            super.onPostExecute(result);
            mProductsAdapter.hideLoading();

            if (result == null) {
                showError(getString(R.string.error_no_response), true);

            } else {
                // Reaching or passing totalPages marks the adapter so it stops requesting further
                // pages.
                if (page >= result.getTotalPages()) {
                    mProductsAdapter.setLastPage();
                }
                String errorMessage = result.getErrorMessage();

                // A non-blank server error message takes priority over any products in the same
                // response and is shown without a retry button.
                if (errorMessage != null && errorMessage.trim().length() > 0) {
                    showError(errorMessage, false);

                } else {
                    List<Product> products = result.getProducts();

                    // Not found is shown only when this page is empty and the adapter reports no
                    // items. For example, an empty page 3 after 40 loaded products goes to the
                    // else branch, adds nothing and keeps the list on screen.
                    if ((products == null || products.size() == 0) && mRecyclerView.getAdapter().getItemCount() == 0) {
                        showError(getString(R.string.products_not_found), true);
                    } else {
                        if ((products != null) && (mProducts != null)) {
                            mProducts.addAll(products);
                        }
                        mProductsAdapter.notifyDataSetChanged();

                        // Clears any earlier error, such as one shown before a retry that
                        // succeeded.
                        if (mErrorContainer != null) {
                            mErrorContainer.setVisibility(View.GONE);
                            mRecyclerView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    }
}
