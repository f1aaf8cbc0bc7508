/*
 * Home-screen fragment that, when a network connection exists, lists new arrivals fetched page by
 * page from new_arrivals.php. The adapter's load-more callback starts a SearchProductsTask for the
 * requested page. The task parses the JSON response off the main thread, then appends the products
 * to mProducts and refreshes the adapter. Offline, only the error view is shown and no adapter is
 * created. Failed or empty responses produce no message here.
 */
package ru.solvetor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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

public class DashboardFragment extends Fragment {

    ArrayList<Product> mProducts = new ArrayList<>();
    /**
     * Created only in the online branch when dashboard_new_products exists; tasks are started only
     * through its listener.
     */
    ProductRecyclerAdapter mProductsAdapter;

    public static DashboardFragment newInstance() {
        return new DashboardFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);


        // Connectivity is checked once, when the view is created; a connection regained later does
        // not load the list.
        if (!isNetworkAvailable()) {
            view.findViewById(R.id.error).setVisibility(View.VISIBLE);
        } else {
            View newProductsContainer = view.findViewById(R.id.dashboard_new_products);
            if (newProductsContainer != null) {
                newProductsContainer.setVisibility(View.VISIBLE);

                RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.new_products_list);
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

                mProductsAdapter = new ProductRecyclerAdapter(getActivity(), mProducts, recyclerView, new ProductRecyclerAdapter.OnLoadMoreListener() {
                    @Override
                    public void onLoadMore(int page) {
                        new SearchProductsTask("new_arrivals.php", page).execute();
                    }
                });
                recyclerView.setAdapter(mProductsAdapter);
                // Requests the first page; the adapter's page requests then reach the listener
                // above.
                mProductsAdapter.loadPage(1);
            }
        }


        return view;
    }

    /**
     * True only when an active network exists and reports connected. It needs the fragment
     * attached, because it goes through getActivity().
     */
    protected boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Task for one page of a given API file; it uses isAdded to skip work after the fragment is
     * detached.
     */
    protected class SearchProductsTask extends AsyncTask<String, Integer, SearchResponse> {
        private String file;
        private Integer page;

        SearchProductsTask(String file, Integer page) {
            this.file = file;
            this.page = page;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProductsAdapter.showLoading();
        }

        @Override
        protected SearchResponse doInBackground(String... params) {

            // If the fragment is detached, nothing is fetched; onPostExecute then only hides the
            // loading indicator and checks the last page.
            if (!isAdded()) {
                return null;
            }

            SearchResponse searchResult = null;

            List<NameValuePair> urlParams = new LinkedList<>();
            urlParams.add(new BasicNameValuePair("page", String.valueOf(page)));
            // getActivity() supplies the context for building the URL, which is why attachment is
            // checked just above.
            String url = HttpUtil.buildUrl(getActivity(), "/api/" + file, urlParams);

            Gson gson = new Gson();

            try (InputStream stream = HttpUtil.retrieveStream(url);
                 InputStreamReader reader = new InputStreamReader(stream)) {
                searchResult = gson.fromJson(reader, SearchResponse.class);

            } catch (Exception e) {
                // A failed request or parse leaves searchResult null, so null is returned and the
                // user sees no error.
                return searchResult;
            }

            if (searchResult == null) {
                return null;
            }

            return searchResult;
        }

        @Override
        protected void onPostExecute(SearchResponse result) {
            super.onPostExecute(result);
            mProductsAdapter.hideLoading();
            // The last page is marked only when page equals the total page count cast to int, e.g.
            // page 3 of 3. This runs before the attachment check, so it applies even after
            // detachment.
            if (result != null && page.equals((int) result.getTotalPages())) {
                mProductsAdapter.setLastPage();
            }

            // Results are used only while the fragment is attached; an empty or missing product
            // list returns without any message.
            if (isAdded() && result != null) {

                List<Product> products = result.getProducts();

                if ((products == null || products.size() == 0)) {
                    return;
                } else {
                    mProducts.addAll(products);
                    mProductsAdapter.notifyDataSetChanged();
                }
            }
        }
    }

}
